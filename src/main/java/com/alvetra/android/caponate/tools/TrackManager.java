package com.alvetra.android.caponate.tools;

import android.app.Activity;
import android.util.Log;

/**
 * Usage tracking of one account: while a session is open (start to stop), each hit is logged as
 * one line, tag "TrackManager", naming the account; before start and after stop hits are dropped.
 */
public class TrackManager {
	static String account;

	public static void start(String account, Activity activity) {
		TrackManager.account = account;
	}

	public static void stop() {
		account = null;
	}

	public static void trackSectionView(int section) {
		track("section " + section);
	}

	public static void trackDataViewView(String view) {
		track("dataview " + view);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		track("event " + category + " " + action + " " + label + " " + value);
	}

	static void track(String hit) {
		if (account != null) Log.i("TrackManager", account + " " + hit);
	}
}
