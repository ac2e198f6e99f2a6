package com.alvetra.android.util;

import android.content.Context;
import android.view.View;

/**
 * The busy clock, shown while a task runs.
 */
public class ClockView extends View {
	public ClockView(Context context) {
		super(context);
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
