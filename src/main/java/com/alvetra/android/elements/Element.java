/*
 * Base for every decoded screen element: holds its type, alignment, size, position, action and
 * Android view, and supplies default no-op hooks that subclasses override. decode reads the fields
 * shared by all elements; setClickListener turns raw touches on the view into touch, untouch and
 * click calls; the addToView methods place the view in a RelativeLayout using the alignment codes.
 * One static focused reference ensures only one element holds focus at a time.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class Element {

	public byte type;

	// the native top,left,width & height positions are stored here
	public int width,height;
	public int top,bottom,left,right;
	public short resource_id;
	public short shading,shading_focus;
	/**
	 * Alignment codes: horizontal uses LEFT, CENTER or RIGHT and vertical uses TOP, CENTER or
	 * BOTTOM; LEFT and TOP share 0, and CENTER shares 1 with MIDDLE.
	 */
	public byte halign_parent,valign_parent,halign_child,valign_child;
	public boolean hasFocus;
	public boolean hasControl;
	public boolean visible;
	public boolean invisible;
	public static Element focused;
	public byte action;
	public String parameter;
	Element container;
	protected Activity activity;
	public View view = null;

	public boolean isFocusable = false;
	public boolean isClickable = false;
	public boolean allowChildren = false;
	public int item_index = -1;
	Handler handler;
	public short per_w = 100;
	public short per_x = 0;
	public static final int LEFT = 0;
	public static final int MIDDLE = 1;
	public static final int RIGHT = 2;
	public static final int TOP = 0;
	public static final int CENTER = 1;
	public static final int BOTTOM = 2;
	public static final byte TYPE_IMAGE = 1;
	public static final byte TYPE_TEXT = 2;
	public static final byte TYPE_HR = 3;
	public static final byte TYPE_TEXTFIELD = 4;
	public static final byte TYPE_COMBOBOX = 5;
	public static final byte TYPE_INFOBUTTON = 6;
	public static final byte TYPE_LINE = 7;
	public static final byte TYPE_BUTTON = 8;
	public static final byte TYPE_BODY = 9;
	public static final byte TYPE_TABLE = 10;
	public static final byte TYPE_ROW = 11;
	public static final byte TYPE_CALCULATION = 12;
	public static final byte TYPE_HTML = 13;
	public static final byte TYPE_POPUP = 14;
	public static final byte TYPE_BAR = 15;
	public static final byte TYPE_SWITCH = 16;
	public static final byte TYPE_SEARCHCONTAINER = 17;
	public Element(Activity activity){
		this.activity = activity;
		action = -1;
	}
	/**
	 * Copies behaviour, alignment and shading only; size, position, type and view are left for the
	 * copy to set.
	 */
	public void copyFrom(Element e){
		action = e.action;
		parameter = e.parameter;
		halign_parent = e.halign_parent;
		valign_parent = e.valign_parent;
		halign_child = e.halign_child;
		valign_child = e.valign_child;
		per_w = e.per_w;
		per_x= e.per_x;
		shading = e.shading;
		shading_focus = e.shading_focus;
	}
	/**
	 * Field order: action, its parameter only when the command table says it takes one, parent
	 * alignment, child alignment only if allowChildren, per_w, shading. Subclasses must set
	 * allowChildren and type before calling this, or the stream is misread.
	 */
	public void decode(DataInputStream in) throws Exception{
		action = in.readByte();
		// A negative action means none and must not index the table.
		if(action >= 0 && Command.has_parameter[action]) {
			parameter = Util.getString(in);
		}
		halign_parent = in.readByte();
		valign_parent = in.readByte();
		if(allowChildren){
			halign_child = in.readByte();
			valign_child = in.readByte();
		}
		per_w = in.readShort();
		if(type != TYPE_IMAGE && per_w < 0) per_w = 100; // only images keep a negative width
		shading = in.readShort();
	}
	public Element copy(){
		return null;
	}
	public void setHandler(Handler p_handler) {
        handler = p_handler;
    }
    public void load(){
    }
	public void refresh(){}
	public void set(String value){
		
	}
    public void unload(boolean complete){
	handler = null;
    }
    public void setAction(int p_action,String p_parameter){
		action = (byte)p_action;
		parameter = p_parameter;
		// A negative action keeps isFocusable as it was, so an element made focusable stays that
		// way.
		if(p_action >= 0) isFocusable=true;// do not make it false if p_action < 0
    }
    public void touch(){
    }
    public void untouch(){
    }
    public void click(){
    }
	public void setClickListener(){
		if(view == null) return;
		view.setOnTouchListener(new View.OnTouchListener() {
			long time;
			boolean dragged = false;

			@Override
			public boolean onTouch(View v, MotionEvent ev){
                // Invisible elements ignore touches entirely.
                if(invisible) return false;
				switch(ev.getAction()){
					case MotionEvent.ACTION_DOWN:
						touch();
						dragged = false;
						time = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_UP:// fall through
					case MotionEvent.ACTION_OUTSIDE:
						System.out.println("Element ontouchlistener");
						untouch();
						// a drag lasting 2 seconds or more is not a click
						if(!dragged || (System.currentTimeMillis() - time < 2000L)) click();
						break;
					case MotionEvent.ACTION_MOVE:
						dragged = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						untouch();
						break;
				}
				view.invalidate();
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setClickable(true);
    }
    public void addToView(RelativeLayout layout,int w,int h){
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w,h);
		// An alignment value outside the three codes adds no rule, leaving the view at the top
		// left.
		switch(halign_parent){
			case LEFT:
			    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    break;
			case CENTER:
			    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    break;
			case RIGHT:
			    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    break;
		}
		switch(valign_parent){
			case TOP:
			    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    break;
			case CENTER:
			    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			    break;
			case BOTTOM:
			    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    break;
		}
		layout.addView(view,rlp);
    }
    public void addToView(RelativeLayout layout){
		addToView(layout,width,height);
    }
    public int getPerW() {return per_w;}
    public void addToViewAtEnd(RelativeLayout layout){
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
		int idx = layout.getChildCount();
		// With no children the anchor id is 0, so the view goes at the top.
		rlp.addRule(RelativeLayout.BELOW,idx > 0 ? layout.getChildAt(idx - 1).getId() : 0);
		layout.addView(view,rlp);
    }
    public void addToViewAtEnd(RelativeLayout layout,int vertical_padding){
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
		int idx = layout.getChildCount();
		rlp.addRule(RelativeLayout.BELOW,idx > 0 ? layout.getChildAt(idx - 1).getId() : 0);
		view.setPadding(0,vertical_padding,0,vertical_padding);
		layout.addView(view,rlp);
    }
    public void addToViewAtRight(RelativeLayout layout){
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
		int idx = layout.getChildCount();
		rlp.addRule(RelativeLayout.RIGHT_OF,idx > 0 ? layout.getChildAt(idx - 1).getId() : 0);
		layout.addView(view,rlp);
    }
    /**
     * Keeps width and height and derives right and bottom, e.g. width 100 at left 10 gives right
     * 110.
     */
    public void setPosition(int p_left,int p_top){
		left = p_left;
		top = p_top;
		right = left+width;
		bottom = top+height;
		view.layout(left,top,right,bottom);
    }
    /**
     * Derives size from the edges, e.g. (10,20,110,70) gives width 100 and height 50.
     */
    public void setBounds(int p_left,int p_top,int p_right,int p_bottom){
		left = p_left;
		top = p_top;
		right = p_right;
		bottom = p_bottom;
		width = right - left;
		height = bottom - top;
		view.layout(left,top,right,bottom);
    }
    public static void resetFocus(){
		// Clears the static pointer even when the focused element is not focusable.
		if(focused != null && focused.isFocusable) focused.setFocus(false);
		focused = null;
    }
    /**
     * Focusing moves focus off the previously focused element first. Returns true only when this
     * element already held focus; a newly focused element and an unfocused one both return false.
     * Unfocusing leaves focused pointing here; resetFocus clears it.
     */
    public boolean setFocus(boolean focus){
		if(!isFocusable) return false;
		if(focus){
	    	if(focused == this) return true;
	    	if(focused != null) focused.setFocus(false);
	    	focused = this;
		}
		hasFocus = focus;
		return false;
    }
}
