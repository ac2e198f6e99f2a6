package com.alvetra.android.caponate;

import android.content.Context;

/**
 * The command bar's background; the commands themselves show in the options menu.
 */
public class CommandBarView extends ShadingRelativeLayout {
	public CommandBarView(Context context) {
		super(context);
	}

	public void setBackgroundColor(Shading s) {
		setShading(s);
	}
}
