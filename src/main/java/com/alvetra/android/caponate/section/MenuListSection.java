package com.alvetra.android.caponate.section;

/**
 * A menu list with a line between the options (subtype 1).
 */
public class MenuListSection extends MenuSection {

	public MenuListSection() {
		sectionType = TYPE_MENU;
	}
}
