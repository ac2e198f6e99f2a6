package com.alvetra.android.caponate.dataview;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;

/**
 * A data view's OSM map (type 7): an online map of the rows (same markers, dialog and location);
 * while it is shown it is SectionManager.instance.osmMapDataView.
 */
public class DataViewOSMMap extends DataViewOnlineMap {
	public DataViewOSMMap(DataViewSection parent) {
		super(parent);
		type = 7;
	}

	@Override
	public void loadView(RelativeLayout parentView) {
		super.loadView(parentView);
		SectionManager.instance.osmMapDataView = this;
	}

	@Override
	public void unloadView(RelativeLayout parentView) {
		super.unloadView(parentView);
		SectionManager.instance.osmMapDataView = null;
	}
}
