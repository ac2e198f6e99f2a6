package com.alvetra.android.caponate.resource;

/**
 * A map picture cut into square tiles, assets filename_row_col.
 */
public class ResourceTileSet extends Resource {
	public short scale;
	public short tile_size;

	public ResourceTileSet(String filename) {
		type = 6;
		this.filename = filename;
	}
}
