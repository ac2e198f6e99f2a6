package com.alvetra.android.caponate.section;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceTileSet;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * A bitmap map made of tiles with places on it (type 4). It shows the tiles at the tile set's
 * scale, scrollable both ways, with the target_area marker at each place; a tap on a marker runs
 * its command, and zoom switches between that scale and 100 %.
 */
public class MapScreen extends Section {
	public static byte[] map_default_styles;

	ResourceTileSet tileSet;
	byte rows, cols;
	short[] place_x, place_y;
	Action[] actions;
	int scale;
	TilesView tilesView;
	Bitmap marker;

	public MapScreen() {
		sectionType = TYPE_MAP_BITMAP;
	}

	/**
	 * Field order: tile-set resource index short, rows byte, cols byte, place count short; each
	 * place: x short, y short (pixels of the full map), action byte, its parameter string when
	 * Command.has_parameter[action].
	 */
	@Override
	public void decode(DataInputStream dis) {
		try {
			tileSet = (ResourceTileSet) SectionManager.instance.resources[dis.readShort()];
			rows = dis.readByte();
			cols = dis.readByte();
			int nPlaces = dis.readShort();
			place_x = new short[nPlaces];
			place_y = new short[nPlaces];
			actions = new Action[nPlaces];
			for (int i = 0; i < nPlaces; i++) {
				place_x[i] = dis.readShort();
				place_y[i] = dis.readShort();
				actions[i] = new Action();
				actions[i].action = dis.readByte();
				if (actions[i].action >= 0 && Command.has_parameter[actions[i].action]) actions[i].parameter = Util.getString(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		scale = tileSet.scale;
		marker = Util.loadImage("/target_area");
		tilesView = new TilesView(background.getContext());
		body_view.addView(tilesView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void unloadView(RelativeLayout background) {
		super.unloadView(background);
		tileSet.unload();
		tilesView = null;
	}

	/** Switches between the tile set's scale and 100 %, keeping the centre of the view. */
	@Override
	public void zoom() {
		int old = scale;
		scale = scale == 100 ? tileSet.scale : 100;
		if (tilesView != null) {
			int cx = tilesView.getScrollX() + tilesView.getWidth() / 2, cy = tilesView.getScrollY() + tilesView.getHeight() / 2;
			tilesView.scrollToClamped(cx * scale / old - tilesView.getWidth() / 2, cy * scale / old - tilesView.getHeight() / 2);
			tilesView.invalidate();
		}
	}

	/** The map in pixels of the view: tile and place positions times scale / 100. */
	class TilesView extends View {
		float down_x, down_y;
		boolean dragging;
		Rect dst = new Rect();

		TilesView(Context context) {
			super(context);
		}

		int mapWidth() {
			return cols * tileSet.tile_size * scale / 100;
		}

		int mapHeight() {
			return rows * tileSet.tile_size * scale / 100;
		}

		void scrollToClamped(int x, int y) {
			scrollTo(Math.max(0, Math.min(x, mapWidth() - getWidth())), Math.max(0, Math.min(y, mapHeight() - getHeight())));
		}

		/** The marker's rectangle: its bottom centre on the place. */
		void markerRect(int i, Rect r) {
			int x = place_x[i] * scale / 100, y = place_y[i] * scale / 100;
			r.set(x - marker.getWidth() / 2, y - marker.getHeight(), x - marker.getWidth() / 2 + marker.getWidth(), y);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int ts = tileSet.tile_size;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					dst.set(c * ts * scale / 100, r * ts * scale / 100, (c + 1) * ts * scale / 100, (r + 1) * ts * scale / 100);
					// only the tiles in sight are read
					if (!Rect.intersects(dst, new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()))) continue;
					Bitmap tile = tileSet.getTile(r, c);
					if (tile == null) continue;
					dst.right = dst.left + tile.getWidth() * scale / 100;
					dst.bottom = dst.top + tile.getHeight() * scale / 100;
					canvas.drawBitmap(tile, null, dst, null);
				}
			}
			for (int i = 0; i < actions.length; i++) {
				markerRect(i, dst);
				canvas.drawBitmap(marker, dst.left, dst.top, null);
			}
		}

		/** A move past 10 pixels scrolls the map; a tap on a marker (the top one) runs its command. */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				down_x = event.getX();
				down_y = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - down_x, dy = event.getY() - down_y;
				if (dragging || Math.abs(dx) + Math.abs(dy) > 10) {
					dragging = true;
					scrollToClamped(getScrollX() - (int) dx, getScrollY() - (int) dy);
					down_x = event.getX();
					down_y = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					int x = (int) event.getX() + getScrollX(), y = (int) event.getY() + getScrollY();
					for (int i = actions.length - 1; i >= 0; i--) {
						markerRect(i, dst);
						if (dst.contains(x, y)) {
							SectionManager.instance.doCommand(actions[i]);
							break;
						}
					}
				}
				return true;
			}
			return super.onTouchEvent(event);
		}
	}
}
