package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/* The results map's venue markers; a balloon tap opens the venue's detail. */
public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	public MapaActivity activity;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	@Override
	protected void onBalloonTap(View balloon) {
		activity.selfDestruct(balloon);
	}
}
