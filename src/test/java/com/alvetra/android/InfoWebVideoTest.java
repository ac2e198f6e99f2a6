/*
 * Launches App from small descriptions and checks the info screen's body, form posting through
 * command 7, SMS placeholders filled from text fields, the web section's progress dialog and
 * history, and the video section. start installs the description and returns
 * SectionManager.instance. views collects typed views from a body, and idle runs the main looper's
 * queued work so that dialogs and results appear.
 */
package com.alvetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponatelauncher.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Info screen (type 3), web section (12) and video section (14). */
@RunWith(AppTestRunner.class)
public class InfoWebVideoTest {

	/** Resources: font 0, text 1 (info_title), image 2 (info_logo); the sections follow. */
	static AppDat app(int start, int count) throws IOException {
		// start is the section shown at launch, count the number of sections that callers append.
		return new AppDat().head(0xFFFFFF, 0x000000).s(3).font("font", 22).text("info_title", false)
				.image("info_logo", false, 100).styles(0, 1, 0).labels().plain().sections(start, -1, count);
	}

	/** An info screen (anchor) whose body is one text field "name". */
	static AppDat form(AppDat d) throws IOException {
		// The section ends after its body, so callers may append further sections.
		return d.section(3, true, 0).b(0).body(-1, null, 1).b(4).element(-1, null, false, 100).str("name");
	}

	static SectionManager start(AppDat d) throws IOException {
		d.install();
		Robolectric.buildActivity(App.class).setup();
		return SectionManager.instance;
	}

	/**
	 * Depth-first, a parent before its children.
	 */
	static <T extends View> List<T> views(View v, Class<T> c) {
		List<T> out = new ArrayList<T>();
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), c));
		}
		return out;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void infoScreenShowsItsBody() throws Exception {
		AppDat d = app(0, 1).section(3, true, 0).b(0).body(-1, null, 7).textElement("info_title", -1, 1)
				.imageElement(2, 50).b(4).element(-1, null, false, 100).str("name")
				// a row of one cell, a table of one such row, a switch showing child 0, a calculation
				.b(11).element(-1, null, true, 100).b(1).body(-1, null, 1).textElement("info_title", -1, 1)
				.b(10).body(-1, null, 1).b(11).element(-1, null, true, 100).b(1).body(-1, null, 1).textElement("info_title", -1, 1)
				.b(16).body(1, "0", 1).textElement("info_title", -1, 1).str("on").str(null).b(0)
				.b(12).element(-1, null, true, 100).str(null).str(null).b(0, -1, 1, 1).b(0);
		View body = start(d).section.body_view;
		// One text per element in order: the title, the empty text field, then the title from the
		// one-cell row, from the table and from switch child 0, and the calculation's empty text;
		// the image adds none.
		assertEquals(List.of("Contact us", "", "Contact us", "Contact us", "Contact us", ""), StartUpTest.texts(body));
		assertEquals(1, views(body, EditText.class).size());
		assertNotNull(views(body, ImageView.class).get(0).getDrawable());
	}

	/** Runs command 7 and waits for its answer; gives the dialog's message once the progress is gone. */
	static String submit(SectionManager sm, String url) throws Exception {
		// Records the latest dialog so that a new one can be told apart.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(), d = before;
		sm.doCommand(7, url);
		// Waits up to 100 × 50 ms, 5 s, until the latest dialog is neither the old one nor a
		// progress dialog.
		for (int k = 0; k < 100 && (d == before || d instanceof ProgressDialog); k++) {
			Thread.sleep(50);
			idle();
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The progress dialog shown during the post must be second to last and already dismissed.
		assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
		assertFalse(shown.get(shown.size() - 2).isShowing());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void submitPostsTheFormAndShowsTheAnswerOrTheError() throws Exception {
		SectionManager sm = start(form(app(0, 1)));
		String[] got = new String[2];
		// Port 0 takes a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/form", x -> {
			got[0] = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type");
			got[1] = new String(x.getRequestBody().readAllBytes(), "UTF-8");
			// The content length 6 matches "Thanks".
			x.sendResponseHeaders(200, 6);
			x.getResponseBody().write("Thanks".getBytes());
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
		// A newline and non-ASCII characters exercise the encoding.
		views(sm.section.body_view, EditText.class).get(0).setText("Ann\né€");
		try {
			assertEquals("Thanks", submit(sm, url));
		} finally {
			server.stop(0);
		}
		assertEquals("POST application/x-www-form-urlencoded", got[0]);
		// Every byte is percent-encoded in lowercase hex from UTF-8, é being c3 a9 and € e2 82 ac,
		// and each pair ends with &.
		assertEquals("name=%41%6e%6e%0a%c3%a9%e2%82%ac&", got[1]);
		// With the server stopped, the dialog shows the connection error.
		assertTrue(submit(sm, url).startsWith("java.net.ConnectException"));
	}

	@Test
	public void smsOnAnInfoScreenFillsItsTextFields() throws Exception {
		SectionManager sm = start(form(app(0, 1)));
		views(sm.section.body_view, EditText.class).get(0).setText("Ann");
		// {name} is replaced by the value of the text field named name.
		sm.doCommand(10, "555 Hello {name}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent sms = shadowOf(sm.activity).getNextStartedActivity();
		assertEquals("sms:555", sms.getDataString());
		assertEquals("Hello Ann", sms.getStringExtra("sms_body"));
		// a text that holds its own placeholder is put in once
		views(sm.section.body_view, EditText.class).get(0).setText("{name}");
		sm.doCommand(10, "555 Hi {name}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Hi {name}", shadowOf(sm.activity).getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void webSectionShowsItsPageAndGoesBackInItsHistoryFirst() throws Exception {
		// Two sections, the form and a non-anchor web section with its URL; the launch starts at
		// section 1.
		SectionManager sm = start(form(app(1, 2).section(12, false, 0).b(0).str("http://127.0.0.1/page")));
		sm.doCommand(1, "0");
		WebView web = views(sm.section.body_view, WebView.class).get(0);
		ShadowWebView sw = shadowOf(web);
		assertEquals("http://127.0.0.1/page", sw.getLastLoadedUrl());
		// The WebViewClient is driven by hand: page start shows a progress dialog and page finish
		// hides it.
		sw.getWebViewClient().onPageStarted(web, "http://127.0.0.1/page", null);
		idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		sw.getWebViewClient().onPageFinished(web, "http://127.0.0.1/page");
		idle();
		assertFalse(progress.isShowing());
		// With two history entries, the first back calls goBack and section 0 stays shown; the
		// next back switches to section 1.
		sw.pushEntryToHistory("a");
		sw.pushEntryToHistory("b");
		sm.back();
		assertEquals(0, sm.section.id);
		assertEquals(1, sw.getGoBackInvocations());
		sm.back();
		idle();
		assertEquals(1, sm.section.id);
		// a download that no installed app opens leaves the section shown
		shadowOf(sm.activity.getApplication()).checkActivities(true);
		sw.getDownloadListener().onDownloadStart("nohandler://x/f.bin", "", "", "application/x-bin", 1);
		assertEquals(1, sm.section.id);
	}

	@Test
	public void videoSectionPlaysItsUrlWithControlsUntilLeft() throws Exception {
		// Playback starts at once with a media controller attached, and command 1 "1" must stop
		// it.
		SectionManager sm = start(form(app(0, 2).section(14, true, 0).b(0).str("http://127.0.0.1/clip.mp4")));
		VideoView video = views(sm.section.body_view, VideoView.class).get(0);
		ShadowVideoView sv = shadowOf(video);
		assertEquals("http://127.0.0.1/clip.mp4", sv.getVideoURIString());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
		sm.doCommand(1, "1");
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
	}
}
