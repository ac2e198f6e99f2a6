package com.alvetra.android.caponate.section;

import android.location.Location;

import com.google.android.maps.Overlay;

/**
 * A dot at the current location.
 */
public class MyLocationOverlay extends Overlay {
	public void setLocation(Location location) {
	}
}
