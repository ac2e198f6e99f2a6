/*
 * Draws the location last passed to setLocation as a dot on a map view: setLocation stores it and
 * asks the shared map to redraw, and each draw pass projects it to pixels. Until a location is
 * set, nothing is drawn.
 */
package com.alvetra.android.caponate.section;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.caponate.SectionManager;

/**
 * A dot at the current location: a translucent halo round a solid centre.
 */
public class MyLocationOverlay extends Overlay {
	Location location;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setLocation(Location location) {
		this.location = location;
		if (SectionManager.map != null) SectionManager.map.postInvalidate();
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (location == null) return false;
		// GeoPoint takes microdegrees, so latitude 40.5 becomes 40500000.
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)), null);
		paint.setColor(0x403366FF);
		canvas.drawCircle(p.x, p.y, 14, paint);
		paint.setColor(0xFF3366FF);
		canvas.drawCircle(p.x, p.y, 6, paint);
		return false;
	}
}
