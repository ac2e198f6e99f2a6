// Stand-in for the old Maps add-on's overlay (a map service that is not rebuilt here).
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public Overlay() {
	}

	/** Draws the overlay; true asks for another frame. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	/** A tap at that point; true when the overlay takes it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Every touch event, before the taps; true when the overlay takes it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
