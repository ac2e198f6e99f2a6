package com.alvetra.android.caponate.dataview;

/**
 * A data view (type 2): a month grid of the rows' dates.
 */
public class DataViewCalendar extends DataView {
	public DataViewCalendar(DataViewSection parent) {
		super(parent);
		type = 2;
	}
}
