package com.alvetra.android.caponate.dataview;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.section.ARCameraView;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Arrays;

/**
 * A data view (type 5): the rows over the camera preview.
 */
public class DataViewAR extends DataView {
	String field_location_id;
	String field_label_id;
	ARCameraView cameraView;
	// The collection index of each point shown.
	int[] items;

	public DataViewAR(DataViewSection parent) {
		super(parent);
		type = 5;
	}

	/**
	 * After DataView's fields: the location field's id string, the label field's id string, then
	 * baseBody.
	 */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		field_location_id = Util.getString(dis);
		field_label_id = Util.getString(dis);
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	public void loadView(RelativeLayout layout) {
		super.loadView(layout);

		SectionManager.instance.startGPS();
		SectionManager.instance.myLocation.getLocation();

		// A tap on point k (message 1, arg1 = k) selects its row and runs the body's command.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					selectItem(items[msg.arg1]);
					SectionManager.instance.doCommand(baseBody.action, baseBody.parameter);
				}
			}
		};
		cameraView = new ARCameraView(SectionManager.instance.activity, SectionManager.instance.getDisplayWidth(), handler);
		addContent(cameraView);

		// Rows without a location are left out.
		ResourceCollection collection = parent.collection;
		int location = collection.getFieldIndex(field_location_id);
		int label = collection.getFieldIndex(field_label_id);
		int n = collection.size();
		int[] found = new int[n];
		float[] latitudes = new float[n], longitudes = new float[n];
		String[] labels = new String[n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			try {
				// the collection keeps microdegrees
				GeoPoint p = collection.getLocation(i, location);
				latitudes[k] = p.getLatitudeE6() / 1E6f;
				longitudes[k] = p.getLongitudeE6() / 1E6f;
				labels[k] = collection.getText(i, label);
				found[k++] = i;
			} catch (Exception e) {
			}
		}
		items = Arrays.copyOf(found, k);
		cameraView.setPoints(Arrays.copyOf(latitudes, k), Arrays.copyOf(longitudes, k), Arrays.copyOf(labels, k));
	}

	public void unloadView(RelativeLayout layout) {
		cameraView.release();
		super.unloadView(layout);
	}

	public void gotLocation(Location location) {
		if (cameraView != null) cameraView.place();
	}
}
