package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 4): an SVG map with a marker per row.
 */
public class DataViewSVGMap extends DataView {
	public DataViewSVGMap(DataViewSection parent) {
		super(parent);
		type = 4;
	}
}
