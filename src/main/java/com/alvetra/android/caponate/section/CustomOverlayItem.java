package com.alvetra.android.caponate.section;

import com.google.android.maps.GeoPoint;

/**
 * A marker of CustomItemizedOverlay; id is a collection index or a place's item.
 */
public class CustomOverlayItem {
	public final GeoPoint point;
	public final String title, snippet;
	public final int id;

	public CustomOverlayItem(GeoPoint point, String title, String snippet, int id) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
		this.id = id;
	}
}
