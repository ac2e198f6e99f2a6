package com.alvetra.android.caponate.section;

/**
 * A bitmap map made of tiles with places on it (type 4).
 */
public class MapScreen extends Section {
	public static byte[] map_default_styles;

	public MapScreen() {
		sectionType = TYPE_MAP_BITMAP;
	}
}
