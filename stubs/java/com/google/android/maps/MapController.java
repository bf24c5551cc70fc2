/*
 * Stand-in for Google Maps v1's MapController (not served): keeps the map's centre and span.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int latitudeSpanE6 = 20000;
	int longitudeSpanE6 = 20000;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// This stub moves the centre at once, while Google's controller animates the pan.
		center = point;
		mapView.invalidate();
	}

	public boolean zoomIn() {
		latitudeSpanE6 = Math.max(latitudeSpanE6 / 2, 1);
		longitudeSpanE6 = Math.max(longitudeSpanE6 / 2, 1);
		mapView.invalidate();
		return true;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		latitudeSpanE6 = Math.max(latSpanE6, 1000);
		longitudeSpanE6 = Math.max(lonSpanE6, 1000);
		mapView.invalidate();
	}
}
