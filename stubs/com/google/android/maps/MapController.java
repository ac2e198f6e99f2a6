// Stand-in for the old Maps add-on's controller (a map service that is not rebuilt here).
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoom) {
		map.zoom = Math.max(1, Math.min(21, zoom));
		map.invalidate();
		return map.zoom;
	}
}
