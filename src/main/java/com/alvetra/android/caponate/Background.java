package com.alvetra.android.caponate;

import android.content.Context;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.section.Section;

/**
 * The layout that holds the shown section; once its children are laid out, the section gets the
 * same onLayout call.
 */
public class Background extends RelativeLayout {
	private Section parentSection;

	public Background(Context context) {
		super(context);
	}

	public void setParentSection(Section s) {
		parentSection = s;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (parentSection != null) parentSection.onLayout(changed, l, t, r, b);
	}
}
