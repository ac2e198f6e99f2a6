package com.alvetra.android.caponate.dataview;

import android.view.View;
import android.widget.LinearLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.section.CalendarGrid;
import com.alvetra.android.caponate.section.CalendarMenu;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * A data view (type 2): a month grid marking the days of the date field's items; a tap on a marked
 * day lists that day's items below the grid as DataViewMenu does. Days are local days, as
 * ResourceCollection.getDates gives them.
 */
public class DataViewCalendar extends DataViewMenu {
	String field_date_id;
	/** The chosen day's start in seconds, or -1; the month shown. */
	long day = -1;
	int year = -1, month;
	Hashtable<String, Integer> dates;
	LinearLayout box;

	public DataViewCalendar(DataViewSection parent) {
		super(parent);
		type = 2;
	}

	/** Field order (between DataView's fields and the item body): the date field's id string. */
	void decodeFields(DataInputStream dis) throws Exception {
		field_date_id = Util.getString(dis);
	}

	/**
	 * The grid shows the month of the next marked day from today (else today's) the first time,
	 * then the month last shown; with a chosen day, its items are listed below.
	 */
	View content() {
		dates = parent.collection.getDates(field_date_id);
		if (year < 0) {
			Date next = null, today = new Date();
			today = new Date(today.getYear(), today.getMonth(), today.getDate());
			for (String k : dates.keySet()) {
				String[] p = k.split("-");
				Date d = new Date(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
				if (!d.before(today) && (next == null || d.before(next)))
					next = d;
			}
			if (next == null)
				next = today;
			year = next.getYear() + 1900;
			month = next.getMonth();
		}
		CalendarGrid grid = new CalendarGrid(SectionManager.instance.activity, SectionManager.instance.getDisplayWidth(),
				CalendarMenu.calendar_default_styles[CalendarMenu.STYLE_FONT], CalendarMenu.calendar_default_styles[CalendarMenu.STYLE_COLOR_FONT],
				CalendarMenu.calendar_default_styles[CalendarMenu.STYLE_SHADING_ENTRY], new CalendarGrid.Listener() {
			public boolean isMarked(int y, int m, int d) {
				return dates.get((y - 1900) + "-" + m + "-" + d) != null;
			}

			public void dayTapped(int y, int m, int d) {
				day = new Date(y - 1900, m, d).getTime() / 1000;
				for (int i = 0; i < bodies.size(); i++)
					bodies.elementAt(i).unload();
				bodies.removeAllElements();
				box.removeViewAt(1);
				box.addView(dayList());
			}

			public void monthChanged(int y, int m) {
				year = y;
				month = m;
			}
		});
		grid.show(year, month);
		box = new LinearLayout(layout.getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(grid.view);
		box.addView(day < 0 ? new View(layout.getContext()) : dayList());
		return box;
	}

	/** The collection filtered to the chosen day (operator 1 on the date field), in the section's order, as a list. */
	View dayList() {
		CollectionFilter f = new CollectionFilter(1);
		f.field[0] = field_date_id;
		f.operator[0] = 1;
		f.value[0] = "" + day;
		parent.collection.applyFilter(f, true, false);
		if (parent.order_field != null)
			parent.collection.order(parent.order_field, parent.order_type);
		parent.collection.doSQL();
		return list();
	}
}
