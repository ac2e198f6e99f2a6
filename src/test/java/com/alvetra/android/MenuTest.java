/*
 * Tests menu and calendar sections through the launcher activity. app writes a shared header with
 * three shadings, four resources and the style tables; common, info and menu then append sections
 * in id order, so a test's chained calls number its sections 0, 1, 2. Each test installs the data,
 * launches App, then reads SectionManager.instance.section and its body_view, finds views by their
 * text and taps them with real MotionEvents. Calendar dates and month names are computed relative
 * to now in UTC, so the marked days and headings match whichever day the tests run.
 */
package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.MenuSection;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Menu sections (type 2) and the calendar menu (type 6). */
@RunWith(AppTestRunner.class)
public class MenuTest {
	/**
	 * Opaque red, the third shading given to head below.
	 */
	static final int RED = 0xFFFF0000;

	/**
	 * Shadings white, black, red; a font, the texts menu_one and menu_two and the image menu_icon;
	 * the menu styles given and calendar styles {0, 1, 2}; then `count` sections from 0.
	 */
	static AppDat app(int count, int... menuStyles) throws Exception {
		// s(4) counts the four resources written next: the font, two texts and the image.
		return new AppDat().head(0xFFFFFF, 0x000000, 0xFF0000).s(4).font("font", 20).text("menu_one", false)
				.text("menu_two", false).image("menu_icon", false, 100)
				.b(0, 0, 0, 1, 1, 0, 0).b(menuStyles.length).b(menuStyles).b(3, 0, 1, 2).b(0, 0, 0)
				.labels().plain().sections(0, -1, count);
	}

	/** A section's common part with no commands, timer, styles, header, bars or images. */
	static AppDat common(AppDat d, int... typeAndSubtype) throws Exception {
		return d.b(typeAndSubtype).b(0, 0, -1, 0, 0, 0, 0, 0);
	}

	/** An info screen showing text resource res. */
	static AppDat info(AppDat d, String res) throws Exception {
		return common(d, 3).body(-1, null, 1).textElement(res, 0, 1);
	}

	/** A menu of two options opening sections 1 and 2, of width perW; the first has an image. */
	static AppDat menu(AppDat d, int subtype, int perW) throws Exception {
		// Two options follow.
		common(d, 2, subtype).b(2);
		// The first option opens section "1"; its two children are a text and an image at 50.
		d.element(1, "1", true, perW).b(2).textElement("menu_one", 0, -1).imageElement(3, 50);
		return d.element(1, "2", true, perW).b(1).textElement("menu_two", 0, -1);
	}

	static TextView find(View v, String text) {
		// Depth-first search in child order; the first view whose text equals the given one wins,
		// and null means none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	static View shown() {
		return SectionManager.instance.section.body_view;
	}

	/** A finger down and up on v, then the main looper run. */
	static void tap(View v) {
		// Real uptime stamps, with UP 50 ms after DOWN, so the pair reads as a short tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void basicMenuShowsItsOptionsAndATapRunsTheChosenOptionsCommand() throws Exception {
		AppDat d = app(3, 2, 2);
		// Section 0 is the menu, section 1 an info screen on menu_one and section 2 one on
		// menu_two.
		info(info(menu(d, 0, 100), "menu_one"), "menu_two").install();
		Robolectric.buildActivity(App.class).setup();
		MenuSection menu = (MenuSection) SectionManager.instance.section;
		assertEquals(List.of("One", "Two"), StartUpTest.texts(shown()));
		TextView two = find(shown(), "Two");
		// the option's texts take the menu's default font colour, menu style 0
		assertEquals(RED, two.getCurrentTextColor());
		ViewGroup first = (ViewGroup) find(shown(), "One").getParent();
		// The first option's image is the second child beside its text.
		assertNotNull(((BitmapDrawable) ((ImageView) first.getChildAt(1)).getDrawable()).getBitmap());
		// opc stays -1 until an option is chosen, then holds its index.
		assertEquals(-1, menu.opc);
		tap(two);
		assertEquals(1, menu.opc);
		assertEquals(2, SectionManager.instance.section.id);
		assertEquals(List.of("Two"), StartUpTest.texts(shown()));
	}

	@Test
	public void listMenuHasALineBetweenOptionsAndHorizontalMenuOneScrollingRow() throws Exception {
		AppDat d = app(2, 2, 2);
		// Section 0 is a list menu (subtype 1); section 1 a horizontal menu (subtype 3) whose
		// options are 70 % wide.
		menu(menu(d, 1, 100), 3, 70).install();
		Robolectric.buildActivity(App.class).setup();
		// Three levels above the text is the list: option, line, option.
		ViewGroup list = (ViewGroup) find(shown(), "One").getParent().getParent().getParent();
		assertEquals(3, list.getChildCount());
		View line = list.getChildAt(1);
		assertEquals(0xFF000000, ((ColorDrawable) line.getBackground()).getColor());
		assertEquals(1, line.getMinimumHeight());

		SectionManager.instance.setSection(1);
		shadowOf(Looper.getMainLooper()).idle();
		View one = (View) find(shown(), "One").getParent().getParent();
		View two = (View) find(shown(), "Two").getParent().getParent();
		HorizontalScrollView row = (HorizontalScrollView) one.getParent().getParent();
		assertTrue(two.getParent() == one.getParent());
		assertEquals(one.getTop(), two.getTop());
		assertEquals(one.getRight(), two.getLeft());
		// Each option is 70 % of the row's width, so two of them overflow it and the row must
		// scroll.
		assertEquals(row.getWidth() * 7 / 10, one.getWidth());
		assertTrue(two.getRight() > row.getWidth());
	}

	/** Midday UTC of day `day` of the month `months` from now's, in seconds. */
	static int date(int months, int day) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The day is set before the months are added, so a day past the target month's end would
		// be clamped by Calendar.add; the tests use 5, 10 and 20.
		c.set(Calendar.DAY_OF_MONTH, day);
		c.add(Calendar.MONTH, months);
		// Minutes and seconds keep now's values; the date is what matters.
		c.set(Calendar.HOUR_OF_DAY, 12);
		// Seconds since the epoch, stored as an int.
		return (int) (c.getTimeInMillis() / 1000);
	}

	static String month(int months) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		// The month name follows the default locale, the same one the calendar's heading is
		// compared against.
		SimpleDateFormat f = new SimpleDateFormat("MMMM yyyy");
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	static boolean marked(String day) {
		// A marked day is one whose text view has a plain colour background.
		return find(shown(), day).getBackground() instanceof ColorDrawable;
	}

	@Test
	public void calendarShowsTheNextEntrysMonthChangesMonthAndATapOnAMarkedDayRunsItsEntry() throws Exception {
		AppDat d = app(3, 2, 2);
		// entries: last month's 5th opens section 2, next month's 10th section 1, the 20th ends
		common(d, 6).s(3).i(date(-1, 5)).b(1).str("2").i(date(1, 10)).b(1).str("1").i(date(1, 20)).b(5);
		info(info(d, "menu_one"), "menu_two").install();
		Robolectric.buildActivity(App.class).setup();
		// Launch opens on next month, the month of the first coming entry, rather than today's.
		assertNotNull(find(shown(), month(1)));
		assertTrue(marked("10"));
		assertTrue(marked("20"));
		assertTrue(!marked("11"));
		// a tap on a day without entries does nothing
		tap(find(shown(), "11"));
		assertEquals(0, SectionManager.instance.section.id);

		// The "<" text sits inside the clickable button, so its parent is tapped.
		tap((View) find(shown(), "<").getParent());
		assertNotNull(find(shown(), month(0)));
		tap((View) find(shown(), "<").getParent());
		// Two taps back reach last month, where the 5th is marked.
		assertNull(find(shown(), month(0)));
		assertNotNull(find(shown(), month(-1)));
		assertTrue(marked("5"));
		tap(find(shown(), "5"));
		assertEquals(2, SectionManager.instance.section.id);
	}

	@Test
	public void menuShowsAgainOnBackAndCalendarWithoutComingEntriesShowsTodaysMonth() throws Exception {
		AppDat d = app(3, 1, 1);
		menu(d, 0, 100);
		// Section 1 is a calendar whose only entry is last month's.
		common(d, 6).s(1).i(date(-1, 5)).b(1).str("2");
		info(d, "menu_two").install();
		Robolectric.buildActivity(App.class).setup();
		tap(find(shown(), "One"));
		assertEquals(1, SectionManager.instance.section.id);
		assertNotNull(find(shown(), month(0)));
		// Twelve taps forward cross into next year's same month.
		for (int k = 0; k < 12; k++) tap((View) find(shown(), ">").getParent());
		assertNotNull(find(shown(), month(12)));
		// Back returns to the menu, which keeps opc 0 from the tap on "One".
		SectionManager.instance.back();
		assertEquals(0, ((MenuSection) SectionManager.instance.section).opc);
		assertEquals(List.of("One", "Two"), StartUpTest.texts(shown()));
		tap(find(shown(), "Two"));
		assertEquals(2, SectionManager.instance.section.id);
	}
}
