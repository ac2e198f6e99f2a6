package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The map sections and views, through the launcher activity. */
@RunWith(AppTestRunner.class)
public class MapTest {

	/** Launches on the app.dat, shows the start section and idles the main looper. */
	static void launch(AppDat dat) throws Exception {
		dat.install();
		Robolectric.buildActivity(App.class).setup();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void drag(View v, int x, int y, int dx, int dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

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
		return dat.b(0, 0, 0, 1, 1, 0, 0).b(0, 0).b(2, 0, 1).b(0).b(0).labels().plain().sections(start, -1, count);
	}

	@Test
	public void bitmapMapShowsTilesAtScaleZoomsAndRunsAPlacesCommand() throws Exception {
		// tiles 2 x 2 of 100 px at 300 %; place (180, 190) opens section 1
		AppDat dat = tail(head(2).b(6, 0).str("map_tiles").s(300).s(100), 0, 2);
		dat.section(4, true, 0).b(0).s(1).b(2, 2).s(1).s(180).s(190).b(1).str("1");
		launch(dat.section(50, true, 0).b(0));
		View tiles = SectionManager.instance.section.body_view.getChildAt(0);
		drag(tiles, 300, 300, -300, -300);
		assertEquals(600 - tiles.getWidth(), tiles.getScrollX());
		assertEquals(600 - tiles.getHeight(), tiles.getScrollY());
		SectionManager.instance.doCommand(8, null);
		assertEquals(0, tiles.getScrollX());
		SectionManager.instance.doCommand(8, null);
		// the marker (20 x 30) stands on (540, 570) at 300 %
		tap(tiles, 540 - tiles.getScrollX(), 560 - tiles.getScrollY());
		assertEquals(1, SectionManager.instance.section.id);
	}
}
