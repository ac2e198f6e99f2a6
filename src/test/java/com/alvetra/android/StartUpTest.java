/*
 * Robolectric tests that build app data with AppDat, install it, start the App activity and check
 * what the static SectionManager.instance then holds and shows. Each test installs its data before
 * buildActivity. Looper idling, and waitForStart where it is used, let posted work run before the
 * asserts. The helper texts gathers the strings of a view tree for comparing.
 */
package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.InfoScreen;
import com.alvetra.android.caponatelauncher.App;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.fs.FileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StartUpTest {

	/** Runs the main looper until the loading section's thread has posted the rest. */
	static void waitForStart() throws InterruptedException {
		// Gives up after 30 rounds of 100 ms (about three seconds) without failing, so a start
		// that never happens shows up in the caller's asserts. The sleep gives the other thread
		// time, and idle runs what it posted.
		for (int k = 0; k < 30 && SectionManager.instance.section.id != SectionManager.instance.startSection; k++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Walks the tree depth-first in child order, so an assert on the list also fixes the order of
	 * the texts.
	 */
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
		// The first section holds the text "loading" and the second "hello". The asserts below
		// expect the second (id 1) to be the start section and the first to have been shown before
		// it.
		new AppDat().head(0xFFFFFF, 0x000000).s(3).font("font", 22).text("loading", false).text("hello", false)
				.styles(0, 1, 0).labels().plain().sections(1, 0, 2)
				.section(3, true, 0).b(0).body(-1, null, 1).textElement("loading", -1, 1)
				.section(3, true, 0).b(0).body(-1, null, 1).textElement("hello", -1, 1)
				.install();
		App app = Robolectric.buildActivity(App.class).setup().get();
		waitForStart();
		SectionManager manager = SectionManager.instance;
		assertEquals(1, manager.section.id);
		// the loading section was shown before it, with its text
		assertSame(manager.sections[0], manager.traceSections.elementAt(1));
		assertEquals(List.of("Loading"), texts(((InfoScreen) manager.sections[0]).body.elements.get(0).view));
		// The text "hello" is shown as "Hello world", the content of the text file with that name,
		// which the third test reads directly.
		assertEquals(List.of("Hello world"), texts(manager.section.body_view));
		TextView tv = (TextView) ((ViewGroup) ((ViewGroup) SectionManager.instance.section.body_view.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// Dividing the pixel size by scaledDensity gives back the size in sp. With a scaledDensity
		// of 1.5, for example, the view holds 33 px, and 33 / 1.5 gives the 22 passed to font.
		assertEquals(22f, tv.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
	}

	@Test
	public void sectionImagesShowTheirAssetsFittedOrNot() throws Exception {
		AppDat dat = new AppDat().head(0xFFFFFF).s(3).font("font", 12).image("target_area", false, 100).image("admobincube", true, 50)
				.styles(0, 0, 0).labels().plain().sections(0, -1, 1).section(50, true, 0).b(3);
		dat.element(-1, null, false, 100).s(1).str(null).element(-1, null, false, -1).s(2).str(null);
		// an image without a resource (id outside 0..8191) is hidden and the section shows
		dat.element(-1, null, false, 100).s(-1).str(null).install();
		App app = Robolectric.buildActivity(App.class).setup().get();
		// Only one idle and no sleep, unlike waitForStart.
		shadowOf(Looper.getMainLooper()).idle();
		ElementImage plain = SectionManager.instance.section.imageElements[0], fitted = SectionManager.instance.section.imageElements[1];
		int width = SectionManager.instance.getDisplayWidth();
		assertEquals(32, plain.resource.image.getWidth());
		assertEquals(width / 2, fitted.resource.image.getWidth());
		// Integer arithmetic from left to right: on a 480 px wide display, the width is 240 and
		// the height is 240 * 50 / 320 = 37.
		assertEquals(width / 2 * 50 / 320, fitted.resource.image.getHeight());
		// The view shows the very Bitmap object held by the resource.
		assertSame(fitted.resource.image, ((BitmapDrawable) ((ImageView) fitted.view).getDrawable()).getBitmap());
		// The unfitted image's view is a direct child of the body view.
		assertSame(SectionManager.instance.section.body_view, plain.view.getParent());
		assertEquals(View.GONE, SectionManager.instance.section.imageElements[2].view.getVisibility());
	}

	@Test
	public void fileSystemReadsANamedFileAndANumberedLineWithinTheIndex() throws Exception {
		new AppDat().head(0xFFFFFF).s(1).font("font", 12).styles(0, 0, 0).labels("[0]").plain()
				.sections(0, -1, 1).section(50, true, 0).b(0).install();
		// setup() alone is enough, because the asserts read the text file system and the labels
		// without running the looper.
		Robolectric.buildActivity(App.class).setup();
		FileSystem texts = SectionManager.textFilesFS;
		assertEquals("Hello world", new String(texts.getFileStream("hello").readAllBytes(), "UTF-8"));
		// The label given as "[0]" comes back as "Options" both from getLabel and from cmd.labels,
		// so the two agree.
		assertEquals("Options", SectionManager.instance.getLabel(0));
		assertEquals("Options", SectionManager.instance.cmd.labels[0]);
		// An index equal to the file count lies past the last file and gives null, as an unknown
		// name does.
		assertNull(texts.getFileStream(texts.getNumFiles()));
		assertNull(texts.getFileStream("no such text"));
	}
}
