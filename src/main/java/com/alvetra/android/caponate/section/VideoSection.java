package com.alvetra.android.caponate.section;

/**
 * A video (type 14).
 */
public class VideoSection extends Section {

	public VideoSection() {
		sectionType = TYPE_VIDEO;
	}
}
