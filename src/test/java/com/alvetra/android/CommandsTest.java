/*
 * Drives SectionManager through its commands under Robolectric. Each test builds an app
 * description with AppDat, installs it and launches App. It then calls doCommand, back or the
 * options menu and checks the intents started, the section shown, the dialogs and the view
 * geometry. The helpers share the app field, which start replaces with a newly launched activity
 * on every call, so menu, choose and started always act on the latest launch. Work posted to the
 * main looper stays pending until idle runs it, so taps and commands are followed by idle before
 * the checks.
 */
package com.alvetra.android;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Commands (SectionManager.doCommand), the options menu and a section's common parts. */
@RunWith(AppTestRunner.class)
public class CommandsTest {
	/**
	 * The activity of the latest start; each call of start overwrites it.
	 */
	App app;

	/** Shadings white, black; font 0, text 1 cmd_doc, image 2 cmd_head; the labels; no ads. */
	static AppDat dat(String... labels) throws IOException {
		return new AppDat().head(0xFFFFFF, 0).s(3).font("font", 22).text("cmd_doc", false).image("cmd_head", false, 100)
				.styles(0, 1, 0).labels(labels).b(0);
	}

	/** No browser script, pop-ups or bars; n sections from section 0, decoded at once. */
	static AppDat plain(AppDat d, int n) throws IOException {
		return d.b(0, 0, 0).sections(0, -1, n);
	}

	/**
	 * Appends one section of type 50, the type the tests call custom, with the given anchor flag
	 * and its command rows, each built by c.
	 */
	static AppDat custom(AppDat d, boolean anchor, Object[]... commands) throws IOException {
		return d.section(50, anchor, 0, commands).b(0);
	}

	/** An info screen showing text resource name. */
	static AppDat info(AppDat d, String name, Object[]... commands) throws IOException {
		return d.section(3, true, 0, commands).b(0).body(-1, null, 1).textElement(name, -1, 1);
	}

	/**
	 * One command row: label is an index into the labels given to dat, action the command number,
	 * and parameter its text, which may hold {param} placeholders filled from the current
	 * section's params.
	 */
	static Object[] c(int label, int action, String parameter) {
		return new Object[] { label, action, parameter };
	}

	/**
	 * Writes the description where the app reads it, then builds the activity through setup so the
	 * start section is already shown when the manager singleton is returned.
	 */
	SectionManager start(AppDat d) throws IOException {
		d.install();
		app = Robolectric.buildActivity(App.class).setup().get();
		return SectionManager.instance;
	}

	/**
	 * Runs the tasks queued on the main looper; clicks and commands post work that stays pending
	 * until this is called.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new menu is filled on each call, so it reflects the current section's commands and hides
	 * those whose placeholders are unset.
	 */
	RoboMenu menu() {
		RoboMenu m = new RoboMenu(app);
		app.onPrepareOptionsMenu(m);
		return m;
	}

	List<String> titles() {
		RoboMenu m = menu();
		List<String> t = new ArrayList<String>();
		for (int k = 0; k < m.size(); k++) t.add(m.getItem(k).getTitle().toString());
		return t;
	}

	/**
	 * Clicks item k of a freshly prepared menu, then lets the posted action run.
	 */
	void choose(int k) {
		((RoboMenuItem) menu().getItem(k)).click();
		idle();
	}

	/**
	 * Consumes the next started intent and gives "action data", e.g. "android.intent.action.CALL
	 * tel:555"; if nothing was started the null intent makes this throw.
	 */
	String started() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i.getAction() + " " + i.getDataString();
	}

	@Test
	public void optionsMenuListsTheSectionsCommandsAndRunsThem() throws Exception {
		// Section 0 has Open (action 1, "1 tel=555") and Call ("{tel}"). Call is hidden because
		// section 0 has no tel param. Open moves to section 1 with tel=555, whose menu lists Call
		// then Open, and Call dials 555. The label "[1]" is expected to read Call.
		SectionManager sm = start(custom(custom(plain(dat("Open", "[1]"), 2), true, c(0, 1, "1 tel=555"), c(1, 4, "{tel}")),
				true, c(1, 4, "{tel}"), c(0, 1, "0")));
		assertEquals(List.of("Open"), titles());
		choose(0);
		assertEquals(List.of("Call", "Open"), titles());
		choose(0);
		assertEquals("android.intent.action.CALL tel:555", started());
	}

	@Test
	public void openSectionCopiesParamsAndShowsTheTextTheyName() throws Exception {
		SectionManager sm = start(info(custom(custom(plain(dat(), 3), true), true), "{doc}"));
		// Opening section 1 with city=Paris and then section 2 with city={city} fills the
		// placeholder from section 1's params, so section 2 gets Paris. Its info screen shows the
		// text resource that its doc param names.
		sm.doCommand(1, "1 city=Paris");
		sm.doCommand(1, "2 id=12 city={city} doc=cmd_doc");
		assertEquals(List.of("12", "Paris"), List.of(sm.section.getParam("id"), sm.section.getParam("city")));
		assertEquals(List.of("Doc text"), StartUpTest.texts(sm.section.body_view));
	}

	@Test
	public void backReturnsToTheLastAnchorAndEndsTheApp() throws Exception {
		// Sections: 0 anchor, 1 non-anchor, 2 anchor, and 3 anchor with End (action 5) as its only
		// menu command.
		AppDat d = custom(custom(custom(custom(plain(dat("End"), 4), true), false), true), true, c(0, 5, null));
		SectionManager sm = start(d);
		sm.doCommand(1, "1");
		sm.doCommand(1, "2");
		// From section 2, back skips non-anchor 1 and lands on 0.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, sm.section.id);
		// Action 3 on section 0 ends the app.
		sm.doCommand(3, null);
		assertTrue(app.isFinishing());
		// After a fresh launch straight into section 3, the test expects back to end the app, and
		// the End command chosen from the menu to do the same.
		start(d).doCommand(1, "3");
		app.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(app.isFinishing());
		start(d).doCommand(1, "3");
		choose(0);
		assertTrue(app.isFinishing());
	}

	@Test
	public void backSkipsNonAnchorsAndEndsWhenOnlyTheyRemain() throws Exception {
		// Section 0 is a non-anchor, 1 and 3 are anchors. After 0→1→2→3, back goes to 1 and skips
		// 2. The next back ends the app, because only non-anchor 0 is left.
		SectionManager sm = start(custom(custom(custom(custom(plain(dat(), 4), false), true), false), true));
		for (int k = 1; k < 4; k++) sm.doCommand(1, "" + k);
		sm.back();
		assertEquals(1, sm.section.id);
		sm.back();
		assertTrue(app.isFinishing());
	}

	@Test
	public void callSmsUrlAndShareStartTheirApps() throws Exception {
		SectionManager sm = start(custom(plain(dat(), 1), true));
		// Action 4 dials the parameter at once.
		sm.doCommand(4, "555");
		assertEquals("android.intent.action.CALL tel:555", started());
		// Action 10 asks first: nothing starts until the dialog's positive button is clicked. The
		// first word is the number and the rest becomes sms_body.
		sm.doCommand(10, "555 hi there");
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = shadowOf(app).peekNextStartedActivity();
		assertEquals("android.intent.action.VIEW sms:555 hi there", started() + " " + i.getStringExtra("sms_body"));
		sm.doCommand(6, "example.com/a");
		assertEquals("android.intent.action.VIEW http://example.com/a", started());
		// Action 15 starts a chooser whose wrapped intent carries the text.
		sm.doCommand(15, "look");
		i = shadowOf(app).getNextStartedActivity();
		assertEquals("look", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void urlsGoThroughTheBrowserScriptAndNmailtoSendsMail() throws Exception {
		// Turns the browser script on, with its URL and one more string, where plain writes zeros.
		SectionManager sm = start(custom(dat().b(1).str("http://b.example/go.php").str("UA-1").b(0, 0).sections(0, -1, 1), true));
		sm.doCommand(6, "example.com");
		Uri u = shadowOf(app).getNextStartedActivity().getData();
		assertEquals(List.of("b.example", "http://example.com"), List.of(u.getHost(), u.getQueryParameter("url")));
		sm.doCommand(6, "tel:1");
		assertEquals("android.intent.action.VIEW tel:1", started());
		sm.doCommand(6, "nmailto://?to=a@b.c&subject=Hi");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_SEND, List.of("a@b.c")), List.of(i.getAction(), List.of(i.getStringArrayExtra(Intent.EXTRA_EMAIL))));
		sm.doCommand(6, "nmailto:?to=d@e.f&subject=Yo");
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(List.of("d@e.f", "Yo"), List.of(i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0], i.getStringExtra(Intent.EXTRA_SUBJECT)));
	}

	@Test
	public void popUpShowsAtItsAlignmentTogglesAndClosesTheOther() throws Exception {
		SectionManager sm = start(custom(dat().b(0, 2).b(-1, 2, 2, 0, 0).s(50).s(-1).b(0).str("p1")
				.b(-1, 1, 1, 0, 0).s(80).s(-1).b(0).str("p2").b(0).sections(0, -1, 1), true));
		// Pop-ups are looked for among the children of the sections layout's parent, every child
		// after the first.
		ViewGroup root = (ViewGroup) sm.layout_sections.getParent();
		String[] steps = { "p1", "p1", "p1", "p2", "p1", "p2" };
		String shown = "";
		for (String p : steps) {
			sm.doCommand(16, p);
			for (int k = 1; k < root.getChildCount(); k++) {
				int[] r = ((RelativeLayout.LayoutParams) root.getChildAt(k).getLayoutParams()).getRules();
				// R marks a view aligned to its parent's right and bottom, C one centered both
				// ways.
				shown += r[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && r[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 ? "R"
						: r[RelativeLayout.CENTER_HORIZONTAL] != 0 && r[RelativeLayout.CENTER_VERTICAL] != 0 ? "C" : "?";
			}
			shown += ",";
		}
		// p1 shows R, a second p1 hides it and a third shows it again. p2 then replaces it with C,
		// and so on, so at most one pop-up is up at a time.
		assertEquals("R,,R,C,R,C,", shown);
	}

	@Test
	public void setLanguageAndShareFromTheOptionsMenu() throws Exception {
		SectionManager sm = start(info(plain(dat("[1]", "Lang", "Share"), 1), "cmd_doc", c(0, 3, null), c(1, 9, "1"), c(2, 15, "Look at this")));
		choose(2);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals("Look at this", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Item 1 sets language 1, yet the section already shown keeps its texts and menu labels.
		choose(1);
		assertEquals(List.of("Doc text", "Call"), List.of(StartUpTest.texts(sm.section.body_view).get(0), titles().get(0)));
		sm.doCommand(1, "0");
		// Reopening section 0 shows its text and labels in the new language.
		assertEquals(List.of("Texte doc", "Appeler"), List.of(StartUpTest.texts(sm.section.body_view).get(0), titles().get(0)));
	}

	@Test
	public void timerRunsItsCommandOnlyWhileItsSectionIsShown() throws Exception {
		// type, anchor, no commands, timer 200 ms, action 1 "1", background, no styles, header, bars, images
		AppDat d = custom(custom(plain(dat(), 3).b(50, 0, 0, 0, 200, 1).str("1").b(0, 0, 0, 0, 0), true), true);
		SectionManager sm = start(d);
		// Polls up to 40 times at 50 ms, about 2 s, for the 200 ms timer to open section 1.
		for (int k = 0; k < 40 && sm.section.id == 0; k++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(1, sm.section.id);
		// Relaunch and leave section 0 at once. After 400 ms, twice the timer's delay, section 2
		// is still shown, so the timer did not run once its section was gone.
		sm = start(d);
		sm.doCommand(1, "2");
		Thread.sleep(400);
		idle();
		assertEquals(2, sm.section.id);
	}

	@Test
	public void barsAndHeaderFrameTheBody() throws Exception {
		AppDat d = dat().b(0, 0, 3);
		// Three bars, each written with its name: top, b1 and b2.
		for (String n : new String[] { "top", "b1", "b2" }) d.b(-1, 0, 0, 0, 0).s(100).s(-1).b(0).str(n);
		// custom section, header image 2, bars top (top), b1 and b2 (bottom), no images
		SectionManager sm = start(d.sections(0, -1, 1).b(50, 0, 0, -1, 0, 0, 1).s(2).b(3).str("top").b(0).str("b1").b(1)
				.str("b2").b(1).b(0));
		idle();
		View h = sm.section.header_image.view, top = BarManager.getBar("top").view, body = sm.section.body_view;
		View b1 = BarManager.getBar("b1").view, b2 = BarManager.getBar("b2").view;
		int[] e = { 0, h.getTop(), h.getBottom(), top.getTop(), top.getBottom(), body.getTop(), body.getBottom(), b2.getTop(),
				b2.getBottom(), b1.getTop(), b1.getBottom(), sm.layout_sections.getHeight() };
		// Each pair must meet: header top at 0, header bottom on the top bar, top bar on the body,
		// body on b2, b2 on b1, and b1's bottom at the layout's height, so b2 sits above b1.
		for (int k = 0; k < e.length; k += 2) assertEquals(e[k], e[k + 1]);
		// Keeps the pair checks from passing when every view has collapsed to zero height.
		assertTrue(h.getBottom() > 0 && body.getBottom() > body.getTop());
	}

	@Test
	public void myLocationKeepsTheLastFixAndHandsOnNewOnes() throws Exception {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1, 1000));
		lm.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 2, 2000));
		AppDat d = custom(plain(dat("Here"), 1), true, c(0, 12, null));
		// Without the location permission no fix is read.
		assertNull(start(d).lastLocation);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		SectionManager sm = start(d);
		// Of the GPS fix (latitude 1, time 1000) and the network fix (latitude 2, time 2000), the
		// test expects the network one.
		assertEquals(2, sm.lastLocation.getLatitude(), 0);
		// getLocation runs on its own thread and is joined before a new fix is simulated.
		Thread t = new Thread(sm.myLocation::getLocation);
		t.start();
		t.join();
		lm.simulateLocation(fix(GPS_PROVIDER, 40.5, 3000));
		idle();
		// A fix at 40.5 degrees gives latitude 40500000, the degrees times 1,000,000, and it
		// becomes lastLocation.
		assertEquals(List.of(40500000, 3000L), List.of(sm.latitude, sm.lastLocation.getTime()));
	}

	static Location fix(String provider, double latitude, long time) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setTime(time);
		return l;
	}

	@Test
	public void sectionParamsSplitAtTheFirstEqualsAndDoNotCarryOver() throws Exception {
		SectionManager sm = start(custom(custom(plain(dat(), 2), true), true));
		// Each pair splits at its first =, so q=a=b gives "a=b" and e= gives the empty string.
		sm.doCommand(1, "1 q=a=b e=");
		assertEquals(List.of("a=b", ""), List.of(sm.section.getParam("q"), sm.section.getParam("e")));
		sm.doCommand(1, "0 city=Rome");
		// {city} takes Rome from section 0. q, set on the earlier visit to section 1, is gone.
		sm.doCommand(1, "1 city={city}");
		assertEquals("Rome", sm.section.getParam("city"));
		assertNull(sm.section.getParam("q"));
	}

	@Test
	public void commandsMissingTheirTelOrUrlParamAreHidden() throws Exception {
		SectionManager sm = start(custom(custom(plain(dat("a", "b", "c", "d"), 2), true), true, c(0, 4, "{tel}"),
				c(1, 6, "{url}"), c(2, 10, "{tel} {url}"), c(3, 1, "0")));
		// Section 0 has no commands, so preparing its menu returns false.
		assertFalse(app.onPrepareOptionsMenu(new RoboMenu(app)));
		// A command on section 1 shows only when all its placeholders are set: with url alone b
		// and d show, with tel alone a and d, and with both all four.
		sm.doCommand(1, "1 url=x.org");
		assertEquals(List.of("b", "d"), titles());
		sm.doCommand(1, "1 tel=5");
		assertEquals(List.of("a", "d"), titles());
		sm.doCommand(1, "1 tel=5 url=x.org");
		assertEquals(List.of("a", "b", "c", "d"), titles());
		choose(1);
		// Item 1 is b, which opens the url param.
		assertEquals("android.intent.action.VIEW http://x.org", started());
	}
}
