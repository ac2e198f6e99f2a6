package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 6): the rows side by side.
 */
public class DataViewGallery extends DataView {
	public DataViewGallery(DataViewSection parent) {
		super(parent);
		type = 6;
	}
}
