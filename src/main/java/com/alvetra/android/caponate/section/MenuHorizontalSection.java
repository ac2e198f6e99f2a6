package com.alvetra.android.caponate.section;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementRow;

/**
 * A menu whose options show side by side in one scrolling row (subtype 3).
 */
public class MenuHorizontalSection extends MenuSection {

	public MenuHorizontalSection() {
		sectionType = TYPE_MENU;
	}

	/** One row whose cells are the options, each as wide as its per_w of the body. */
	@Override
	void addOptions(ElementBody list) {
		ElementRow row = new ElementRow(SectionManager.instance.activity);
		for (int i = 0; i < options.length; i++) {
			row.addCell(options[i]);
		}
		list.addElement(row, false);
	}
}
