package com.alvetra.android.caponate.section;

import com.alvetra.android.caponate.Action;

/**
 * A place of an online map: its collection item, the caller that centres the map on it, and its
 * command.
 */
public class Place {
	public short item;
	public byte caller_type;
	public short[] caller_parameter;
	public Action action;
}
