package com.alvetra.android.caponate.section;

/**
 * A month calendar of dated entries (type 6).
 */
public class CalendarMenu extends Section {
	public static byte[] calendar_default_styles;

	public CalendarMenu() {
		sectionType = TYPE_CALENDAR;
	}
}
