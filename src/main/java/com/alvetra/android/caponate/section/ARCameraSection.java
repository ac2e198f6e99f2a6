/*
 * Decodes a list of geographic points with labels and commands, then shows them as tappable labels
 * over the camera preview through ARCameraView. loadView starts GPS before building the view, and
 * gotLocation re-places the labels on each new location fix. unloadView releases the camera before
 * the base class tears down the view.
 */
package com.alvetra.android.caponate.section;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * Augmented reality (type 13): labelled points over the camera preview.
 */
public class ARCameraSection extends Section {

	float[] latitudes, longitudes;
	String[] labels;
	Action[] actions;
	ARCameraView cameraView;

	public ARCameraSection() {
		sectionType = TYPE_AR_CAMERA;
	}

	/**
	 * Point count short; each point: latitude float, longitude float, label string, action byte,
	 * parameter string when Command.has_parameter[action].
	 */
	@Override
	public void decode(DataInputStream dis) {
		try {
			// The count is a signed short, so at most 32767 points, and all four arrays share the
			// index i.
			int n = dis.readShort();
			latitudes = new float[n];
			longitudes = new float[n];
			labels = new String[n];
			actions = new Action[n];
			for (int i = 0; i < n; i++) {
				latitudes[i] = dis.readFloat();
				longitudes[i] = dis.readFloat();
				labels[i] = Util.getString(dis);
				actions[i] = new Action();
				actions[i].action = dis.readByte();
				// A negative action byte reads no parameter, and testing it first keeps
				// has_parameter from being indexed with a negative value.
				if (actions[i].action >= 0 && Command.has_parameter[actions[i].action]) {
					actions[i].parameter = Util.getString(dis);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);

		SectionManager.instance.startGPS();
		SectionManager.instance.myLocation.getLocation();

		// A tap on label i (message 1, arg1 = i) runs point i's command.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) SectionManager.instance.doCommand(actions[msg.arg1]);
			}
		};
		cameraView = new ARCameraView(SectionManager.instance.activity, body_width, handler);
		body_view.addView(cameraView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		cameraView.setPoints(latitudes, longitudes, labels);
	}

	@Override
	public void unloadView(RelativeLayout background) {
		cameraView.release();
		super.unloadView(background);
	}

	@Override
	public void gotLocation(Location location) {
		// The null check skips fixes that arrive before loadView has built the camera view.
		if (cameraView != null) cameraView.place();
	}
}
