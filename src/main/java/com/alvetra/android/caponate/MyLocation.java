package com.alvetra.android.caponate;

import android.app.Activity;
import android.location.Location;

/**
 * The device's location: the last known fix, and single fixes handed to SectionManager.
 */
public class MyLocation {
	public MyLocation(Activity activity) {
	}

	public Location getLastKnownLocation() {
		return null;
	}

	public void getLocation() {
	}
}
