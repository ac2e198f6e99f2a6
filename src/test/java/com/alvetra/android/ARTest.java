/*
 * Robolectric tests of the augmented-reality camera section and data view, run through the
 * launcher activity. Each test writes an app.dat with AppDat, starts App, gives a location at (0,
 * 0) and finds the ARCameraView inside the shown section's body. A heading is simulated by feeding
 * accelerometer and magnetometer events to the shadow sensor service, and label positions are
 * checked against that heading with a 60-degree view angle.
 */
package com.alvetra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.ARCameraView;
import com.alvetra.android.caponatelauncher.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** Augmented reality: ARCameraSection and DataViewAR through the launcher. */
@RunWith(AppTestRunner.class)
public class ARTest {
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	ShadowSensorManager sensors;
	ARCameraView view;

	@Before
	public void setUp() {
		// The sensors must be in the shadow service before the app starts, so the section can find
		// them and register its listeners.
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
	}

	/** Points east (tap: section 1), north and south of (0, 0); section 1 is an empty section. */
	void launchSection() throws Exception {
		// Each place is two floats (latitude, then longitude, so East lies at longitude 0.01), a
		// name and a command byte; only East's command is followed by a parameter.
		AppDat d = new AppDat().head(0xFFFFFF, 0).s(1).font("font", 22).styles(0, 1, 0).labels().plain()
				.sections(0, -1, 2).section(13, true, 0).b(0).s(3);
		d.f(0).f(0.01f).str("East").b(1).str("1");
		d.f(0.01f).f(0).str("North").b(3);
		d.f(-0.01f).f(0).str("South").b(3);
		launch(d);
	}

	/** Adds an empty section 1, starts at (0, 0) and finds the camera view. */
	void launch(AppDat d) throws Exception {
		d.section(50, true, 0).b(0).install();
		Robolectric.buildActivity(App.class).setup();
		// A Location built from just a provider has latitude and longitude 0, which puts the
		// device at (0, 0).
		SectionManager.instance.gotLocation(new Location("gps"));
		view = find(SectionManager.instance.section.body_view);
	}

	static ARCameraView find(View v) {
		if (v instanceof ARCameraView) return (ARCameraView) v;
		// Only ViewGroups are searched further; the search is depth-first and the first
		// ARCameraView found wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ARCameraView f = find(((ViewGroup) v).getChildAt(i));
			if (f != null) return f;
		}
		return null;
	}

	/** A device held upright, its camera looking at the compass heading h (degrees). */
	void turn(double h) {
		double r = Math.toRadians(h);
		// Gravity along the device's y axis means it is held upright.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 9.81f, 0 }).build());
		// The field's x and z parts follow the sine and cosine of the heading: for h = 0 the
		// horizontal field lies along -z, the camera's direction, and for h = 90 along -x, to the
		// device's left.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
				.setValues(new float[] { (float) (-40 * Math.sin(r)), -20, (float) (-40 * Math.cos(r)) }).build());
	}

	TextView label(String text) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View v = view.getChildAt(i);
			// Labels are matched by their exact text.
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		}
		return null;
	}

	/** Asserts the label is shown centred where a bearing diff degrees right of the heading falls (view angle 60). */
	void assertShownAt(String text, double diff) {
		TextView l = label(text);
		int w = SectionManager.instance.getDisplayWidth();
		assertEquals(text, View.VISIBLE, l.getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) l.getLayoutParams();
		// Expected centre: half the width plus w/60 pixels a degree; with w = 480 and diff = -20
		// that is 240 - 160 = 80, within 2 pixels.
		assertEquals(text, w / 2 + diff * w / 60, lp.leftMargin + l.getMeasuredWidth() / 2, 2);
	}

	@Test
	public void sectionShowsPreviewAndTheLabelsInViewAngleAndTurningMovesThem() throws Exception {
		launchSection();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
		// The shadow surface is not created by itself, so each callback is told surfaceCreated to
		// start the preview.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		assertTrue(shadowOf(view.camera).isPreviewing());
		assertSame(holder, shadowOf(view.camera).getPreviewDisplay());
		assertEquals(View.GONE, label("North").getVisibility());
		turn(20);
		// At heading 20, North (bearing 0) is 20 degrees left, while East (bearing 90) is 70
		// right, beyond the 30-degree half angle.
		assertShownAt("North", -20);
		assertEquals(View.GONE, label("East").getVisibility());
		turn(70);
		// At heading 70, East is 20 right; North at -70 and South at 110 degrees fall outside.
		assertShownAt("East", 20);
		assertEquals(View.GONE, label("North").getVisibility());
		assertEquals(View.GONE, label("South").getVisibility());
	}

	@Test
	public void bearingsWrapAroundNorthAndNoLocationHidesAll() throws Exception {
		launchSection();
		turn(340);
		// Bearing 0 at heading 340 wraps to 0 - 340 + 360 = 20 degrees right.
		assertShownAt("North", 20);
		SectionManager.instance.lastLocation = null;
		turn(340);
		assertEquals(View.GONE, label("North").getVisibility());
	}

	@Test
	public void tapOnLabelRunsItsCommand() throws Exception {
		launchSection();
		turn(90);
		label("East").performClick();
		// Idling the main looper lets queued work from the tap finish before the section is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SectionManager.instance.section.id);
	}

	@Test
	public void leavingReleasesCameraAndSensors() throws Exception {
		launchSection();
		assertFalse(sensors.getListeners().isEmpty());
		ARCameraView shown = view;
		android.hardware.Camera camera = view.camera;
		// Leaving for section 1 must release the camera, clear the view's reference to it and
		// unregister every sensor listener.
		SectionManager.instance.setSection(1);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(shown.camera);
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void dataViewShowsLocatedRowsAndTapSelectsRowAndRunsBodysCommand() throws Exception {
		// ar_places.db: name, place; rows Unplaced (no place), East (0, 0.01), North (0.01, 0)
		launch(new AppDat().head(0xFFFFFF, 0).s(2).font("font", 22).b(7, 0).str("ar_places").styles(0, 1, 0)
				.labels().plain().sections(0, -1, 2).section(11, true, 0).b(0)
				.s(1).str(null).b(0, 0, 1, 5).str("ar").b(0, 0).str("place").str("name").body(1, "1", 0));
		turn(90);
		// At heading 90 East lies straight ahead, so it is centred on the screen.
		assertShownAt("East", 0);
		assertEquals(View.GONE, label("North").getVisibility());
		// A row with no place gets no label at all.
		assertNull(label("Unplaced"));
		label("East").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, SectionManager.instance.section.id);
		// The tapped East row becomes the data view's selected item before the body's command
		// changes section.
		assertEquals(1, ((DataViewSection) SectionManager.instance.sections[0]).selected_item);
	}
}
