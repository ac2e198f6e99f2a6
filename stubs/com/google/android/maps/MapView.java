// Stand-in for the old Maps add-on's map view (a map service and renderer that is not rebuilt
// here): a plain background with the overlays drawn on it in list order; a tap goes to the
// overlays last to first, and a drag moves the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;
	private boolean dragging;

	/**
	 * The apiKey is ignored, and only a flat background is drawn. The Maps add-on uses the key to
	 * fetch and draw map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * The body is empty here. The Maps add-on shows or hides its built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Ignored here. The Maps add-on switches to satellite imagery.
	 */
	public void setSatellite(boolean on) {
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = System.currentTimeMillis();
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX, dy = event.getY() - downY;
			if (dragging || Math.abs(dx) + Math.abs(dy) > 10) {
				dragging = true;
				center = getProjection().fromPixels((int) (getWidth() / 2f - dx), (int) (getHeight() / 2f - dy));
				downX = event.getX();
				downY = event.getY();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) break;
				}
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
