package com.alvetra.android.caponate.dataview;

import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Header;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementSearchContainer;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * One view of a data view section's collection; type says which (DataViewSection.decode).
 */
public class DataView {
	/** Id of the search container's view; the view's content goes below it. */
	static final int ID_SEARCH = 0x5EA;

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

	/** The layout given to loadView, the content added below the search container, and the filled bodies shown. */
	RelativeLayout layout;
	View content;
	Vector<ElementBody> bodies = new Vector<ElementBody>();

	public DataView(DataViewSection parent) {
		this.parent = parent;
	}

	/**
	 * Field order: id string; header flag byte (1: a Header follows); search flag byte (1:
	 * showSearch, and an ElementSearchContainer follows). Subclasses read their own fields after.
	 */
	public void decode(DataInputStream dis) throws Exception {
		id = Util.getString(dis);
		if (dis.readByte() == 1) {
			header = new Header();
			header.decode(dis);
		}
		showSearch = dis.readByte() == 1;
		if (showSearch) {
			searchContainer = new ElementSearchContainer(SectionManager.instance.activity);
			searchContainer.decode(dis);
		}
	}

	/**
	 * With showSearch, the search container is loaded at the top of layout; subclasses call this
	 * first and put their content below it with addContent.
	 */
	public void loadView(RelativeLayout layout) {
		this.layout = layout;
		bodies.removeAllElements();
		if (showSearch) {
			searchContainer.load(parent, SectionManager.instance.getDisplayWidth());
			searchContainer.view.setId(ID_SEARCH);
			layout.addView(searchContainer.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/** Adds v to the layout, below the search container when it is shown. */
	void addContent(View v) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if (showSearch)
			lp.addRule(RelativeLayout.BELOW, ID_SEARCH);
		content = v;
		layout.addView(v, lp);
	}

	/** A copy of baseBody filled with the collection's item, loaded across the display and kept in bodies. */
	ElementBody fill(int item) {
		ElementBody body = baseBody.copy();
		body.setContent(parent.collection, item);
		body.load(parent, SectionManager.instance.getDisplayWidth());
		bodies.addElement(body);
		return body;
	}

	/** Takes away the search container, the content and the bodies. */
	public void unloadView(RelativeLayout layout) {
		if (showSearch) {
			searchContainer.unload();
			layout.removeView(searchContainer.view);
		}
		if (content != null)
			layout.removeView(content);
		content = null;
		for (int i = 0; i < bodies.size(); i++)
			bodies.elementAt(i).unload();
		bodies.removeAllElements();
	}

	public void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public void refreshResource() {
	}

	/** Refreshes the search container and the bodies shown. */
	public void refreshView() {
		if (showSearch)
			searchContainer.refresh();
		for (int i = 0; i < bodies.size(); i++)
			bodies.elementAt(i).refresh();
	}

	/** Makes item the selected item; subclasses show it as they show a chosen item. */
	public void selectItem(int item) {
		parent.selected_item = (short) item;
	}

	/** Hands the parameter (e.g. "{ref} n" for a switch) to the search container and the bodies shown. */
	public void set(String parameter) {
		if (showSearch)
			searchContainer.set(parameter);
		for (int i = 0; i < bodies.size(); i++)
			bodies.elementAt(i).set(parameter);
	}

	/** Command 19: the search container builds the conditions from its inputs and applies them. */
	public void filter(String parameter) {
		if (searchContainer != null)
			searchContainer.filter(parameter);
	}
}
