package com.alvetra.android.caponate.section;

/**
 * A menu (type 2): its options, each an ElementBody.
 */
public class MenuSection extends Section {
	public static byte[] menu_default_styles;
	/** The chosen option, -1 for none. */
	public int opc = -1;

	public MenuSection() {
		sectionType = TYPE_MENU;
	}
}
