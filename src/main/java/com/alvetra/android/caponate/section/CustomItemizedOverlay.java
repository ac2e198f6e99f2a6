package com.alvetra.android.caponate.section;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

/**
 * The markers of a map's items.
 */
public class CustomItemizedOverlay extends Overlay {
	public CustomOverlayItem selectedItem;

	public CustomItemizedOverlay(Drawable marker, Handler handler) {
	}

	public void addOverlay(CustomOverlayItem item) {
	}

	public void clear() {
	}

	public void selectItem(int id) {
	}

	public GeoPoint getItemCoordinates() {
		return null;
	}
}
