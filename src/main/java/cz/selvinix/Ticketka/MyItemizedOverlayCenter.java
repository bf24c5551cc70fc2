package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/* The "Hledaná adresa" marker of the results map. */
public class MyItemizedOverlayCenter extends BalloonItemizedOverlayCenter {

	public ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public MyItemizedOverlayCenter(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
