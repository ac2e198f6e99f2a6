package com.alvetra.android.caponate.resource;

import android.graphics.Bitmap;

import com.alvetra.android.util.Util;

import java.util.HashMap;

/**
 * A map picture cut into square tiles of tile_size pixels, assets filename_row_col (.png or
 * .jpg), shown at scale percent. Tiles are read when first asked for and kept until unload.
 */
public class ResourceTileSet extends Resource {
	public short scale;
	public short tile_size;
	HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();

	public ResourceTileSet(String filename) {
		type = 6;
		this.filename = filename;
	}

	/** The tile, or null when its asset is missing. */
	public Bitmap getTile(int row, int col) {
		String key = row + "_" + col;
		if (!tiles.containsKey(key)) {
			tiles.put(key, Util.loadImage(filename + "_" + key));
			isLoaded = true;
		}
		return tiles.get(key);
	}

	@Override
	public void unload() {
		for (Bitmap b : tiles.values()) {
			if (b != null) b.recycle();
		}
		tiles.clear();
		isLoaded = false;
	}
}
