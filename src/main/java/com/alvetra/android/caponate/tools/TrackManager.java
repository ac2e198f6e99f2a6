package com.alvetra.android.caponate.tools;

import android.app.Activity;

/**
 * Usage tracking of one account.
 */
public class TrackManager {
	public static void start(String account, Activity activity) {
	}

	public static void stop() {
	}

	public static void trackSectionView(int section) {
	}

	public static void trackDataViewView(String view) {
	}

	public static void trackEvent(String category, String action, String label, int value) {
	}
}
