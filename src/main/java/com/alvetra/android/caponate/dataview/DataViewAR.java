package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 5): the rows over the camera preview.
 */
public class DataViewAR extends DataView {
	public DataViewAR(DataViewSection parent) {
		super(parent);
		type = 5;
	}
}
