package com.alvetra.android.caponate.section;

/**
 * A web page (type 12).
 */
public class WebSection extends Section {

	public WebSection() {
		sectionType = TYPE_WEB;
	}
}
