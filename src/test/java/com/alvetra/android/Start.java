package com.alvetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponatelauncher.App;
import com.alvetra.server.MakerServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; the README runs it): starts the maker's servers stand-in on port
 * 80, serving the collections of the assets folder named by the property assets, then the launcher
 * activity as Android does, lets the loading section and the main looper run for a few seconds,
 * prints the section shown and writes a picture of the screen to the file named by the property
 * screen; at the end it stops the server and prints how many statistics posts it received.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) throws Exception {
		// the maker's statistics and collections servers (stubs/), where the hosts file points them
		MakerServer server = new MakerServer(80, new File(System.getProperty("assets")));
		Result result = JUnitCore.runClasses(Start.class);
		server.stop();
		System.out.println("Statistics posts received: " + server.statistics.size());
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		App app = Robolectric.buildActivity(App.class).setup().get();
		for (int k = 0; k < 30; k++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (SectionManager.instance == null || SectionManager.instance.section == null) {
			System.out.println("No section shown");
		} else {
			System.out.println("Section shown: " + SectionManager.instance.section.id + " (type " + SectionManager.instance.section.sectionType + ")");
		}
		View screen = app.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + System.getProperty("screen"));
	}
}
