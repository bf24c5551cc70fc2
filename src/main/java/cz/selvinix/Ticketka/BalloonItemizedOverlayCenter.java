package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/*
 * The searched address's marker: a tap opens its balloon, a tap on the balloon closes it. Kept
 * apart from BalloonItemizedOverlay, whose tapped index is the selected venue's.
 */
public abstract class BalloonItemizedOverlayCenter extends ItemizedOverlay<OverlayItem> {

	private final MapView mapView;
	private View balloon;

	public BalloonItemizedOverlayCenter(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	@Override
	protected boolean onTap(int index) {
		hideBalloon();
		balloon = BalloonItemizedOverlay.showBalloon(mapView, getItem(index), new View.OnClickListener() {
			public void onClick(View v) {
				hideBalloon();
			}
		});
		return true;
	}

	public void hideBalloon() {
		if (balloon != null) mapView.removeView(balloon);
		balloon = null;
	}
}
