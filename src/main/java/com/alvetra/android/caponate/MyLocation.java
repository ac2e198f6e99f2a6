package com.alvetra.android.caponate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's location: the last known fix, and single fixes handed to SectionManager.
 */
public class MyLocation {
	static final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	Activity activity;
	LocationManager locationManager;

	LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (SectionManager.instance != null) SectionManager.instance.gotLocation(location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocation(Activity activity) {
		this.activity = activity;
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Without a location permission there is no fix. */
	boolean allowed() {
		return activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** The newer of the GPS and network providers' last known fixes, or null. */
	public Location getLastKnownLocation() {
		Location last = null;
		if (!allowed()) return null;
		for (int i = 0; i < providers.length; i++) {
			try {
				Location l = locationManager.getLastKnownLocation(providers[i]);
				if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return last;
	}

	/**
	 * Asks for one fix from GPS, or from the network when GPS is off. Callable from any thread:
	 * the fix reaches SectionManager.gotLocation on the main looper.
	 */
	public void getLocation() {
		if (!allowed()) return;
		try {
			String provider = locationManager.isProviderEnabled(providers[0]) ? providers[0] : providers[1];
			locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
