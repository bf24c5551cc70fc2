/*
 * Stand-in for de.android1.overlaymanager's ManagedOverlayItem (not served): an item of a
 * ManagedOverlay.
 */
package de.android1.overlaymanager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class ManagedOverlayItem extends OverlayItem {

	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
