package com.alvetra.android.caponate.resource;

import com.alvetra.android.caponate.SectionManager;

import java.io.InputStream;
import java.net.URL;

/**
 * A text: the file named filename in the language's text file system, or, online, the page at the
 * URL in filename. Both are UTF-8.
 */
public class ResourceText extends Resource {
	public String text;

	public ResourceText() {
		type = 1;
	}

	@Override
	public void load() {
		try {
			InputStream in = isOnline ? new URL(filename).openStream() : SectionManager.textFilesFS.getFileStream(filename);
			text = new String(in.readAllBytes(), "UTF-8");
			in.close();
			isLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unload() {
		text = null;
		isLoaded = false;
	}
}
