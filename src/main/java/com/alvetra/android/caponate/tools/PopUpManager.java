/*
 * Holds the pop-ups decoded from the stream in one static instance and shows at most one at a time
 * in a given layout. toggle opens or closes the named pop-up and closes every other visible one;
 * clear closes all. The visible flag on each pop-up is the only record of what is on screen, so it
 * is kept in step with every addView and removeView.
 */
package com.alvetra.android.caponate.tools;

import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementPopUp;

import java.io.DataInputStream;

public class PopUpManager {
	public static PopUpManager instance;
	ElementPopUp[] pops;

	public PopUpManager(int nPops,DataInputStream dis) throws Exception{
		pops = new ElementPopUp[nPops];
		for(int i = 0; i < nPops; i++){
			pops[i] = new ElementPopUp(SectionManager.instance.activity);
			pops[i].decode(dis);
		}
	}

	public static void createInstance(DataInputStream dis) throws Exception{
	    // Read as a signed byte, so a count byte above 127 is negative and no instance is created.
	    int capacity = dis.readByte();
	    if(capacity > 0) instance = new PopUpManager(capacity,dis);
	}
	/**
	 * Walks from last to first: the named pop-up is shown or hidden, every other visible one is
	 * closed.
	 */
	public void toggle(String name,RelativeLayout layout){
	    if(pops == null) return;
	    for(int i = pops.length-1; i >= 0; i--){
	    	ElementPopUp pu = pops[i];
	    	if(pu.name.equals(name)){
	    		if(pu.visible){
	    			layout.removeView(pu.view);
	    			pu.unload(true);
	    		}else {
	    			// Loaded against the display width before refresh, so pu.width is set by the
	    			// time it is copied into the layout params.
	    			pu.load(null,SectionManager.instance.getDisplayWidth());
	    			pu.refresh();
	    			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
	    					LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					// LEFT and TOP need no rule because a RelativeLayout child sits at the top
					// left by default.
					switch(pu.halign_parent){
						case Element.CENTER:
						    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						    break;
						case Element.RIGHT:
						    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						    break;
					}
					switch(pu.valign_parent){
						case Element.CENTER:
						    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
						    break;
						case Element.BOTTOM:
						    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						    break;
					}
	    			rlp.width = pu.width;
	    			layout.addView(pu.view,rlp);
	    		}
	    		// Flipped for both the open and the close path.
	    		pu.visible = !pu.visible;
	    	}else if(pu.visible){
	    		layout.removeView(pu.view);
    			pu.unload(true);
    			pu.visible = false;
	    	}
	    }
	}
	/**
	 * Like toggle does for the pop-ups it closes, this also resets each visible flag, so the next
	 * toggle opens.
	 */
	public static void clear(RelativeLayout layout){
	    if(instance == null || instance.pops == null) return;
	    for(int i = instance.pops.length-1; i >= 0; i--){
	    	ElementPopUp pu = instance.pops[i];
	    	if(pu.visible){
	    		layout.removeView(pu.view);
	    		pu.unload(true);
	    		pu.visible = false;
	    	}
	    }
	}
}
