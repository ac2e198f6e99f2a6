package com.alvetra.android.caponate.section;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Vector;

/**
 * The markers of a map's items, each drawn with its bottom centre on the item's point. It tells
 * its handler: 1 on a tap on an item (arg1 = its id, which becomes selected), 4 on a tap away from
 * the items, 3 with the selected item's point (obj) when the map is dragged while an item is
 * selected, 2 and 5 (release the GPS anchor) when it is dragged with none selected.
 */
public class CustomItemizedOverlay extends Overlay {
	public CustomOverlayItem selectedItem;
	Drawable marker;
	Handler handler;
	Vector<CustomOverlayItem> items = new Vector<CustomOverlayItem>();
	float down_x, down_y;
	boolean dragging;

	public CustomItemizedOverlay(Drawable marker, Handler handler) {
		this.marker = marker;
		this.handler = handler;
	}

	public void addOverlay(CustomOverlayItem item) {
		items.addElement(item);
	}

	public void clear() {
		items.removeAllElements();
		selectedItem = null;
	}

	public void selectItem(int id) {
		selectedItem = null;
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.elementAt(i).id == id) selectedItem = items.elementAt(i);
		}
	}

	public GeoPoint getItemCoordinates() {
		return selectedItem != null ? selectedItem.point : null;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		Point p = new Point();
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		for (int i = 0; i < items.size(); i++) {
			mapView.getProjection().toPixels(items.elementAt(i).point, p);
			marker.setBounds(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
			marker.draw(canvas);
		}
		return false;
	}

	/**
	 * The item whose marker holds the tapped pixel (the top one: last drawn) is selected; a tap
	 * elsewhere drops the selection.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		Point p = new Point();
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.elementAt(i).point, p);
			if (tap.x >= p.x - w / 2 && tap.x <= p.x - w / 2 + w && tap.y >= p.y - h && tap.y <= p.y) {
				selectedItem = items.elementAt(i);
				handler.sendMessage(handler.obtainMessage(1, selectedItem.id, 0));
				return true;
			}
		}
		selectedItem = null;
		handler.sendEmptyMessage(4);
		return false;
	}

	/** A move past 10 pixels (MapView's own threshold) is a drag of the map. */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			down_x = event.getX();
			down_y = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(event.getX() - down_x) + Math.abs(event.getY() - down_y) > 10) {
				dragging = true;
				if (selectedItem != null) {
					handler.sendMessage(handler.obtainMessage(3, selectedItem.point));
				} else {
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(5);
				}
			}
			break;
		}
		return false;
	}
}
