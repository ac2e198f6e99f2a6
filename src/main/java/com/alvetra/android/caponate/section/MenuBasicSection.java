package com.alvetra.android.caponate.section;

/**
 * A menu whose options show in a list (subtype 0).
 */
public class MenuBasicSection extends MenuSection {

	public MenuBasicSection() {
		sectionType = TYPE_MENU;
	}
}
