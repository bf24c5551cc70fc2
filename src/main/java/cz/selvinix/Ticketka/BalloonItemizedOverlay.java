package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/*
 * Venue markers: a tap on one opens its balloon and remembers its index, which indexNavrat()
 * gives; a tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends BalloonItemizedOverlayCenter<Item> {

	private int index = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		this.index = index;
		return super.onTap(index);
	}

	@Override
	protected abstract void onBalloonTap(View balloon);

	public int indexNavrat() {
		return index;
	}
}
