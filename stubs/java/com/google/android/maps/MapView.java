/*
 * Stand-in for Google Maps v1's MapView (not served). A map renderer is not rebuilt: this view
 * shows a plain background, draws its overlays over it with a flat projection of the
 * controller's centre and span, and hands a tap to its overlays, the last added first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(232, 228, 216));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public Point toPixels(GeoPoint point) {
		int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
		int x = w / 2 + (int) ((long) (point.getLongitudeE6() - controller.center.getLongitudeE6()) * w / controller.longitudeSpanE6);
		int y = h / 2 - (int) ((long) (point.getLatitudeE6() - controller.center.getLatitudeE6()) * h / controller.latitudeSpanE6);
		return new Point(x, y);
	}

	private GeoPoint fromPixels(float x, float y) {
		int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
		int lon = controller.center.getLongitudeE6() + (int) ((x - w / 2f) * controller.longitudeSpanE6 / w);
		int lat = controller.center.getLatitudeE6() - (int) ((y - h / 2f) * controller.latitudeSpanE6 / h);
		return new GeoPoint(lat, lon);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTouchEvent(event, this)) return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = fromPixels(event.getX(), event.getY());
			for (int i = current.size() - 1; i >= 0; i--) {
				if (current.get(i).onTap(point, this)) break;
			}
		}
		return true;
	}
}
