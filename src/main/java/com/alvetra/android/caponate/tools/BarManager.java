/*
 * Holds the bars decoded from the stream in one static instance and finds or removes them by name.
 * createInstance must run first; getBar reads the instance without a null check, while clear and
 * clearByNames return early when it is missing.
 */
package com.alvetra.android.caponate.tools;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBar;

import java.io.DataInputStream;

public class BarManager {
	public static BarManager instance;
	ElementBar[] bars;
	/**
	 * Each bar is decoded in turn from the same stream, so the stream must hold exactly nBars bar
	 * records in order.
	 */
	public BarManager(int nBars,DataInputStream dis) throws Exception{
		bars = new ElementBar[nBars];
		for(int i = 0; i < nBars; i++){
			bars[i] = new ElementBar(SectionManager.instance.activity);
			bars[i].decode(dis);
		}
	}
	public static void createInstance(DataInputStream dis) throws Exception{
	    // Read unsigned, so counts go up to 255; a zero count leaves instance unchanged.
	    int capacity = dis.readUnsignedByte();
	    if(capacity > 0) instance = new BarManager(capacity,dis);
	}
	public static ElementBar getBar(String name){
	    for(int i = 0; i < instance.bars.length; i++){
	    	ElementBar bar = instance.bars[i];
	    	// Linear search returning the first bar with that name, or null.
	    	if(bar.name.equals(name)) return bar;
	    }
	    return null;
	}
	public static void clear(RelativeLayout layout){
	    if(instance == null || instance.bars == null) return;
	    for(int i = 0; i < instance.bars.length; i++){
	    	ElementBar bar = instance.bars[i];
	    	// Every bar is removed and unloaded, whether or not its view is in this layout.
	    	layout.removeView(bar.view);
    		bar.unload(true);
	    }
	}
	/**
	 * Only bars whose view is currently in the layout are removed and unloaded; a name that
	 * matches no bar is skipped.
	 */
	public static void clearByNames(RelativeLayout layout,String [] names){
	    if(instance == null || instance.bars == null) return;
	    for(int i = 0; i < names.length; i++){
	    	ElementBar bar = BarManager.getBar(names[i]);
    		if(bar != null && layout.findViewById(bar.view.getId()) != null){
		    	layout.removeView(bar.view);
	    		bar.unload(true);
    		}
	    }
	}
}
