package com.alvetra.android.elements;

import android.app.Activity;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;

/**
 * A 1-pixel horizontal line (type 7).
 */
public class ElementLine extends Element {
	public ElementLine(Activity activity) {
		super(activity);
		type = TYPE_LINE;
		view = new View(activity);
	}

	public void load(int width_container) {
		width = width_container * getPerW() / 100;
		height = 1;
		view.setMinimumWidth(width);
		view.setMinimumHeight(height);
	}

	/** Paints the line in the first colour of shading i. */
	public void setColor(int i) {
		view.setBackgroundColor(0xFF000000 | SectionManager.instance.shadings[i].color1);
	}

	@Override
	public ElementLine copy() {
		ElementLine line = new ElementLine(activity);
		line.copyFrom(this);
		return line;
	}
}
