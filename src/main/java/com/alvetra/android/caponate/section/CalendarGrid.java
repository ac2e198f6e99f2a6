package com.alvetra.android.caponate.section;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A month grid (CalendarMenu, DataViewCalendar): a row with the previous month button, the month's
 * name and the next month button (ElementButton), a row of the weekdays' names, then the days in
 * rows of seven. A day that the listener marks has the mark shading and takes a tap. Months are
 * 0 to 11, days 1 to 31, years in full (2026); the grid itself knows no time zone.
 */
public class CalendarGrid {

	public interface Listener {
		/** Whether the day has entries; asked for every day each time a month is shown. */
		boolean isMarked(int year, int month, int day);
		/** A tap on a marked day. */
		void dayTapped(int year, int month, int day);
		/** The previous or next button has shown another month. */
		void monthChanged(int year, int month);
	}

	public LinearLayout view;
	public int year, month;
	public ElementButton previous, next;
	TextView title;
	LinearLayout days;
	TextView[] dayViews = new TextView[31];
	Listener listener;
	Activity activity;
	int font, font_color, mark_color, width;

	/**
	 * font is a font resource index, fontColor and markShading shading indexes (their first
	 * colour); width is the grid's width in pixels.
	 */
	public CalendarGrid(Activity activity, int width, int font, int fontColor, int markShading, Listener listener) {
		this.activity = activity;
		this.width = width;
		this.font = font;
		this.listener = listener;
		font_color = 0xFF000000 | SectionManager.instance.shadings[fontColor].color1;
		mark_color = 0xFF000000 | SectionManager.instance.shadings[markShading].color1;

		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		LinearLayout top = new LinearLayout(activity);
		previous = button("<", -1, markShading);
		top.addView(previous.view, width / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
		title = cell("");
		top.addView(title, width - 2 * (width / 7), LinearLayout.LayoutParams.WRAP_CONTENT);
		next = button(">", 1, markShading);
		top.addView(next.view, width / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.addView(top);
		// The weekdays' short names, from the locale's first day of the week.
		LinearLayout names = new LinearLayout(activity);
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		int first = Calendar.getInstance().getFirstDayOfWeek();
		for (int k = 0; k < 7; k++)
			names.addView(cell(weekdays[(first - 1 + k) % 7 + 1]), width / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.addView(names);
		days = new LinearLayout(activity);
		days.setOrientation(LinearLayout.VERTICAL);
		view.addView(days);
	}

	ElementButton button(String text, final int step, int shading) {
		ElementButton b = new ElementButton(activity);
		b.setText(text);
		b.setBackgroundShading(SectionManager.instance.shadings[shading], false);
		b.setBackgroundShading(SectionManager.instance.shadings[shading], true);
		b.setTextColor(font_color, false);
		b.setTextColor(font_color, true);
		b.setGravity(Gravity.CENTER_HORIZONTAL);
		b.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// month + step may leave 0..11; show() carries it into the year.
				show(year, month + step);
				listener.monthChanged(year, month);
			}
		});
		b.load(width / 7);
		return b;
	}

	TextView cell(String text) {
		TextView t = new TextView(activity);
		t.setText(text);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setTextColor(font_color);
		t.setTextSize(SectionManager.instance.getFontSize(font));
		return t;
	}

	/** Shows the month (month -1 is December of the year before, 12 January of the next). */
	public void show(int year, int month) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, 1);
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH);
		SimpleDateFormat f = new SimpleDateFormat("MMMM yyyy");
		f.setTimeZone(c.getTimeZone());
		title.setText(f.format(c.getTime()));

		days.removeAllViews();
		dayViews = new TextView[31];
		// Blank cells before day 1 put it under its weekday, the locale's first day of the week
		// in column 0.
		int column = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
		int count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		LinearLayout row = null;
		for (int k = -column; k < count; k++) {
			if ((k + column) % 7 == 0) {
				row = new LinearLayout(activity);
				days.addView(row);
			}
			final int day = k + 1;
			TextView t = cell(day > 0 ? "" + day : "");
			if (day > 0 && listener.isMarked(this.year, this.month, day)) {
				t.setBackgroundColor(mark_color);
				t.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listener.dayTapped(CalendarGrid.this.year, CalendarGrid.this.month, day);
					}
				});
			}
			if (day > 0)
				dayViews[k] = t;
			row.addView(t, width / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/** The cell of a day of the month shown (1 to its last day). */
	public TextView dayView(int day) {
		return dayViews[day - 1];
	}
}
