/*
 * Stand-in for de.android1.overlaymanager's ManagedOverlay (not served): an itemized overlay that
 * turns a tap on the map into onSingleTap, and a second tap within the double-tap timeout into
 * onDoubleTap, each with the tapped point and the item there, if any.
 */
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem> {

	private final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private ManagedOverlayGestureDetector.OnOverlayGestureListener listener;
	private MotionEvent lastUp;
	private long lastTapTime = -1;
	private int tappedIndex = -1;

	ManagedOverlay(String name, Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		populate();
	}

	public ManagedOverlayItem createItem(GeoPoint point, String title) {
		ManagedOverlayItem item = new ManagedOverlayItem(point, title, null);
		items.add(item);
		populate();
		return item;
	}

	public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener) {
		this.listener = listener;
	}

	@Override
	protected ManagedOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		tappedIndex = index;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_UP) lastUp = MotionEvent.obtain(event);
		return false;
	}

	/**
	 * Only single and double taps reach the listener in this stub, so onScrolled, onLongPress,
	 * onLongPressFinished and onZoom are never called, unlike the OverlayManager library, which
	 * detects those gestures too.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (listener == null) return false;
		tappedIndex = -1;
		super.onTap(point, mapView);
		ManagedOverlayItem item = tappedIndex >= 0 ? items.get(tappedIndex) : null;
		long time = lastUp != null ? lastUp.getEventTime() : 0;
		boolean doubleTap = lastTapTime >= 0 && time - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
		lastTapTime = doubleTap ? -1 : time;
		if (doubleTap) return listener.onDoubleTap(lastUp, this, point, item);
		return listener.onSingleTap(lastUp, this, point, item);
	}
}
