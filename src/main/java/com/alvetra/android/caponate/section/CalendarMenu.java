package com.alvetra.android.caponate.section;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A month calendar of dated entries (type 6). It opens on the month of the next entry from today
 * (else today's); a day with entries is marked, and a tap on it makes its first entry the chosen
 * one and runs select (command 2), which runs that entry's command. Days are UTC days.
 */
public class CalendarMenu extends Section {
	public static byte[] calendar_default_styles;
	public static final byte STYLE_FONT = 0;
	public static final byte STYLE_COLOR_FONT = 1;
	public static final byte STYLE_SHADING_ENTRY = 2;
	/** The chosen entry, -1 for none. */
	public int opc = -1;
	int[] dates;
	byte[] actions;
	String[] parameters;
	CalendarGrid grid;

	public CalendarMenu() {
		sectionType = TYPE_CALENDAR;
	}

	/**
	 * Field order: entry count short; each entry: date int (seconds, UTC), action byte, then the
	 * parameter string when the action has one.
	 */
	@Override
	public void decode(DataInputStream dis) {
		try {
			int n = dis.readShort();
			dates = new int[n];
			actions = new byte[n];
			parameters = new String[n];
			for (int i = 0; i < n; i++) {
				dates[i] = dis.readInt();
				actions[i] = dis.readByte();
				if (actions[i] >= 0 && Command.has_parameter[actions[i]])
					parameters[i] = Util.getString(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		grid = new CalendarGrid(SectionManager.instance.activity, body_width,
				calendar_default_styles[STYLE_FONT], calendar_default_styles[STYLE_COLOR_FONT],
				calendar_default_styles[STYLE_SHADING_ENTRY], new CalendarGrid.Listener() {
			public boolean isMarked(int year, int month, int day) {
				return entry(year, month, day) >= 0;
			}

			public void dayTapped(int year, int month, int day) {
				opc = entry(year, month, day);
				SectionManager.instance.doCommand(Command.COMMAND_SELECT, null);
			}

			public void monthChanged(int year, int month) {
			}
		});
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long today = c.getTimeInMillis() / 86400000L * 86400L;
		long next = -1;
		for (int i = 0; i < dates.length; i++) {
			if (dates[i] >= today && (next < 0 || dates[i] < next))
				next = dates[i];
		}
		if (next >= 0)
			c.setTimeInMillis(next * 1000L);
		grid.show(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		body_view.addView(grid.view);
	}

	/** The first entry on that UTC day (month 0 to 11), or -1. */
	int entry(int year, int month, int day) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (int i = 0; i < dates.length; i++) {
			c.setTimeInMillis(dates[i] * 1000L);
			if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day)
				return i;
		}
		return -1;
	}

	@Override
	public void select() {
		if (opc >= 0) {
			SectionManager.instance.doCommand(actions[opc], parameters[opc]);
		}
	}
}
