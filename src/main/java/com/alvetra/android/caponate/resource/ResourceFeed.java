package com.alvetra.android.caponate.resource;

import android.os.Handler;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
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

	/**
	 * Empties items, then a thread reads the feed: each <item> is appended and then announced
	 * with what = 1; what = 0 follows at the end, also after a failure or when there is no item.
	 */
	public void load(final Handler handler) {
		unload();
		new Thread() {
			public void run() {
				try {
					InputStream in = new java.net.URL(URL).openStream();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					FeedItem item = null;
					for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
						String name = parser.getName();
						if (e == XmlPullParser.START_TAG) {
							if (name.equals("item")) {
								item = new FeedItem();
							} else if (item != null) {
								// the channel's own title and link come before any item and are skipped
								if (name.equals("title")) item.title = parser.nextText();
								else if (name.equals("link")) item.link = parser.nextText();
								else if (name.equals("description")) item.content = parser.nextText();
								else if (name.equals("pubDate")) item.date = parser.nextText();
							}
						} else if (e == XmlPullParser.END_TAG && name.equals("item")) {
							items.addElement(item);
							item = null;
							handler.sendEmptyMessage(1);
						}
					}
					in.close();
					isLoaded = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void unload() {
		items.removeAllElements();
		isLoaded = false;
	}
}
