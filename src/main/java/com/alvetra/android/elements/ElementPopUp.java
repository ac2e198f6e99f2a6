package com.alvetra.android.elements;

import android.app.Activity;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * A pop-up (type 14): a body shown over the screen by command 16 with its name.
 */
public class ElementPopUp extends ElementBody {
	public String name;

	public ElementPopUp(Activity activity) {
		super(activity);
		type = TYPE_POPUP;
	}

	/** Field order: the body's fields, then name string. */
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		name = Util.getString(dis);
	}
}
