package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/* The one-venue map's marker; a balloon tap hands the address to a maps app. */
public class MyItemizedOverlayDetail extends BalloonItemizedOverlay<OverlayItem> {

	public MapaDetailActivity activity;
	public ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public MyItemizedOverlayDetail(Drawable defaultMarker, MapView mapView) {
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

	@Override
	protected void onBalloonTap(View balloon) {
		activity.selfDestruct(balloon);
	}
}
