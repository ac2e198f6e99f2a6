/*
 * A table element that holds its rows as the body's elements; copy makes a deep copy, row by row.
 */
package com.alvetra.android.elements;

import android.app.Activity;

/**
 * A table (type 10): a body whose elements are its rows.
 */
public class ElementTable extends ElementBody {
	public ElementTable(Activity activity) {
		super(activity);
		type = TYPE_TABLE;
	}

	@Override
	public ElementTable copy() {
		ElementTable table = new ElementTable(activity);
		table.copyFrom(this);
		for (int i = 0; i < elements.size(); i++) {
			Element e = elements.elementAt(i).copy();
			table.elements.addElement(e);
			// Each copied row points back to the new table.
			e.container = table;
		}
		return table;
	}
}
