/*
 * Body element that also carries a name, which is how BarManager finds it. decode reads the body
 * fields and then the name; copy makes a new bar with the same settings and name and copies of
 * each child.
 */
package com.alvetra.android.elements;

import android.app.Activity;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementBar extends ElementBody{
	public String name;
	public ElementBar(Activity activity){
		super(activity);
		type = Element.TYPE_BAR;
	}
	@Override
	public void decode(DataInputStream dis) throws Exception{
		super.decode(dis);
		name = Util.getString(dis);
		// Prints an empty line after each bar is decoded.
		System.out.println("");
	}
	@Override
	public ElementBar copy(){
		ElementBar newbody = new ElementBar(activity);
		newbody.copyFrom(this);
		newbody.name = name;
		// copy contents (elements)
		int nElements = elements.size();
		for(int i = 0; i < nElements; i++){
			Element e = elements.elementAt(i).copy();
			newbody.elements.addElement(e);
			// The copied child is attached to the new bar, not to this one.
			e.container = newbody;
		}
		return newbody;
	}
}
