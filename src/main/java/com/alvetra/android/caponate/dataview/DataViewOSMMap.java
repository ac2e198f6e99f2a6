package com.alvetra.android.caponate.dataview;

/**
 * A data view's OSM map (type 7): an online map of the rows.
 */
public class DataViewOSMMap extends DataViewOnlineMap {
	public DataViewOSMMap(DataViewSection parent) {
		super(parent);
		type = 7;
	}
}
