package com.alvetra.android.caponate.resource;

/**
 * A font: a face name and the text size that ElementText sets.
 */
public class ResourceFont extends Resource {
	public int font_size;

	public ResourceFont() {
		type = 3;
	}

	public void set(String face, String size) {
		font_size = Integer.parseInt(size.trim());
	}
}
