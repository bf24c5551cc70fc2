package cz.selvinix.Ticketka;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/*
 * Markers that open a balloon with the tapped item's title and snippet over the map; a tap on
 * the balloon goes to onBalloonTap. indexNavrat() gives the tapped item's index.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private View balloon;
	private int index = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	protected abstract void onBalloonTap(View balloon);

	@Override
	protected boolean onTap(int index) {
		this.index = index;
		hideBalloon();
		balloon = showBalloon(mapView, getItem(index), new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(v);
			}
		});
		return true;
	}

	public void hideBalloon() {
		if (balloon != null) mapView.removeView(balloon);
		balloon = null;
	}

	public int indexNavrat() {
		return index;
	}

	static View showBalloon(MapView mapView, OverlayItem item, View.OnClickListener onClick) {
		View balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
		((TextView) balloon.findViewById(R.id.nazev)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.text)).setText(item.getSnippet());
		balloon.setOnClickListener(onClick);
		mapView.addView(balloon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		return balloon;
	}
}
