package com.alvetra.android.caponate.collection;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * Conditions on a collection: condition i is field[i] operator[i] value[i]; required[i] names the
 * input of a search container that fills the value.
 */
public class CollectionFilter {
	/** Indexes are the operator codes: contains, equals (same day), less, greater, exact date, starts with. */
	public static String[] operators = {"~", "=", "<", ">", "==", "^"};

	public String[] field;
	public byte[] operator;
	public String[] value;
	public String[] required;

	public CollectionFilter(int n) {
		field = new String[n];
		operator = new byte[n];
		value = new String[n];
		required = new String[n];
	}

	/** Field order, per condition: field string, operator byte, value string, required string. */
	public void decode(DataInputStream dis) throws Exception {
		for (int i = 0; i < field.length; i++) {
			field[i] = Util.getString(dis);
			operator[i] = dis.readByte();
			value[i] = Util.getString(dis);
			required[i] = Util.getString(dis);
		}
	}

	public CollectionFilter copyFilter() {
		CollectionFilter f = new CollectionFilter(field.length);
		f.field = field.clone();
		f.operator = operator.clone();
		f.value = value.clone();
		f.required = required.clone();
		return f;
	}
}
