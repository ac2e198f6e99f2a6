/*
 * Checks data view sections over the dv_cities collection: listing, ordering, filtering, switching
 * views with action 13, selecting items, switches written back to the database, calendars, routes
 * and distances from the device location. Each test builds an AppDat description and may first
 * rewrite the copied database through db. It then launches App with start and reads the result
 * through SectionManager.instance, whose section is the data view. find walks the body
 * depth-first, so tap and find index views in layout order. command idles the main looper, so
 * posted work is done before the checks.
 */
package com.alvetra.android;

import static com.alvetra.android.StartUpTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponatelauncher.App;
import com.alvetra.server.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data view sections on collection dv_cities (test asset dv_cities.db, made with sqlite3):
 * fields name, city, pop (number), day (date, s), loc (location, microdegrees), pic (image res 2),
 * note (text res 1), done (number); items 1 Bravo A 300 2030-03-10 (40,-3); 2 alpha B 100 03-05
 * (41,2); 3 Charlie A 200 03-20 (43,-8); 4 delta C 400 03-05 18:00 (40.5,-3.5); 12:00 UTC unless said.
 */
@RunWith(AppTestRunner.class)
public class DataViewTest {
	/** Resources font, text, image, collection (3), dv_off, dv_on; a data view section, its order. */
	static AppDat app(boolean online, String order, int orderType) throws Exception {
		// The description ends with the section's order field and type. Callers append the view
		// count with b(0, n) and then the views.
		return new AppDat().head(0xFFFFFF, 0x000000).s(6).font("font", 22).text("dv_note", false)
				.image("target_area", false, 100).b(7, online ? 1 : 0).str("dv_cities").text("dv_off", false)
				.text("dv_on", false).styles(0, 1, 0)
				.labels().plain().sections(0, -1, 1).section(11, true, 0).b(0).s(3).str(order).b(orderType);
	}

	/** A view without header and search; its item body with action shows the fields. */
	static AppDat view(AppDat d, int type, String id, int action, String par, String... fields) throws Exception {
		// In these tests type 0 is a menu list, 1 an info view, 2 a calendar and 6 a gallery.
		return items(d.b(type).str(id).b(0, 0), action, par, fields);
	}

	static AppDat items(AppDat d, int action, String par, String... fields) throws Exception {
		// action and par run when an item's body is tapped; e.g. 13 "info" switches to the info
		// view.
		d.body(action, par, fields.length);
		for (String f : fields) field(d, f);
		return d;
	}

	/** An element showing field f: pic an image, others texts. */
	static AppDat field(AppDat d, String f) throws Exception {
		// pic is the one image field, so it alone gets an image element; any other name gets a
		// text element.
		if (f.equals("pic")) return d.b(1).element(-1, null, false, 50).s(-1).str(f);
		return d.b(2).element(-1, null, true, 100).str(null).str(f).b(0, 0, 1, 1);
	}

	/** A condition: field, operator, value, required input. */
	static AppDat cond(AppDat d, String field, int op, String value, String required) throws Exception {
		return d.str(field).b(op).str(value).str(required);
	}

	/** A switch (16): text dv_off or dv_on. */
	static AppDat onOff(AppDat d, String ref, String field, int action, String par) throws Exception {
		return d.b(16).element(action, par, true, 100).b(2).textElement("dv_off", 0, 1).textElement("dv_on", 0, 1)
				.str(ref).str(field).b(0);
	}

	static List<String> shown() {
		return texts(SectionManager.instance.section.body_view);
	}

	static void command(int action, String parameter) {
		SectionManager.instance.doCommand(action, parameter);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A section with one menu view, of the names. */
	static DataViewSection list(boolean online, String order, int orderType) throws Exception {
		return start(view(app(online, order, orderType).b(0, 1), 0, "list", -1, null, "name"));
	}

	static DataViewSection start(AppDat d) throws Exception {
		d.install();
		Robolectric.buildActivity(App.class).setup();
		return (DataViewSection) SectionManager.instance.section;
	}

	/** dv_cities as the app will find it on the device, changed by the statements before the launch. */
	static void db(String... sql) throws Exception {
		// Copies the test asset to the app's database path. It must run before start, since the
		// launch opens this file.
		File f = RuntimeEnvironment.getApplication().getDatabasePath("dv_cities.db");
		f.getParentFile().mkdirs();
		Files.copy(Path.of("src/test/assets/dv_cities.db"), f.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, 0);
		for (String s : sql) db.execSQL(s);
		db.close();
	}

	/** The views shown that take a tap, or with images, the images and text fields. */
	static List<View> find(boolean images) {
		return find(SectionManager.instance.section.body_view, images, new ArrayList<View>());
	}

	/**
	 * Pre-order walk: a view is added before its children, so the indexes follow layout order.
	 */
	static List<View> find(View v, boolean images, List<View> out) {
		if (images ? v instanceof ImageView || v instanceof EditText : v.hasOnClickListeners()) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), images, out);
		return out;
	}

	static void tap(int i) {
		find(false).get(i).performClick();
		idle();
	}

	@Test
	public void menuRowTapSelectsItAndSetsTheInfoView() throws Exception {
		AppDat d = app(false, "name", 1).b(0, 2);
		view(d, 0, "list", 13, "info", "name");
		DataViewSection s = start(view(d, 1, "info", -1, null, "name", "pop", "day", "note", "pic"));
		// Order type 1 on name sorts regardless of case: alpha, Bravo, Charlie, delta.
		assertEquals(List.of("alpha", "Bravo", "Charlie", "delta"), texts(s.body_view));
		// Tapping row 1 (Bravo) runs action 13 "info", which shows Bravo's name, pop, formatted
		// day and note, and its 32 px wide picture.
		tap(1);
		assertEquals(1, s.selected_item);
		assertEquals(List.of("Bravo", "300", "Mar 10, 2030", "Note text"), texts(s.body_view));
		ImageView pic = (ImageView) find(true).get(0);
		assertEquals(32, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void defaultFiltersAndOrderApply() throws Exception {
		AppDat d = app(false, "day", 2).b(2, 2);
		// The first filter keeps city A or C, the second pop over 250 (operator 3). Filters are
		// and-ed, so alpha (city B) and Charlie (pop 200) drop. Bravo (03-10) comes before delta
		// (03-05), since order type 2 on day is descending.
		cond(cond(d, "city", 1, "A", null), "city", 1, "C", null).b(1);
		cond(d, "pop", 3, "250", null).b(1);
		start(view(d, 0, "list", -1, null, "name"));
		assertEquals(List.of("Bravo", "delta"), shown());
	}

	@Test
	public void filterSuffixListsItsRowsAndBackGoesThroughTheViews() throws Exception {
		AppDat d = app(false, "name", 1).b(0, 3);
		view(view(d, 0, "all", 13, "info", "name"), 0, "city", 13, "info", "name");
		start(view(d, 1, "info", -1, null, "name", "city"));
		Activity a = SectionManager.instance.activity;
		// A filter(field,op,values…) suffix on a view command: = A,B lists the three items whose
		// city is A or B.
		command(13, "city filter(city,=,A,B)");
		assertEquals(List.of("alpha", "Bravo", "Charlie"), shown());
		tap(0);
		// Info for alpha shows city B. Back returns to the filtered list, and a second back to the
		// first view's full list.
		assertEquals(List.of("alpha", "B"), shown());
		int k = KeyEvent.KEYCODE_BACK;
		a.onKeyDown(k, null);
		assertEquals(List.of("alpha", "Bravo", "Charlie"), shown());
		a.onKeyDown(k, null);
		assertEquals(List.of("alpha", "Bravo", "Charlie", "delta"), shown());
		tap(3);
		assertEquals(List.of("delta", "C"), shown());
		a.onKeyDown(k, null);
		// a view set without a filter keeps the one it was set from
		command(13, "all filter(city,=,B,C)");
		command(13, "city");
		tap(1);
		a.onKeyDown(k, null);
		tap(1);
		// "all" was filtered to B or C, and "city" given without a filter lists alpha and delta,
		// so row 1 is delta.
		assertEquals(List.of("delta", "C"), shown());
		// Three backs use up the remaining history, after which the activity finishes.
		for (int i = 0; i < 3; i++) a.onKeyDown(k, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchListsNothingUntilFilterBuildsItsConditions() throws Exception {
		// One view, "find", whose body has a text field q and a switch onlyA that runs action 19
		// "go". Two conditions follow, each needing its input.
		AppDat d = app(false, "name", 1).b(0, 1).b(0).str("find").b(0, 1).body(-1, null, 2);
		onOff(d.b(4).element(-1, null, false, 100).str("q"), "onlyA", null, 19, "go").str("s").b(2, 1);
		cond(d, "name", 0, "", "q").b(1);
		start(items(cond(d, "city", 1, "a", "onlyA"), 13, "x", "name"));
		// Before action 19 nothing is listed: only the empty field and the switch, showing Off.
		assertEquals(List.of("", "Off"), shown());
		((EditText) find(true).get(0)).setText("ha");
		command(19, "go");
		// With q = "ha", "name contains ha" keeps alpha and Charlie. The switch is off, so its
		// city condition is left out.
		assertEquals(List.of("ha", "Off", "alpha", "Charlie"), shown());
		// Action 18 sets the switch to 1, so city A now applies and leaves Charlie.
		command(18, "{onlyA} 1");
		assertEquals(List.of("ha", "On", "Charlie"), shown());
	}

	@Test
	public void setItemSelectsARowAndSetParamWritesItAndSetsASwitch() throws Exception {
		db("UPDATE items SET done=1 WHERE capoID IN (1,4)");
		AppDat d = app(false, "name", 1).b(0, 2);
		onOff(field(d.b(0).str("list").b(0, 0).body(13, "info", 2), "name"), "fav", "done", 18, "(done) {self}");
		field(d.b(1).str("info").b(0, 0).body(-1, null, 3), "name"); // and a switch of no action nor children
		d.b(16).element(-1, null, true, 100).b(0).str("fav").str(null).b(0);
		DataViewSection s = start(onOff(d, "fav", "done", 18, "(done) {self}"));
		// Bravo and delta were set to done = 1 before the launch, so their switches show On.
		assertEquals(List.of("alpha", "Off", "Bravo", "On", "Charlie", "Off", "delta", "On"), shown());
		// Action 17 selects an item. These assertions match the item's 1-based place in the name
		// order: 3 is Charlie, 2 is Bravo.
		command(17, "3");
		assertEquals(List.of("Charlie", "Off"), shown());
		// Setting fav on Charlie's info view shows On and writes done = 1 for capoID 3, as read
		// back below.
		command(18, "{fav} 1");
		assertEquals(List.of("Charlie", "On"), shown());
		command(17, "2");
		assertEquals(List.of("Bravo", "On"), shown());
		// Action 14 routes to the selected item, Bravo at (40,-3). No location is known, so there
		// is no saddr.
		command(14, null);
		assertEquals("http://maps.google.com/maps?daddr=40.0,-3.0", shadowOf(SectionManager.instance.activity).getNextStartedActivity().getDataString());
		s.collection.doSQL("SELECT done FROM items WHERE capoID=3");
		s.collection.cursor.moveToFirst();
		assertEquals(1, s.collection.cursor.getInt(0));
	}

	@Test
	public void galleryShowsRowsSideBySideAndCalendarListsATappedDay() throws Exception {
		AppDat d = view(app(false, "name", 1).b(0, 2), 6, "g", 13, "x", "name");
		start(items(d.b(2).str("cal").b(0, 0).str("day"), 13, "x", "name"));
		idle();
		List<View> rows = find(false);
		View a = (View) rows.get(0).getParent(), b = (View) rows.get(1).getParent();
		// Gallery rows share a top, and the second starts at or after the first's right edge.
		assertEquals(a.getTop(), b.getTop());
		assertTrue(b.getLeft() >= a.getRight());
		command(13, "cal");
		rows = find(false);
		List<String> days = new ArrayList<String>();
		for (View v : rows) days.addAll(texts(v));
		// Among the tappable cells only the days with items carry a number: 5, 10 and 20.
		assertEquals(List.of("5", "10", "20"), days);
		assertTrue(shown().contains("March 2030"));
		tap(rows.size() - 3);
		List<String> t = shown();
		// The tapped day's list ends with alpha and delta, the two items dated 03-05.
		assertEquals(List.of("31", "alpha", "delta"), t.subList(t.size() - 3, t.size()));
	}

	/** Local seconds of a day of 2030 (month from 0), plus s. */
	static long t(int month, int day, int s) {
		// Date counts years from 1900, so 130 is 2030. E.g. t(5, 4, 43200) is local noon on June
		// 4, 2030, since 43200 s is 12 h.
		return new Date(130, month, day).getTime() / 1000 + s;
	}

	@Test
	public void datesetCalendarMarksEveryDateAndADaysLastSecondsAndRemoteTextsShow() throws Exception {
		String dates = "";
		// Set 1 gets noon on June 4, 11, 18 and 25.
		for (int k : new int[] {4, 11, 18, 25}) dates += "(1," + t(5, k, 43200) + "),";
		// Adds the fields dates and web. Each item's dates points at the dateset with its capoID,
		// and its web at a local file. Charlie's day and set 2's one date are 86380 s into their
		// day, 20 s before midnight.
		db("INSERT INTO fields VALUES('dates',7),('web',6)", "ALTER TABLE items ADD dates integer", "ALTER TABLE items ADD web text",
				"UPDATE items SET dates=capoID, web='" + new File("src/test/fs/t0/dv_note").toURI() + "'",
				"UPDATE items SET day=" + t(2, 20, 86380) + " WHERE capoID=3", "INSERT INTO datesets VALUES" + dates + "(2," + t(5, 20, 86380) + ")");
		AppDat d = items(app(false, "name", 1).b(0, 2).b(2).str("cal").b(0, 0).str("dates"), 13, "x", "name", "web");
		start(view(d, 0, "list", -1, null, "name"));
		List<String> days = new ArrayList<String>();
		for (View v : find(false)) days.addAll(texts(v));
		// Day 20, from set 2's date 20 s before midnight, is marked on its own local day among set
		// 1's four days.
		assertEquals(List.of("4", "11", "18", "20", "25"), days);
		// Tap 3 is day 20. It lists alpha, whose dates value 2 picks set 2, with the web text read
		// from the file.
		tap(3);
		List<String> l = shown();
		assertEquals(List.of("30", "alpha", "Note text"), l.subList(l.size() - 3, l.size()));
		// Equality on day matches the whole day: the filter gives midnight, and Charlie, 20 s
		// before the next midnight, still matches.
		command(13, "list filter(day,=," + t(2, 20, 0) + ")");
		assertEquals(List.of("Charlie"), shown());
	}

	@Test
	public void orderByDistanceAndACalculationUseTheLocation() throws Exception {
		AppDat d = field(app(false, "loc", 3).b(0, 1).b(0).str("near").b(0, 0).body(-1, null, 2), "name");
		d.b(12).element(-1, null, true, 100).str(null).str("loc").b(0, 0, 1, 1).b(0);
		// Swaps System.err to capture what the launch prints, and restores it in finally even if
		// start throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			start(d);
		} finally {
			System.setErr(err);
		}
		// With no location known, the launch must print no NullPointerException and show empty
		// distances.
		assertFalse(out.toString(), out.toString().contains("NullPointerException"));
		assertEquals(List.of("Bravo", "", "delta", "", "alpha", "", "Charlie", ""), shown());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		start(d);
		// With the fix at (40.4,-3.7), order type 3 on loc puts the nearest first: delta 20.28 km,
		// Bravo 74.33, Charlie 459.78, alpha 486.23.
		assertEquals(List.of("delta", "20.28 km", "Bravo", "74.33 km", "Charlie", "459.78 km", "alpha", "486.23 km"), shown());
	}

	static Location here() {
		Location l = new Location("gps");
		l.setLatitude(40.4);
		l.setLongitude(-3.7);
		return l;
	}

	@Test
	public void routeOpensTheMapsWithTheSelectedItem() throws Exception {
		list(false, "name", 1);
		// 17 "1" selects alpha, whose loc (41,2) becomes the destination.
		command(17, "1");
		command(14, null);
		ShadowActivity a = shadowOf(SectionManager.instance.activity);
		assertEquals("http://maps.google.com/maps?daddr=41.0,2.0", a.getNextStartedActivity().getDataString());
		// Once a location is known it is sent as saddr, and the intent targets the maps app's
		// package.
		SectionManager.instance.gotLocation(here());
		command(14, null);
		Intent i = a.getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?saddr=40.4,-3.7&daddr=41.0,2.0", i.getDataString());
		assertEquals("com.google.android.apps.maps", i.getComponent().getPackageName());
	}

	@Test
	public void onlineCollectionIsDownloadedAndListed() throws Exception {
		MakerServer server = null;
		// Retries the bind every 100 ms and rethrows after a little over 100 tries, about 10 s.
		for (int k = 0; server == null; k++) { // another test may hold port 80 for a moment
			try { server = new MakerServer(80, new File("src/test/assets")); } catch (java.net.BindException e) {
				if (k > 100) throw e;
				Thread.sleep(100);
			}
		}
		try {
			// online true makes the app fetch dv_cities from the local server before listing it.
			list(true, "name", 1);
			assertEquals(List.of("alpha", "Bravo", "Charlie", "delta"), shown());
		} finally {
			server.stop();
		}
	}

	/** The names the collection's query gives. */
	static String names(ResourceCollection c) {
		// Reruns the query so the size and rows reflect the last filter or order.
		c.doSQL();
		String out = "";
		for (int i = 0; i < c.size(); i++) out += " " + c.getText(i, 1);
		return out.trim();
	}

	/** Each case "field operator value|names left", in capoID order; each clears the ones before. */
	@Test
	public void filterRules() throws Exception {
		ResourceCollection c = list(false, null, 0).collection;
		// Operators as the expected names show: 0 keeps names holding HA regardless of case, 1
		// equals regardless of case, 2 less than, 3 greater than, and -1 keeps every item in
		// capoID order.
		for (String k : new String[] {"name 0 HA|alpha Charlie", "city 1 a|Bravo Charlie", "pop 2 250|alpha Charlie",
				"pop 3 250|Bravo delta", "day 4 1899374400|Bravo", "day 1 1898899200|alpha delta", "name 5 b|Bravo",
				"pop -1 0|Bravo alpha Charlie delta"}) {
			// Splits at spaces or the bar, e.g. "pop 3 250|Bravo delta" gives field pop, operator
			// 3, value 250 and the expected names.
			String[] p = k.split("[ |]", 4);
			CollectionFilter f = new CollectionFilter(1);
			f.field[0] = p[0];
			f.operator[0] = Byte.parseByte(p[1]);
			f.value[0] = p[2];
			c.applyFilter(f, true, false);
			assertEquals(p[3], names(c));
		}
		// a filter's conditions are or-ed, filters and-ed; the absolute filter: none
		CollectionFilter f = new CollectionFilter(2);
		f.field = new String[] {"city", "city"};
		f.value = new String[] {"b", "c"};
		f.operator = new byte[] {1, 1};
		c.applyFilter(f, false, false);
		// city b or c, matched regardless of case, gives alpha and delta.
		assertEquals("alpha delta", names(c));
		c.applyFilter("lt");
		assertEquals("delta", names(c));
		c.applyAbsoluteFilter();
		// The absolute filter leaves no rows.
		assertEquals(0, c.size());
	}

	@Test
	public void orderRules() throws Exception {
		ResourceCollection c = list(false, null, 0).collection;
		// A location for the distance orders.
		SectionManager.instance.gotLocation(here());
		// Order types: 1 ascending and 2 descending, names regardless of case; 3 nearest first and
		// 4 farthest first on loc. Under day 1, alpha (03-05 12:00) sorts before delta (03-05
		// 18:00).
		for (String k : new String[] {"name 1 alpha Bravo Charlie delta", "name 2 delta Charlie Bravo alpha",
				"day 1 alpha delta Bravo Charlie", "day 2 Charlie Bravo delta alpha", "loc 3 delta Bravo Charlie alpha",
				"loc 4 alpha Charlie Bravo delta"}) {
			String[] p = k.split(" ", 3);
			c.order(p[0], Integer.parseInt(p[1]));
			assertEquals(p[2], names(c));
		}
	}
}
