package com.alvetra.android;

import static com.alvetra.android.StartUpTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Data view sections on the collection dv_cities (src/test/assets/dv_cities.db, made with
 * sqlite3): fields name, city (strings), pop (number), day (date, seconds), loc (location,
 * microdegrees), pic (image resource 2), note (text resource 1), done (number); items
 * 1 Bravo A 300 2030-03-10 (40,-3); 2 alpha B 100 03-05 (41,2); 3 Charlie A 200 03-20 (43,-8);
 * 4 delta C 400 03-05 18:00 (40.5,-3.5). Dates are at 12:00 UTC unless said.
 */
@RunWith(AppTestRunner.class)
public class DataViewTest {
	/** Resources font, text dv_note, image target_area, collection dv_cities; one data view section, its order. */
	static AppDat app(boolean online, String order, int orderType) throws Exception {
		return new AppDat().head(0xFFFFFF, 0x000000).s(4).font("font", 22).text("dv_note", false)
				.image("target_area", false, 100).b(7, online ? 1 : 0).str("dv_cities").styles(0, 1, 0)
				.labels().plain().sections(0, -1, 1).section(11, true, 0).b(0).s(3).str(order).b(orderType);
	}

	/** A view without header and search: its item body with action, showing the fields (pic an image, others texts). */
	static AppDat view(AppDat d, int type, String id, int action, String par, String... fields) throws Exception {
		d.b(type).str(id).b(0, 0).body(action, par, fields.length);
		for (String f : fields) {
			if (f.equals("pic")) d.b(1).element(-1, null, false, 50).s(-1).str(f);
			else d.b(2).element(-1, null, true, 100).str(null).str(f).b(0, 0, 1, 1);
		}
		return d;
	}

	static DataViewSection start(AppDat d) throws Exception {
		d.install();
		Robolectric.buildActivity(App.class).setup();
		return (DataViewSection) SectionManager.instance.section;
	}

	/** The views under v that are clickable, or with images, images. */
	static List<View> find(View v, boolean images, List<View> out) {
		if (images ? v instanceof ImageView : v.hasOnClickListeners()) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), images, out);
		return out;
	}

	static void tap(DataViewSection s, int i) {
		find(s.body_view, false, new ArrayList<View>()).get(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuRowTapSelectsItAndSetsTheInfoView() throws Exception {
		AppDat d = app(false, "name", 1).b(0, 2);
		view(d, 0, "list", 13, "info", "name");
		DataViewSection s = start(view(d, 1, "info", -1, null, "name", "pop", "day", "note", "pic"));
		assertEquals(List.of("alpha", "Bravo", "Charlie", "delta"), texts(s.body_view));
		tap(s, 1);
		assertEquals("info", s.currentDataView.id);
		assertEquals(1, s.selected_item);
		assertEquals(List.of("Bravo", "300", "Mar 10, 2030", "Note text"), texts(s.body_view));
		ImageView image = (ImageView) find(s.body_view, true, new ArrayList<View>()).get(0);
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}
}
