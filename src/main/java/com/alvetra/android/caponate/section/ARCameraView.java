package com.alvetra.android.caponate.section;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;

/**
 * The camera preview with a label over it for each point that lies inside the camera's view angle
 * around the compass heading, seen from SectionManager.lastLocation. A tap on label i sends what=1,
 * arg1=i to the handler. Serves ARCameraSection and DataViewAR; release() must be called when the
 * view is left.
 */
public class ARCameraView extends RelativeLayout implements SurfaceHolder.Callback, SensorEventListener {

	// Used when the camera does not report its view angle, or cannot be opened.
	static final float DEFAULT_VIEW_ANGLE = 60;

	public Camera camera;
	SurfaceView preview;
	SensorManager sensorManager;
	Handler handler;
	int width;
	float view_angle = DEFAULT_VIEW_ANGLE;
	float[] gravity, geomagnetic;
	float heading;
	boolean heading_ok = false;

	Location[] points;
	TextView[] labels;

	public ARCameraView(Context context, int width, Handler handler) {
		super(context);
		this.width = width;
		this.handler = handler;

		preview = new SurfaceView(context);
		preview.getHolder().addCallback(this);
		addView(preview, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Without the camera (refused or busy) the labels still show, over no preview.
		try {
			camera = Camera.open();
			// The screen's width runs along the camera picture's height in portrait (the camera
			// picture is landscape, so the preview is turned a quarter).
			camera.setDisplayOrientation(90);
			view_angle = camera.getParameters().getVerticalViewAngle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * One label per point, in the given order; positions are in degrees.
	 */
	public void setPoints(float[] latitudes, float[] longitudes, String[] texts) {
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) removeView(labels[i]);
		}
		points = new Location[texts.length];
		labels = new TextView[texts.length];
		for (int i = 0; i < texts.length; i++) {
			points[i] = new Location("");
			points[i].setLatitude(latitudes[i]);
			points[i].setLongitude(longitudes[i]);

			labels[i] = new TextView(getContext());
			labels[i].setText(texts[i]);
			labels[i].setTextColor(Color.WHITE);
			labels[i].setBackgroundColor(0x99000000);
			labels[i].setPadding(6, 4, 6, 4);
			final int index = i;
			labels[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.sendMessage(handler.obtainMessage(1, index, 0));
				}
			});
			addView(labels[i]);
		}
		place();
	}

	/**
	 * Shows the labels of the points whose bearing is within half the view angle of the heading,
	 * centred at x = width/2 + (bearing - heading) * width / view_angle; hides the others, and all
	 * of them while the location or the heading is unknown.
	 */
	public void place() {
		if (labels == null) return;
		Location here = SectionManager.instance.lastLocation;
		for (int i = 0; i < labels.length; i++) {
			float diff = 0;
			if (here != null) {
				// -180 to 180 degrees from the heading, clockwise positive
				diff = ((here.bearingTo(points[i]) - heading) % 360 + 540) % 360 - 180;
			}
			if (here == null || !heading_ok || Math.abs(diff) > view_angle / 2) {
				labels[i].setVisibility(View.GONE);
				continue;
			}
			labels[i].measure(0, 0);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = (int) (width / 2 + diff * width / view_angle) - labels[i].getMeasuredWidth() / 2;
			labels[i].setLayoutParams(lp);
			labels[i].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the preview, releases the camera and stops the sensors.
	 */
	public void release() {
		sensorManager.unregisterListener(this);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) camera.stopPreview();
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone();
		else geomagnetic = event.values.clone();
		if (gravity == null || geomagnetic == null) return;

		float[] r = new float[9], remapped = new float[9], orientation = new float[3];
		if (!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) return;
		// The heading is the direction the camera looks along (the device's -Z axis), upright.
		SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
		SensorManager.getOrientation(remapped, orientation);
		heading = (float) Math.toDegrees(orientation[0]);
		heading_ok = true;
		place();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
