package com.alvetra.android.caponate.dataview;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

/**
 * A data view (type 0): a list of the collection's rows, one filled copy of baseBody a row.
 */
public class DataViewMenu extends DataView {
	/** The rows side by side in one scrolling row (DataViewGallery) instead of a column. */
	boolean horizontal;
	LinearLayout rows;

	public DataViewMenu(DataViewSection parent) {
		super(parent);
		type = 0;
	}

	/** Field order: DataView's fields, the subclass's own (decodeFields), then the item body (ElementBody). */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		decodeFields(dis);
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	/** The fields a subclass reads between DataView's and the item body: none here. */
	void decodeFields(DataInputStream dis) throws Exception {
	}

	public void loadView(RelativeLayout layout) {
		super.loadView(layout);
		addContent(content());
	}

	/** What the view shows below the search container: the list. */
	View content() {
		return list();
	}

	/** The cursor's rows, each a filled copy of baseBody; a tap on row i selects item i. */
	FrameLayout list() {
		rows = new LinearLayout(layout.getContext());
		rows.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		int n = parent.collection.size(), first = bodies.size();
		for (int i = 0; i < n; i++)
			fill(i);
		for (int i = 0; i < n; i++) {
			final int item = i;
			ElementBody body = load(bodies.elementAt(first + i));
			body.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					selectItem(item);
				}
			});
			rows.addView(body.view);
		}
		FrameLayout scroll = horizontal ? new HorizontalScrollView(layout.getContext()) : new ScrollView(layout.getContext());
		scroll.addView(rows);
		return scroll;
	}

	/** Makes item the selected item and runs the item body's action and parameter. */
	public void selectItem(int item) {
		super.selectItem(item);
		SectionManager.instance.doCommand(baseBody.action, baseBody.parameter);
	}
}
