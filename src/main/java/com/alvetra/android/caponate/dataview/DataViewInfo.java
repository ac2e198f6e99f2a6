package com.alvetra.android.caponate.dataview;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

/**
 * A data view (type 1): one copy of baseBody filled with the selected item.
 */
public class DataViewInfo extends DataView {
	public DataViewInfo(DataViewSection parent) {
		super(parent);
		type = 1;
	}

	/** Field order: DataView's fields, then the item body (ElementBody). */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	/** Without a selected item there is nothing to show below the search container. */
	public void loadView(RelativeLayout layout) {
		super.loadView(layout);
		if (parent.selected_item >= 0 && parent.selected_item < parent.collection.size())
			addContent(fill(parent.selected_item).view);
	}

	/** Shows item instead of the one shown. */
	public void selectItem(int item) {
		super.selectItem(item);
		RelativeLayout l = layout;
		unloadView(l);
		loadView(l);
	}
}
