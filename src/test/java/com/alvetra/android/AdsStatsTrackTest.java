/*
 * Robolectric tests of ads, download statistics and usage tracking, each writing its own app.dat
 * through AppDat and starting the launcher activity. The ad tests check the vertical order of
 * body, bar and ad strip and how often an Android ad code is picked by its share. The statistics
 * test runs a local MakerServer on port 80 and counts download reports across starts, and the
 * tracking test reads TrackManager lines from the Robolectric log.
 */
package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.caponate.tools.TrackManager;
import com.alvetra.android.caponatelauncher.App;
import com.alvetra.server.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/** Ads, statistics and tracking. */
@RunWith(AppTestRunner.class)
public class AdsStatsTrackTest {

	/**
	 * Common head: two solid shadings, one font and the ads_bar text resource, styles and no
	 * command labels, ending just before the ads.
	 */
	static AppDat head() throws Exception {
		return new AppDat().head(0xFFFFFF, 0x000000).s(2).font("font", 22).text("ads_bar", false)
				.styles(0, 1, 0).labels();
	}

	static List<String> trackLines() {
		List<String> out = new ArrayList<String>();
		// Only the message is kept, so the assertions compare account and hit text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackManager")) out.add(item.msg);
		return out;
	}

	/** A section with a bottom bar and ads; the ad codes: iOS, then Android "a" and "b". */
	static void installAdApp(int shareA, int shareB) throws Exception {
		// ad codes: count, then provider, platform, share, id
		head().b(1, 3).b(0, 1, 100).str("ios").b(0, 0, shareA).str("a").b(0, 0, shareB).str("b")
				.b(0, 0).b(1).body(-1, null, 1).textElement("ads_bar", -1, 1).str("bottom")
				.sections(0, -1, 1)
				// info screen: no commands, no timer, no styles, no header; bar "bottom" at the
				// bottom, no images, ads on; an empty body
				.b(3, 0, 0).b(-1, 0, 0, 0).b(1).str("bottom").b(1).b(0).b(1).body(-1, null, 0)
				.install();
	}

	@Test
	public void adBarAtTheBottomWithItsOwnPictureBarsAndBodyAbove() throws Exception {
		installAdApp(100, 0);
		Robolectric.buildActivity(App.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AdManager ads = AdManager.getInstance();
		Section s = SectionManager.instance.section;
		// Of the three codes, only the two Android ones are kept.
		assertEquals(2, ads.ads.size());
		assertEquals("a", ads.vADmob.adUnitId);
		// vADmob stays invisible while vADMobincube is visible with a drawable.
		assertEquals(View.INVISIBLE, ads.vADmob.getVisibility());
		assertEquals(View.VISIBLE, ads.vADMobincube.getVisibility());
		assertNotNull(ads.vADMobincube.getDrawable());
		View bar = SectionManager.instance.layout_sections.findViewById(Section.ID_BAR);
		// Checked bottom up: the ad strip ends at the bottom of layout_sections with height h_ad,
		// the bar sits right above it and the body right above the bar.
		assertEquals(SectionManager.instance.layout_sections.getHeight(), ads.adsLayout.getBottom());
		assertEquals(ads.h_ad, ads.adsLayout.getHeight());
		assertEquals(ads.adsLayout.getTop(), bar.getBottom());
		assertEquals(bar.getTop(), s.body_view.getBottom());
	}

	@Test
	public void adCodePickedByShare() throws Exception {
		installAdApp(30, 70);
		Robolectric.buildActivity(App.class).setup();
		int a = 0;
		// The tolerance of 45 absorbs random spread yet still fails if the shares were swapped,
		// which would give roughly 210 picks of "a".
		for (int k = 0; k < 300; k++) {
			AdManager.getInstance().requestAd();
			if (AdManager.getInstance().vADmob.adUnitId.equals("a")) a++;
		}
		// rand 0..30 of 0..99 picks "a": 93 expected
		assertEquals(93, a, 45);
	}

	@Test
	public void downloadPostedAtStartUntilAnswered() throws Exception {
		head().plain().sections(0, -1, 1).section(3, true, 0).b(0).body(-1, null, 0).install();
		// This first start has no server to answer it, so its download stays unreported.
		Robolectric.buildActivity(App.class).setup();
		MakerServer server = null;
		// port 80 may be held for a while by another test run on this machine
		for (int k = 0; server == null; k++) {
			try {
				server = new MakerServer(80, null);
			} catch (BindException e) {
				// After 100 failed tries, about 20 seconds of waiting, the bind error is rethrown.
				if (k == 100) throw e;
				Thread.sleep(200);
			}
		}
		try {
			Robolectric.buildActivity(App.class).setup();
			assertEquals(1, server.statistics.size());
			// The report carries the app id and version that AppDat.head writes.
			assertEquals(true, server.statistics.get(0).contains("<idApp>test</idApp><versionApp>1.0</versionApp>"));
			Robolectric.buildActivity(App.class).setup();
			// Once answered, a further start posts nothing more.
			assertEquals(1, server.statistics.size());
		} finally {
			// Stopping in finally frees port 80 even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void trackingLogsHitsOfItsAccountFromStartToEnd() throws Exception {
		// In place of plain(): no ads, tracking on with a script URL and the account UA-7, then no
		// pop-ups and no bars.
		head().b(0).b(1).str("http://script.example/go").str("UA-7").b(0, 0).sections(0, -1, 2)
				.section(3, true, 0).b(0).body(-1, null, 0).section(3, true, 0).b(0).body(-1, null, 0)
				.install();
		TrackManager.trackSectionView(1);
		// A hit before start is dropped, so the log is still empty.
		assertEquals(List.of(), trackLines());
		Robolectric.buildActivity(App.class).setup();
		SectionManager sm = SectionManager.instance;
		// Going to section 1 logs its section view.
		sm.doCommand(1, "1");
		// a data view is logged before the section is asked for it (this one has none)
		assertThrows(ClassCastException.class, () -> sm.doCommand(13, "list"));
		// Command 5 logs an end event and closes the session, so the section view after it is
		// dropped.
		sm.doCommand(5, null);
		TrackManager.trackSectionView(0);
		assertEquals(List.of("UA-7 section 1", "UA-7 dataview list", "UA-7 event command end end 0"), trackLines());
	}
}
