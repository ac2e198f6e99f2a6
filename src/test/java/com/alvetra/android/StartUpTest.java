package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StartUpTest {

	/** Runs the main looper until the loading section's thread has posted the rest. */
	static void waitForStart() throws InterruptedException {
		for (int k = 0; k < 30 && SectionManager.instance.section.id != SectionManager.instance.startSection; k++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	@Test
	public void loadingSectionThenStartSectionWithItsText() throws Exception {
		new AppDat().head(0xFFFFFF, 0x000000).s(3).font("font", 22).text("loading", false).text("hello", false)
				.styles(0, 1, 0).labels().plain().sections(1, 0, 2)
				.section(3, true, 0).b(0).body(-1, null, 1).textElement("loading", -1, 1)
				.section(3, true, 0).b(0).body(-1, null, 1).textElement("hello", -1, 1)
				.install();
		App app = Robolectric.buildActivity(App.class).setup().get();
		assertEquals(0, SectionManager.instance.section.id);
		assertEquals(List.of("Loading"), texts(SectionManager.instance.section.body_view));
		waitForStart();
		assertEquals(1, SectionManager.instance.section.id);
		List<String> shown = texts(SectionManager.instance.section.body_view);
		assertEquals(List.of("Hello world"), shown);
		TextView tv = (TextView) ((ViewGroup) ((ViewGroup) SectionManager.instance.section.body_view.getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(22f, tv.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}
}
