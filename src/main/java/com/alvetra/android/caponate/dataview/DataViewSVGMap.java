package com.alvetra.android.caponate.dataview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;
import com.caverock.androidsvg.SVG;

import java.io.DataInputStream;

/**
 * A data view (type 4): an SVG map drawn across the width, with a target_area marker at each
 * row's location, placed linearly between the map's bounds. A tap on a marker opens a
 * MapDialogView with a filled copy of baseBody, as DataViewOnlineMap does.
 */
public class DataViewSVGMap extends DataView {
	String svg_name;
	String field_location_id;
	float north, west, south, east;
	SVG svg;
	Bitmap marker;
	RelativeLayout mapLayout;
	ScrollView scroll;
	SVGMapView mapView;
	MapDialogView dialogView;
	// per row: the marker's point in the map's pixels, or x -1 without a location
	int[] item_x, item_y;

	public DataViewSVGMap(DataViewSection parent) {
		super(parent);
		type = 4;
	}

	/**
	 * Field order: DataView's fields, the SVG asset name string, the location field's id string,
	 * the bounds as four floats (north latitude, west longitude, south latitude, east longitude),
	 * then baseBody (ElementBody).
	 */
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		svg_name = Util.getString(dis);
		field_location_id = Util.getString(dis);
		north = dis.readFloat();
		west = dis.readFloat();
		south = dis.readFloat();
		east = dis.readFloat();
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	@Override
	public void loadView(RelativeLayout parentView) {
		super.loadView(parentView);
		try {
			svg = SVG.getFromInputStream(Util.getResourceAsStream("/" + svg_name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int w = SectionManager.instance.getDisplayWidth();
		int h = svg != null ? (int) (w / svg.getDocumentAspectRatio()) : w;
		// The marker is 13 % of the width, as in DataViewOnlineMap.
		Bitmap aux = Util.loadImage("/target_area");
		marker = Util.scaleBitmap(aux, (int) (w * 0.13f));
		placeItems(w, h);

		mapLayout = new RelativeLayout(parentView.getContext());
		addContent(mapLayout);
		scroll = new ScrollView(parentView.getContext());
		mapView = new SVGMapView(parentView.getContext());
		// a scroll view measures its child's height unbounded: the minimum keeps the map's
		mapView.setMinimumHeight(h);
		scroll.addView(mapView, new ScrollView.LayoutParams(w, h));
		mapLayout.addView(scroll, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		dialogView = new MapDialogView(SectionManager.instance.activity);
		dialogView.setWidth((int) (w * 0.8f));
		dialogView.setOffset((int) (marker.getHeight() * 0.65f));
		mapLayout.addView(dialogView);
		if (parent.selected_item >= 0) selectItem(parent.selected_item);
	}

	/** x from west to east and y from north to south, linearly over w x h pixels. */
	void placeItems(int w, int h) {
		int n = parent.collection.size();
		item_x = new int[n];
		item_y = new int[n];
		int field = parent.collection.getFieldIndex(field_location_id);
		for (int i = 0; i < n; i++) {
			item_x[i] = -1;
			try {
				GeoPoint p = parent.collection.getLocation(i, field);
				item_x[i] = (int) ((p.getLongitudeE6() / 1E6 - west) / (east - west) * w);
				item_y[i] = (int) ((north - p.getLatitudeE6() / 1E6) / (north - south) * h);
			} catch (Exception e) {
				// a row without a location has no marker
			}
		}
	}

	@Override
	public void unloadView(RelativeLayout parentView) {
		if (dialogView != null) dialogView.unloadBody();
		mapLayout.removeAllViews();
		super.unloadView(parentView);
	}

	@Override
	public void selectItem(int index) {
		dialogView.unloadBody();
		dialogView.setVisibility(View.VISIBLE);
		dialogView.setBody(baseBody.copy());
		parent.selected_item = (short) index;
		dialogView.setContent(parent.collection, index);
		dialogView.load(parent);
		dialogView.refresh();
		dialogView.item_x = item_x[index];
		dialogView.item_y = item_y[index] - scroll.getScrollY();
		mapLayout.requestLayout();
	}

	/** The SVG with the markers over it; a tap on a marker (the top one) selects its row. */
	class SVGMapView extends View {
		float down_x, down_y;

		SVGMapView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (svg != null) svg.renderToCanvas(canvas, new RectF(0, 0, getWidth(), getHeight()));
			for (int i = 0; i < item_x.length; i++) {
				if (item_x[i] >= 0) canvas.drawBitmap(marker, item_x[i] - marker.getWidth() / 2, item_y[i] - marker.getHeight(), null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				down_x = event.getX();
				down_y = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (Math.abs(event.getX() - down_x) + Math.abs(event.getY() - down_y) > 10) return true;
				int x = (int) event.getX(), y = (int) event.getY(), w = marker.getWidth();
				for (int i = item_x.length - 1; i >= 0; i--) {
					if (item_x[i] >= 0 && x >= item_x[i] - w / 2 && x <= item_x[i] - w / 2 + w && y >= item_y[i] - marker.getHeight() && y <= item_y[i]) {
						selectItem(i);
						return true;
					}
				}
				dialogView.setVisibility(View.INVISIBLE);
				parent.selected_item = -1;
				return true;
			}
			return true;
		}
	}
}
