/*
 * Tests the RSS reader section against a local HttpServer started before each test on a free
 * loopback port and stopped after it. Three paths serve the same channel with two items, none, or
 * three items, and each handler waits on gate before answering, so a test can hold the response
 * back and watch the progress dialog. start writes a one-section app.dat whose feed resource
 * points at a URL and launches App; shown polls the main looper until the progress dialog is gone
 * and, when asked, the feed resource reports loaded, then returns the body's texts.
 */
package com.alvetra.android;

import static com.alvetra.android.StartUpTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceFeed;
import com.alvetra.android.caponatelauncher.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class RSSReaderTest {
	/**
	 * Per item: title, date and the ">>" mark, in feed order.
	 */
	static final List<String> LIST = List.of("One", "Mon, 01 Jan 2024", ">>", "Two", "Tue, 02 Jan 2024", ">>");
	HttpServer server;
	String base;
	/**
	 * A latch already at zero lets handlers answer at once; a test swaps in a count of 1 to hold
	 * the response, and the handler reads the field at request time.
	 */
	CountDownLatch gate = new CountDownLatch(0);
	App app;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		String channel = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Chan</title><link>" + base + "</link>";
		// One's description is entity-escaped HTML and Two's is CDATA; both must reach the page as
		// markup.
		String items = "<item><title>One</title><link>" + base + "/one.html</link><description>&lt;b&gt;First&lt;/b&gt;</description>"
				+ "<pubDate>Mon, 01 Jan 2024</pubDate></item><item><title>Two</title><link>" + base + "/two.pdf</link>"
				+ "<description><![CDATA[<i>Second</i>]]></description><pubDate>Tue, 02 Jan 2024</pubDate></item>";
		// the third item of /three has no date, description or link
		for (String path : new String[] {"/feed", "/empty", "/three"}) {
			// /three adds a title-only item, /feed serves the two items, /empty none.
			String more = path.equals("/three") ? items + "<item><title>Three</title></item>" : path.equals("/feed") ? items : "";
			byte[] body = (channel + more + "</channel></rss>").getBytes("UTF-8");
			server.createContext(path, x -> {
				try {
					// The 5 s timeout makes the handler answer even if the gate is never released;
					// an interrupt just skips the wait.
					gate.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// The exact length is sent before the body is written.
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			});
		}
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * An RSS reader (content mode) as the only section, on feed resource 1; RSS styles: title font 2
	 * (24) in shading 2 (red), content font 0 (16) in colour 1, active 0.
	 */
	void start(String url, int mode) throws Exception {
		// mode 0 is the content mode and 1 the link mode, per the test names.
		new AppDat().head(0xFFFFFF, 0x000000, 0xFF0000).s(3).font("font", 16).b(8, 1).str("feed").str(url).font("title", 24)
				.b(0, 0, 0, 1, 1, 0, 0).b(0, 0, 0).b(6, 2, 2, 0, 1, 0, 1).b(0)
				.labels().plain().sections(0, -1, 1)
				.section(9, true, 0).b(0).s(1).b(0, mode).str(null).str(null).install();
		// Kept to send key events to the activity and read the intents it starts.
		app = Robolectric.buildActivity(App.class).setup().get();
	}

	static boolean progress() {
		Dialog d = ShadowDialog.getLatestDialog();
		// No dialog yet counts as progress, so shown keeps waiting until one appears and is
		// dismissed.
		return d == null || d.isShowing();
	}

	/** Idles until the progress is gone (and, when loaded, the feed is read); gives the texts shown. */
	static List<String> shown(boolean loaded) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// At most 100 rounds of 50 ms, about 5 s, before the assertion below fails.
		for (int k = 0; k < 100 && (progress() || loaded && !((ResourceFeed) SectionManager.instance.resources[1]).isLoaded); k++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress());
		return texts(SectionManager.instance.section.body_view);
	}

	static ViewGroup child(View v, int... path) {
		for (int i : path) v = ((ViewGroup) v).getChildAt(i);
		return (ViewGroup) v;
	}

	/** Taps item i of the list (a body: scroll view, then its clickable layout) and returns the page shown. */
	static WebView tap(int i) {
		// Items sit at even indices with a line after each, so item i is child 2i; its child 0 is
		// the clickable layout.
		child(SectionManager.instance.section.body_view, 0, 0, 2 * i, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The page replaces the list, as the WebView that is the first child of the same
		// container.
		return (WebView) child(SectionManager.instance.section.body_view, 0, 0).getChildAt(0);
	}

	@Test
	public void listShowsItemsWithALineUnderEachWhileProgressComesAndGoes() throws Exception {
		gate = new CountDownLatch(1);
		start(base + "/feed", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// While the gate holds the response, nothing is listed and the progress dialog shows.
		assertEquals(List.of(), texts(SectionManager.instance.section.body_view));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		gate.countDown();
		assertEquals(LIST, shown(true));
		ViewGroup list = child(SectionManager.instance.section.body_view, 0, 0);
		// Two items and two lines; the loop checks the lines at 1 and 3.
		assertEquals(4, list.getChildCount());
		for (int i = 1; i < 4; i += 2) {
			assertFalse(list.getChildAt(i) instanceof ViewGroup);
			assertEquals(1, list.getChildAt(i).getMinimumHeight());
		}
	}

	@Test
	public void itemWithoutDateDescriptionOrLinkAndTheTitleStyle() throws Exception {
		start(base + "/three", 0);
		assertEquals(List.of("One", "Mon, 01 Jan 2024", ">>", "Two", "Tue, 02 Jan 2024", ">>", "Three", "", ">>"), shown(true));
		ViewGroup item = child(SectionManager.instance.section.body_view, 0, 0, 4, 0);
		float density = app.getResources().getDisplayMetrics().scaledDensity;
		// Dividing by scaledDensity turns pixel sizes back to sp: 24 for the title, 16 for the
		// content.
		assertEquals(List.of(24f, 16f), List.of(((TextView) item.getChildAt(0)).getTextSize() / density, ((TextView) item.getChildAt(1)).getTextSize() / density));
		// Child 5 is the line under the third item, red from shading 2.
		assertEquals(0xFFFF0000, ((ColorDrawable) child(SectionManager.instance.section.body_view, 0, 0).getChildAt(5).getBackground()).getColor());
		// With no description, the page data ends right after its header's "?>\n".
		assertTrue(shadowOf(tap(2)).getLastLoadDataWithBaseURL().data.endsWith("?>\n"));
	}

	@Test
	public void tapShowsDescriptionAndBackReturnsToList() throws Exception {
		start(base + "/feed", 0);
		shown(true);
		assertTrue(shadowOf(tap(0)).getLastLoadDataWithBaseURL().data.endsWith("\n<b>First</b>"));
		// Back is handled by the reader: it returns to the list and the activity keeps running.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(app.isFinishing());
		assertEquals(LIST, texts(SectionManager.instance.section.body_view));
	}

	@Test
	public void linkModeOpensPageInReaderAndPdfThroughOpenUrl() throws Exception {
		start(base + "/feed", 1);
		shown(true);
		// In link mode an HTML link loads in the reader's WebView.
		assertEquals(base + "/one.html", shadowOf(tap(0)).getLastLoadedUrl());
		SectionManager.instance.back();
		tap(1);
		// A PDF link is handed to another app through an ACTION_VIEW intent.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(base + "/two.pdf", open.getDataString());
	}

	@Test
	public void updateLoadsFeedAgainWithoutDoubling() throws Exception {
		start(base + "/feed", 0);
		shown(true);
		// Command 11 reloads the feed, and the list must still hold two items, not four.
		SectionManager.instance.doCommand(11, null);
		assertEquals(LIST, shown(true));
	}

	@Test
	public void unreachableOrEmptyFeedEndsProgressWithNoItems() throws Exception {
		// Binding and closing a socket yields a loopback port with nothing listening, so the fetch
		// fails.
		ServerSocket closed = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		start("http://127.0.0.1:" + closed.getLocalPort() + "/feed", 0);
		assertEquals(List.of(), shown(false));
		((ResourceFeed) SectionManager.instance.resources[1]).URL = base + "/empty";
		SectionManager.instance.doCommand(11, null);
		assertEquals(List.of(), shown(false));
	}
}
