/*
 * Drives the app's map sections end to end under Robolectric: each test builds an app.dat with
 * AppDat, installs it and starts the App activity through launch, then inspects the static
 * SectionManager.map and the current section. The builder helpers (head, tail, onlineMap, cityMap,
 * dataView, titleBody) append bytes in the exact order the reader expects, so their calls must be
 * chained in sequence. Drawing is checked by rendering a view onto a Canvas and reading the legacy
 * canvas shadow's recorded calls. Touches are synthesized MotionEvents, and idle advances the
 * paused main looper after each step that posts work.
 */
package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.MenuSection;
import com.alvetra.android.caponatelauncher.App;
import com.alvetra.android.util.Util;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLocationManager;

/** The map sections and views, through the launcher activity. */
@RunWith(AppTestRunner.class)
public class MapTest {

	/** Launches on the app.dat (without an earlier test's map), shows the start section, idles. */
	static void launch(AppDat dat) throws Exception {
		// SectionManager.map is static and so outlives a test; clearing it before setup makes sure
		// the map the test reads afterwards belongs to this launch.
		SectionManager.map = null;
		dat.install();
		Robolectric.buildActivity(App.class).setup();
		idle();
	}

	static void idle() {
		// Advances the paused main-looper clock by 50 ms and runs the tasks due in that window,
		// such as posted layouts, redraws and short delayed messages; anything scheduled later
		// stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void touch(View v, int action, int x, int y) {
		// Both down time and event time are 0; the events are never recycled.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Sends DOWN, two MOVEs and UP, the first MOVE at the midpoint; e.g. drag(map, 100, 100, 40,
	 * -30) goes through (120, 85) to (140, 70). dx / 2 is integer division, so an odd offset
	 * rounds toward zero at the midpoint.
	 */
	static void drag(View v, int x, int y, int dx, int dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/**
	 * DOWN and UP share the same point and time and nothing idles here; callers idle themselves
	 * when the tap posts work.
	 */
	static void tap(View v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Head, resources count, a font; the caller adds the other resources. */
	static AppDat head(int resources) throws Exception {
		return new AppDat().head(0xFFFFFF, 0x000000).s(resources).font("font", 16);
	}

	/** Styles with the map's font and colour (OnlineMapScreen's dialog), no labels, plain. */
	static AppDat tail(AppDat dat, int start, int count) throws Exception {
		// Callers pass the section to show at launch as start and the number of sections they
		// append afterwards as count, e.g. onlineMap passes 4 and then adds four sections.
		return dat.b(0, 0, 0, 1, 1, 0, 0).b(0, 0).b(2, 0, 1).b(0).b(0).labels().plain().sections(start, -1, count);
	}

	/**
	 * Resources: font, collection map_places, image target_area, text map_info. Sections: 0 info,
	 * 1 online map, 2 custom, 3 menu. The map's places: item 0 (no caller), item 1 (caller
	 * section 0), both opening section 2; nodes: 0, 1 (caller menu 3 option 2); one route 0-1.
	 */
	static AppDat onlineMap(int start) throws Exception {
		// Default command list: one array {0, 12, null}; the location test passes an empty array
		// instead to build the map without it.
		return onlineMap(start, new Object[] {0, 12, null});
	}

	static AppDat onlineMap(int start, Object[]... commands) throws Exception {
		// head(4) declares four resources, matching the font plus the collection, image and text
		// added here.
		AppDat dat = tail(head(4).b(7, 0).str("map_places").image("target_area", false, 100).text("map_info", false), start, 4);
		// Section 0, the info section, with an empty body.
		dat.section(3, true, 0).b(0).body(-1, null, 0);
		// Section 1, the online map; its floats 48.858 and 2.346 are the centre the first test
		// reads back, and 15 the zoom level it asserts.
		dat.section(10, true, 0, commands).b(0).b(15, 0).f(48.858f).f(2.346f).b(0).b(1).s(1).s(0).s(2);
		dat.s(0).b(0).b(1).str("2").s(1).b(2).s(0).b(0).b(1).str("2");
		// Node 1 sits at (48.852, 2.344), the centre expected once menu section 3 with option 2
		// opens the map.
		dat.s(2).f(48.857f).f(2.35f).b(0).f(48.852f).f(2.344f).b(2).s(3).b(2);
		dat.b(1).b(1, 1, 2).s(0).b(0, 1).s(-1).s(1).b(0, 2).s(0);
		// Sections 2 (custom) and 3 (menu) close the data.
		return dat.section(50, true, 0).b(0).b(2, 0, 0, 0).b(-1, 0, 0, 0, 0).b(0).b(0);
	}

	/**
	 * The canvas has no bitmap; under legacy graphics its shadow records each draw call, which the
	 * counting helpers read back.
	 */
	static ShadowLegacyCanvas drawn(View v) {
		Canvas c = new Canvas();
		v.draw(c);
		return Shadow.extract(c);
	}

	/** Bitmaps drawn on v (the map's markers), after the canvas's own. */
	static int bitmaps(View v) {
		// The limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces; e.g. two
		// markers give three pieces and a result of 2.
		return drawn(v).getDescription().split("\nBitmap", -1).length - 1;
	}

	static int images(View v) {
		// Counts ImageViews holding a drawable anywhere in v's subtree, depth first; an ImageView
		// without a drawable counts 0.
		int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/** Taps the map 10 pixels above the point (inside its marker). */
	static void tapAt(MapView map, GeoPoint p) {
		// The projection turns the geo point into screen pixels for the map's current centre and
		// zoom, so the tap follows any earlier pan.
		Point px = map.getProjection().toPixels(p, null);
		tap(map, px.x, px.y - 10);
		idle();
	}

	static GeoPoint point(float lat, float lng) {
		// GeoPoint takes integer micro-degrees, so the floats go through Util.getMicroDegrees
		// first.
		return new GeoPoint(Util.getMicroDegrees(lat), Util.getMicroDegrees(lng));
	}

	@Test
	public void onlineMapShowsPlacesAndRoutesAndTheTappedPlacesDialog() throws Exception {
		launch(onlineMap(1));
		MapView map = SectionManager.map;
		assertEquals(Util.getMicroDegrees(48.858f), map.getMapCenter().getLatitudeE6());
		assertEquals(15, map.getZoomLevel());
		assertEquals(Util.getMicroDegrees(2.346f), map.getMapCenter().getLongitudeE6());
		ShadowLegacyCanvas c = drawn(map);
		// The single route 0-1 is the one line drawn; the two marker bitmaps belong to the two
		// places.
		assertEquals(1, c.getLinePaintHistoryCount());
		assertEquals(2, c.getCirclePaintHistoryCount());
		assertEquals(2, bitmaps(map));
		// The dialog is the second child of the map's parent, a sibling laid over the map.
		MapDialogView dialog = (MapDialogView) ((ViewGroup) map.getParent()).getChildAt(1);
		// The tapped place's point; tapAt hits 10 px above it, inside its marker.
		GeoPoint tower = new GeoPoint(48856000, 2352000);
		tapAt(map, tower);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals(List.of("Place info"), StartUpTest.texts(dialog));
		assertEquals(1, images(dialog));
		// A second tap on the same place hides the dialog again.
		tapAt(map, tower);
		assertEquals(View.INVISIBLE, dialog.getVisibility());
		tapAt(map, tower);
		// A tap on empty map at (5, 5) also hides the dialog opened by the tap before it.
		tap(map, 5, 5);
		idle();
		assertEquals(View.INVISIBLE, dialog.getVisibility());
		tapAt(map, tower);
		((ViewGroup) dialog.body.view).getChildAt(0).performClick();
		// Clicking the first child of the dialog's body runs the place's action, which opens
		// section 2.
		assertEquals(2, SectionManager.instance.section.id);
	}

	@Test
	public void onlineMapCentresOnThePlaceOrNodeThatNamesItsCaller() throws Exception {
		launch(onlineMap(0));
		// The map opens from info section 0, which item 1 names as its caller, so it centres on
		// that place.
		SectionManager.instance.doCommand(1, "1");
		idle();
		assertEquals(48860000, SectionManager.map.getMapCenter().getLatitudeE6());
		// Opens menu 3 and sets option 2 by hand, as a tap on it would, so the map then centres on
		// node 1, whose caller is menu 3 option 2.
		SectionManager.instance.doCommand(1, "3");
		((MenuSection) SectionManager.instance.section).opc = 2;
		SectionManager.instance.doCommand(1, "1");
		assertEquals(point(48.852f, 2.344f).toString(), SectionManager.map.getMapCenter().toString());
	}

	/** A place's or node's caller: 0 none, 1 default, else the calling section. */
	static AppDat caller(AppDat dat, int v) throws Exception {
		// Writes a single 0 byte for no caller, otherwise min(v, 2), the short v and a 0 byte;
		// e.g. v = 1 gives b(1).s(1).b(0), and v = 4 gives b(2).s(4).b(0).
		return v == 0 ? dat.b(0) : dat.b(Math.min(v, 2)).s(v).b(0);
	}

	/** An online map on dv_cities: place i shows item i (no action), node i stands on (48, i). */
	static AppDat cityMap(AppDat dat, int[] places, int[] nodes) throws Exception {
		// The centre is written as (0, 0), followed by the place count.
		dat.section(10, true, 0).b(0).b(6, 0).f(0).f(0).b(0).b(1).s(1).s(0).s(places.length);
		for (int i = 0; i < places.length; i++) caller(dat.s(i), places[i]).b(0);
		dat.s(nodes.length);
		// Node i is written at latitude 48 and longitude i, then its caller.
		for (int i = 0; i < nodes.length; i++) caller(dat.f(48).f(i), nodes[i]);
		return dat.b(0);
	}

	/** Opens these sections in turn; the map's centre then. */
	static String open(String... sections) {
		// Runs command 1 for each section, idling once at the end; the result is the centre as
		// "lat,lng" in micro-degrees.
		for (String s : sections) SectionManager.instance.doCommand(1, s);
		idle();
		return SectionManager.map.getMapCenter().toString();
	}

	@Test
	public void onlineMapMarksEveryPlaceAndCentresOnACallerBeforeTheDefault() throws Exception {
		// 0, 3, 4 custom; 1: Alpha, Beta (caller 4), Gamma (default), node 0 (caller 3); 2: node 1 default
		AppDat dat = tail(head(2).b(7, 0).str("dv_cities"), 0, 5).section(50, true, 0).b(0);
		// Map 1 gets places {0, 4, 1} and nodes {3, 0, 0}; map 2 gets places {0, 0} and nodes {0,
		// 1}.
		cityMap(cityMap(dat, new int[] {0, 4, 1}, new int[] {3, 0, 0}), new int[] {0, 0}, new int[] {0, 1});
		// Sections 3 and 4 are custom sections with empty bodies, used only as callers.
		launch(dat.section(50, true, 0).b(0).section(50, true, 0).b(0));
		// From section 0 no caller matches, so the map falls back to the default place, Gamma.
		assertEquals("43000000,-8000000", open("1"));
		// From section 3 the map centres on node 0 at (48, 0).
		assertEquals("48000000,0", open("3", "1"));
		// From section 4 it centres on Beta, the place calling that section.
		assertEquals("41000000,2000000", open("4", "1"));
		assertEquals(3, bitmaps(SectionManager.map));
		// Map 2 from section 0 centres on its default node 1 at (48, 1).
		assertEquals("48000000,1000000", open("0", "2"));
	}

	@Test
	public void dataViewOnlineMapSkipsARowWithoutALocation() throws Exception {
		AppDat dat = tail(head(2).b(7, 0).str("ar_places"), 0, 1).section(11, true, 0).b(0).s(1).str(null).b(0, 0, 1);
		launch(dat.b(3).str("map").b(0, 0).str("place").body(-1, null, 0));
		// Only two markers are drawn; the row lacking a location adds none.
		assertEquals(2, bitmaps(SectionManager.map));
	}

	static Location fix(double lat, double lng) {
		// Feeds the fix straight to SectionManager.gotLocation without going through
		// LocationManager, then idles so the map reacts.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		SectionManager.instance.gotLocation(l);
		idle();
		return l;
	}

	@Test
	public void myLocationFollowsTheFixesWithADotUntilTheMapIsDragged() throws Exception {
		launch(onlineMap(1));
		MapView map = SectionManager.map;
		// Command 12 is the my-location action, as the later test's comment notes.
		SectionManager.instance.doCommand(12, null);
		fix(48.85, 2.35);
		assertEquals("48850000,2350000", map.getMapCenter().toString());
		// The fourth recorded circle is the my-location dot; it must sit at the view's centre
		// within half a pixel.
		CirclePaintHistoryEvent dot = drawn(map).getDrawnCircle(3);
		assertEquals(map.getWidth() / 2, dot.centerX, 0.5);
		assertEquals(map.getHeight() / 2, dot.centerY, 0.5);
		// After the user drags, a new fix must leave the centre where the drag put it.
		drag(map, 100, 100, 50, 50);
		idle();
		String dragged = map.getMapCenter().toString();
		fix(48.86, 2.36);
		assertEquals(dragged, map.getMapCenter().toString());
		SectionManager.instance.doCommand(1, "2");
	}

	@Test
	public void onlineMapWithoutPlacesDrawsAndFollowsMyLocation() throws Exception {
		launch(tail(head(1), 0, 1).section(10, true, 0).b(0).b(6, 0).f(48).f(2).b(0).b(0).s(0).b(0));
		SectionManager.instance.doCommand(12, null);
		fix(48.85, 2.35);
		assertEquals("48850000,2350000", SectionManager.map.getMapCenter().toString());
		// With no places or nodes, the only circles drawn are the two of the my-location dot.
		assertEquals(2, drawn(SectionManager.map).getCirclePaintHistoryCount());
		SectionManager.instance.doCommand(1, "0");
	}

	@Test
	public void myLocationFromAnElementStartsTheLocationAndCentresOnTheFix() throws Exception {
		// Granting the permission lets the section actually start location updates on the shadow
		// LocationManager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		launch(onlineMap(1, new Object[0][]));
		SectionManager.instance.doCommand(12, null); // as a bar or body element with action 12 does
		Thread.sleep(200);
		idle();
		((ShadowLocationManager) Shadow.extract(SectionManager.instance.activity.getSystemService(Context.LOCATION_SERVICE)))
				.simulateLocation(CommandsTest.fix(LocationManager.GPS_PROVIDER, 48.85, 0));
		// The simulated GPS fix reaches the section through the listener it registered, and the
		// map centres on it.
		idle();
		assertEquals("48850000,0", SectionManager.map.getMapCenter().toString());
		SectionManager.instance.doCommand(1, "2");
	}

	/** A data view section on map_places; its views follow, each with its id's decode. */
	static AppDat dataView(int views) throws Exception {
		// The same four resources as onlineMap, with one data view section shown at launch.
		AppDat dat = tail(head(4).b(7, 0).str("map_places").image("target_area", false, 100).text("map_info", false), 0, 1);
		// views is the count of data views the caller appends next.
		return dat.section(11, true, 0).b(0).s(1).str(null).b(0).b(0).b(views);
	}

	/** The item body: the row's title. */
	static AppDat titleBody(AppDat dat) throws Exception {
		return dat.body(-1, null, 1).b(2).element(-1, null, true, 100).str(null).str("title").b(0, 0, 1, 1);
	}

	static MapDialogView mapDialog(View inLayout) {
		// As on the online map, the dialog is child 1 of the view's parent.
		return (MapDialogView) ((ViewGroup) inLayout.getParent()).getChildAt(1);
	}

	@Test
	public void dataViewOnlineAndOSMMapsShowARowsMarkersAndDialog() throws Exception {
		AppDat dat = dataView(2);
		// Two views on the rows' loc column: an online map and an OSM map, each with a title body.
		titleBody(dat.b(3).str("map").b(0, 0).str("loc"));
		launch(titleBody(dat.b(7).str("osm").b(0, 0).str("loc")));
		MapView map = SectionManager.map;
		// Two rows, so two markers.
		assertEquals(2, bitmaps(map));
		tapAt(map, new GeoPoint(48860000, 2340000));
		assertEquals(List.of("Bridge"), StartUpTest.texts(mapDialog(map)));
		((ResourceCollection) SectionManager.instance.resources[1]).doSQLUpdate("DELETE FROM items WHERE capoID=2");
		// Message 4 makes the loader reload the rows; with row capoID=2 deleted, one marker
		// remains.
		SectionManager.instance.loader_handler.sendEmptyMessage(4);
		idle();
		assertEquals(1, bitmaps(map));
		// Command 13 switches to the osm view filtered to the Tower row, and the map centres on
		// that row.
		SectionManager.instance.doCommand(13, "osm filter(title,=,Tower)");
		idle();
		assertEquals("48856000,2352000", map.getMapCenter().toString());
		assertEquals(((DataViewSection) SectionManager.instance.section).currentDataView, SectionManager.instance.osmMapDataView);
		tapAt(map, new GeoPoint(48856000, 2352000));
		assertEquals(List.of("Tower"), StartUpTest.texts(mapDialog(map)));
	}

	@Test
	public void svgMapShowsARowsMarkersWithinItsBoundsAndDialog() throws Exception {
		AppDat dat = dataView(1).b(4).str("svg").b(0, 0).str("map_plan.svg").str("loc");
		// The svg bounds run from (48.87, 2.33) to (48.85, 2.36), so Tower maps to x = (2.352 -
		// 2.33) / 0.03 × 320 ≈ 234 and y = (48.87 - 48.856) / 0.02 × 213 ≈ 149.
		launch(titleBody(dat.f(48.87f).f(2.33f).f(48.85f).f(2.36f)));
		// The svg view is nested three levels inside the section body.
		View svg = ((ViewGroup) ((ViewGroup) SectionManager.instance.section.body_view.getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(213, svg.getHeight());
		assertEquals(2, bitmaps(svg));
		// Tower (48.856, 2.352) stands on (234, 149) of 320 x 213
		tap(svg, 234, 140);
		MapDialogView dialog = mapDialog((View) svg.getParent());
		assertEquals(List.of("Tower"), StartUpTest.texts(dialog));
		tap(svg, 5, 5);
		assertEquals(View.INVISIBLE, dialog.getVisibility());
		// A tap on empty svg also clears the section's selected row to -1.
		assertEquals(-1, ((DataViewSection) SectionManager.instance.section).selected_item);
	}

	@Test
	public void draggingTheMapMovesTheSelectedPlacesDialogWithIt() throws Exception {
		launch(onlineMap(1));
		tapAt(SectionManager.map, new GeoPoint(48856000, 2352000));
		MapDialogView dialog = mapDialog(SectionManager.map);
		// The dialog's anchor in screen pixels before the drag.
		int x = dialog.item_x, y = dialog.item_y;
		drag(SectionManager.map, 100, 100, 40, -30);
		idle();
		// A drag of (40, -30) moves the anchor by the same offset, within 1 px.
		assertEquals(x + 40, dialog.item_x, 1);
		assertEquals(y - 30, dialog.item_y, 1);
	}

	@Test
	public void bitmapMapShowsTilesAtScaleZoomsAndRunsAPlacesCommand() throws Exception {
		// tiles 2 x 2 of 100 px at 300 %; place (180, 190) opens section 1
		AppDat dat = tail(head(2).b(6, 0).str("map_tiles").s(300).s(100), 0, 2);
		// A bitmap map section (type 4) on map_tiles, with one place at (180, 190) whose command
		// is "1".
		dat.section(4, true, 0).b(0).s(1).b(2, 2).s(1).s(180).s(190).b(1).str("1");
		launch(dat.section(50, true, 0).b(0));
		View tiles = SectionManager.instance.section.body_view.getChildAt(0);
		// Content is 2 tiles × 100 px × 300 % = 600 px each way; dragging −300 both ways clamps
		// the scroll to 600 minus the view's size.
		drag(tiles, 300, 300, -300, -300);
		assertEquals(600 - tiles.getWidth(), tiles.getScrollX());
		assertEquals(600 - tiles.getHeight(), tiles.getScrollY());
		// Command 8 is run twice; the tap below subtracts whatever scroll results.
		SectionManager.instance.doCommand(8, null);
		assertEquals(0, tiles.getScrollX());
		SectionManager.instance.doCommand(8, null);
		// the marker (32 x 32) stands on (540, 570) at 300 %
		tap(tiles, 540 - tiles.getScrollX(), 560 - tiles.getScrollY());
		assertEquals(1, SectionManager.instance.section.id);
	}
}
