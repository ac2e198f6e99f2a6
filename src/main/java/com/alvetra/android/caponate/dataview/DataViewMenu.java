package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 0): a list of the collection's rows.
 */
public class DataViewMenu extends DataView {
	public DataViewMenu(DataViewSection parent) {
		super(parent);
		type = 0;
	}
}
