// Stand-in for the old Maps add-on's projection (a map service that is not rebuilt here):
// Web Mercator around the map's centre, 256 << zoom pixels round the world.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final double worldSize, centerX, centerY;
	private final int width, height;

	Projection(MapView map) {
		worldSize = 256.0 * (1 << map.zoom);
		centerX = worldX(map.center.getLongitudeE6());
		centerY = worldY(map.center.getLatitudeE6());
		width = map.getWidth();
		height = map.getHeight();
	}

	private double worldX(int lngE6) {
		return (lngE6 / 1E6 + 180) / 360 * worldSize;
	}

	private double worldY(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - centerX + width / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - centerY + height / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = x - width / 2.0 + centerX, wy = y - height / 2.0 + centerY;
		double lng = wx / worldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
