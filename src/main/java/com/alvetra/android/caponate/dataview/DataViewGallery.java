package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 6): DataViewMenu's filled rows side by side in one scrolling row.
 */
public class DataViewGallery extends DataViewMenu {
	public DataViewGallery(DataViewSection parent) {
		super(parent);
		type = 6;
		horizontal = true;
	}
}
