package com.alvetra.android.caponate.resource;

/**
 * A named asset of the app (type codes as SectionManager.load reads them); subclasses load their
 * own content.
 */
public class Resource {
	public String filename;
	public byte type;
	public boolean isOnline;
	public boolean isLoaded;

	public void load() {
		isLoaded = true;
	}

	public void unload() {
		isLoaded = false;
	}
}
