package com.alvetra.android.caponate.resource;

import android.os.Handler;

import java.util.Vector;

/**
 * An RSS 2.0 feed read from URL.
 */
public class ResourceFeed extends Resource {
	public String URL;
	public Vector<FeedItem> items = new Vector<FeedItem>();

	public ResourceFeed(String filename) {
		type = 8;
		this.filename = filename;
	}

	public void load(Handler handler) {
	}

	@Override
	public void unload() {
		items.removeAllElements();
		isLoaded = false;
	}
}
