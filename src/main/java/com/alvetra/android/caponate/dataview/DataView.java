package com.alvetra.android.caponate.dataview;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Header;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementSearchContainer;

import java.io.DataInputStream;

/**
 * One view of a data view section's collection; type says which (DataViewSection.decode).
 */
public class DataView {
	DataViewSection parent;
	public ElementBody baseBody;
	public byte type;
	public String id;
	public boolean showSearch;
	public short current_selected;
	public CollectionFilter current_filter;
	public String sqlQuery;
	public Header header;
	public ElementSearchContainer searchContainer;

	public DataView(DataViewSection parent) {
		this.parent = parent;
	}

	public void decode(DataInputStream dis) throws Exception {
	}

	public void loadView(RelativeLayout layout) {
	}

	public void unloadView(RelativeLayout layout) {
	}

	public void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void refreshResource() {
	}

	public void refreshView() {
	}

	public void selectItem(int item) {
	}

	public void set(String parameter) {
	}

	public void filter(String parameter) {
	}
}
