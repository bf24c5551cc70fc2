/*
 * Stand-in for de.android1.overlaymanager (OverlayManager library, not served): makes the
 * named ManagedOverlays that a map activity adds to its MapView.
 */
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

public class OverlayManager {

	private final MapView mapView;

	public OverlayManager(Context context, MapView mapView) {
		this.mapView = mapView;
	}

	public ManagedOverlay createOverlay(String name, Drawable defaultMarker) {
		return new ManagedOverlay(name, defaultMarker, mapView);
	}
}
