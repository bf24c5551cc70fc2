package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/* The one-venue map's marker; a balloon tap hands the address to a maps app. */
public class MyItemizedOverlayDetail extends BalloonItemizedOverlay<OverlayItem> {

	public MapaDetailActivity activity;

	public MyItemizedOverlayDetail(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	@Override
	protected void onBalloonTap(View balloon) {
		activity.selfDestruct(balloon);
	}
}
