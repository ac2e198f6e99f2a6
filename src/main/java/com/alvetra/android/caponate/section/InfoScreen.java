package com.alvetra.android.caponate.section;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

/**
 * An info screen (type 3): one body of elements, and a form that it can submit.
 */
public class InfoScreen extends Section {
	public ElementBody body;

	public InfoScreen() {
		sectionType = TYPE_INFO;
	}

	/** Field order: the body (ElementBody). */
	@Override
	public void decode(DataInputStream dis) {
		try {
			body = new ElementBody(SectionManager.instance.activity);
			body.decode(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		body.setDefaultColorFont(default_style_font_color);
		body.setDefaultColorFontBold(default_style_font_bold_color);
		body.load(this, body_width);
		body_view.addView(body.view);
	}

	@Override
	public void unloadView(RelativeLayout background) {
		body.unload(true);
		super.unloadView(background);
	}
}
