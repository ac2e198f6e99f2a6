package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 1): the selected row.
 */
public class DataViewInfo extends DataView {
	public DataViewInfo(DataViewSection parent) {
		super(parent);
		type = 1;
	}
}
