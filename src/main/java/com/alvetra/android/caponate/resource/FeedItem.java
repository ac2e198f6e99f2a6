package com.alvetra.android.caponate.resource;

/**
 * One item of a feed; an element the item lacks is an empty string.
 */
public class FeedItem {
	String title = "", link = "", content = "", date = "";

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}
}
