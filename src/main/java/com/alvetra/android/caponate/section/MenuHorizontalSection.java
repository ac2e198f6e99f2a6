package com.alvetra.android.caponate.section;

/**
 * A menu whose options show side by side in one scrolling row (subtype 3).
 */
public class MenuHorizontalSection extends MenuSection {

	public MenuHorizontalSection() {
		sectionType = TYPE_MENU;
	}
}
