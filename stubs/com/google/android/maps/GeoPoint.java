// Stand-in for the old Maps add-on's point (a map service that is not rebuilt here).
package com.google.android.maps;

public class GeoPoint {
	private final int latitudeE6, longitudeE6;

	/** Latitude and longitude in microdegrees. */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}
}
