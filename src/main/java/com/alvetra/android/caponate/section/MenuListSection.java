package com.alvetra.android.caponate.section;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementLine;

/**
 * A menu list with a line between the options (subtype 1).
 */
public class MenuListSection extends MenuSection {

	public MenuListSection() {
		sectionType = TYPE_MENU;
	}

	/** The list's load paints each line in the section's font colour. */
	@Override
	void addOptions(ElementBody list) {
		for (int i = 0; i < options.length; i++) {
			if (i > 0)
				list.addElement(new ElementLine(SectionManager.instance.activity), false);
			list.addElement(options[i], false);
		}
	}
}
