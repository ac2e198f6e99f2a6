package com.alvetra.android.caponate;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A section's header picture.
 */
public class Header {
	/** Index of a ResourceImage in SectionManager.resources. */
	public int resource_index;

	/** Field order: resource_index short. */
	public void decode(DataInputStream dis) throws IOException {
		resource_index = dis.readShort();
	}
}
