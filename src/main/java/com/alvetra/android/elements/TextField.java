package com.alvetra.android.elements;

import android.app.Activity;
import android.widget.EditText;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * An input field (type 4); reference names it in form payloads, "{reference}" placeholders and
 * search conditions.
 */
public class TextField extends Element {
	public String reference;

	public TextField(Activity activity) {
		super(activity);
		type = TYPE_TEXTFIELD;
		view = new EditText(activity);
	}

	/** Field order: Element's fields, then reference string. */
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		reference = Util.getString(dis);
	}

	public void load(int width_container) {
		width = width_container * getPerW() / 100;
		((EditText) view).setMinimumWidth(width);
	}

	public String getText() {
		return ((EditText) view).getText().toString();
	}

	@Override
	public TextField copy() {
		TextField tf = new TextField(activity);
		tf.copyFrom(this);
		tf.reference = reference;
		return tf;
	}
}
