package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/* The "Hledaná adresa" marker of the results map. */
public class MyItemizedOverlayCenter extends BalloonItemizedOverlayCenter<OverlayItem> {

	public MyItemizedOverlayCenter(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}
}
