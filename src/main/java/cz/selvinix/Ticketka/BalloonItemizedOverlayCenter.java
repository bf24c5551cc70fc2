/*
 * Keeps the markers in m_overlays and serves them to ItemizedOverlay through createItem and size,
 * so populate() has to run after every change to that list for the overlay to re-read it. A tap on
 * a marker inflates a new balloon view and adds it to the MapView, docked at the bottom. The
 * balloon's click is routed to onBalloonTap, which subclasses may override. hideBalloon takes the
 * current balloon off the map, so this overlay shows at most one balloon at a time.
 */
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

import java.util.ArrayList;

/*
 * Markers that open a balloon with the tapped item's title and snippet over the map; a tap on
 * the balloon closes it. The searched address's marker is one; BalloonItemizedOverlay builds on it.
 */
public abstract class BalloonItemizedOverlayCenter<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	public ArrayList<Item> m_overlays = new ArrayList<Item>();
	private final MapView mapView;
	private View balloon;

	public BalloonItemizedOverlayCenter(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// Called with the list still empty, so the overlay starts in a ready state with zero items
		// before any addOverlay.
		populate();
	}

	public void addOverlay(Item overlay) {
		m_overlays.add(overlay);
		populate();
	}

	@Override
	protected Item createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// Any balloon already shown is removed first, so tapping a second marker replaces the
		// first balloon instead of stacking a new one on top.
		hideBalloon();
		Item item = getItem(index);
		// The MapView is passed as parent only to resolve layout parameters (attach is false); the
		// view is attached below with bottom gravity.
		balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
		((TextView) balloon.findViewById(R.id.nazev)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.text)).setText(item.getSnippet());
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(v);
			}
		});
		mapView.addView(balloon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Returning true marks the tap as handled.
		return true;
	}

	/**
	 * By default a balloon tap just closes the balloon; BalloonItemizedOverlay redeclares this as
	 * abstract, so its subclasses must supply their own action.
	 */
	protected void onBalloonTap(View balloon) {
		hideBalloon();
	}

	public void hideBalloon() {
		// Does nothing when no balloon is shown; clearing the field keeps a later call from
		// removing the same view twice.
		if (balloon != null) mapView.removeView(balloon);
		balloon = null;
	}
}
