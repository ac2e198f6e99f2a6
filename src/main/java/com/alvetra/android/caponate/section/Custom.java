package com.alvetra.android.caponate.section;

/**
 * A section with no data of its own: the common parts (background, header, bars, images, ads,
 * timer).
 */
public class Custom extends Section {

	public Custom() {
		sectionType = TYPE_CUSTOM;
	}
}
