/*
 * Shows an image resource as an element, optionally tied to a collection field and a tap action.
 * decode or the second constructor set the resource and field; load creates a fresh
 * FocusableImageView, sizes it and asks the resource to load, and a Handler callback then calls
 * refresh to set the bitmap and height. Taps run the action through SectionManager, filling in the
 * item's field value in data view sections, or pass to the container. FocusableImageView draws a
 * spinner while a remote image loads and a dashed outline when focused.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementImage extends Element {
	
	public String field_id;
	/**
	 * -1 until set; click substitutes {field} only when it is 0 or more.
	 */
	public byte field_index;
	
	public ResourceImage resource;
	
	public ElementImage copy(){
		ElementImage newimage = new ElementImage(activity);
		newimage.copyFrom(this);
		newimage.resource = this.resource;
		newimage.field_index = this.field_index;
		newimage.field_id = this.field_id;
		return newimage;
	}
	
	public ElementImage(Activity activity){
		super(activity);
		type = TYPE_IMAGE;
		view = new FocusableImageView(activity);
	}

	@Override
	public void decode(DataInputStream dis) throws Exception {
		
		super.decode(dis);
		
 		// A negative width percentage is clamped to 0, which makes getPerW fall back to the
 		// resource scale.
 		if (per_w < 0) per_w = 0;
		
		
		int res_id =  dis.readShort();
		// Only ids 0 to 8191 index the resource table; any other id leaves no resource, and load
		// then hides the view.
		resource = (ResourceImage)(res_id >= 0 && res_id < 8192?SectionManager.instance.resources[res_id]:null);
		field_id = Util.getString(dis);
		
		field_index = -1;
		
	}
	
	/**
	 * This constructor creates no view; load creates it.
	 */
	public ElementImage(Resource resource, String field, int w, int h_align, int vertical, Activity activity){
		super(activity);
		per_w = (short)w;

		if (this.per_w < 0) this.per_w = 0;
		
		field_id = field;
		field_index = -1;
		
		this.resource = (ResourceImage)resource;

		halign_parent = (byte)h_align;
		valign_parent = (byte)vertical;
		
		type = TYPE_IMAGE;
	}
	
	public void load(Resource res, int container_width){
		resource = (ResourceImage)res;
		load(container_width);
	}
	
	public void load(int container_width){
		
		// Every load replaces any earlier view with a new one.
		view = new FocusableImageView(activity);
        view.setVisibility(View.VISIBLE);
        view.setEnabled(true);
		
		if (resource !=null && !invisible) {
			
			// e.g. per_w 25 in a 320 px container gives width 80.
			width = getPerW() * container_width / 100;
			view.setMinimumWidth(width);
			
			// The Handler is bound to the thread calling load, so the resource's message runs
			// refresh on that thread.
			Handler handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
	
					try{
					
						super.handleMessage(msg);
						
						if (view != null){
							if (resource != null && resource.image != null) refresh();
						}
					
					}catch (Exception e)
					{
						e.printStackTrace();
					}
			
				}
			
			};
				
	        resource.load(width, false, handler);
		        
			setClickListener();
			
		}
		else{
			
			// A missing resource or an invisible element takes no space: size 0 and GONE.
			width = 0;
			height = 0;
			
			view.setVisibility(View.GONE);
		}

	}
	
	public void refresh(){
		
		if (resource != null){
            // Until a bitmap exists the width stays and the height is a placeholder of at most 64:
            // width 100 gives 64, width 40 gives 40.
            width = resource.image == null?width:resource.image.getWidth();
			height = resource.image == null?width<64?width:64:resource.image.getHeight();	

			if (resource.image != null) ((ImageView)view).setImageBitmap(resource.image);
			
			// Layout params exist only once the view has been added to a parent, so the height is
			// applied from then on.
			if (view != null && view.getLayoutParams() != null){
				view.getLayoutParams().height = height;
				view.invalidate();
			}
		}
	
	}
	
	public void unload(boolean removeBitmap){
		if (resource != null) resource.unload();
	}

	
	public boolean setFocus(boolean value){
		// A non-focusable image only clears focus.
		if (!isFocusable) resetFocus();
		else{
			// The action runs only when the base setFocus returns true and an action is set.
			if (super.setFocus(value) && action >= 0){
				SectionManager.instance.doCommand(action, parameter);
			}
			((FocusableImageView)view).setFocus(value);
			view.invalidate();
		}
		
		return false;
	}
	
	@Override
	public void touch() {
		// Dims to alpha 100 of 255 while touched if the action is 1 or more; otherwise the touch
		// goes to the container.
		if (action > 0) ((FocusableImageView)view).setAlpha(100);
		else if (container != null) container.touch();
	}

	@Override
	public void untouch() {
		if (action > 0) ((FocusableImageView)view).setAlpha(255);
		else if (container != null) container.untouch();
	}
	
	
	public void click(){
		if (action >= 0){
			if (parameter != null){
				// Working on a copy keeps the {field} placeholder in parameter for later clicks on
				// other items.
				String parameterModified = new String(parameter);
				// data view sections substitute the field value of this element's item
				if (SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW){
					DataViewSection dvs = (DataViewSection)SectionManager.instance.section;
					if (field_index >= 0) parameterModified = parameterModified.replace("{field}", dvs.collection.getText(item_index, field_index));
					// Selects this item only if none is selected yet (-1).
					if (dvs.selected_item == -1) dvs.selected_item = (short)item_index;
				}
				
                SectionManager.instance.doCommand(action, parameterModified);
			}
			else SectionManager.instance.doCommand(action, null);
		}
		else if (container != null) container.click();
		
	}
	
	public class FocusableImageView extends ImageView{

		boolean showFocus;
		Paint p = new Paint();
		
		public FocusableImageView(Context context) {
			super(context);
			
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.STROKE);
			
			oval = new RectF(0, 0, 50, 50);
			float[] adashLine = {8, 4};
			// Dashes 8 px on and 4 px off for the focus outline.
			DashPathEffect df = new DashPathEffect(adashLine, 3);
			p.setPathEffect(df);
		}
		
		public void setFocus(boolean value){
			showFocus = value;
		}

		public void setColor(int color){
			p.setColor(color);
		}
		
		short angle;
		RectF oval;
		
		public void onDraw(Canvas c){
			
			try{
				super.onDraw(c);
			}catch (Exception npe) {
				Log.w("ElementImage onDraw","Recycled bitmap");
			}
			
			int w = getWidth();
			int h = getHeight();
			
			// spinner while a remote image is loading
			if (resource != null && resource.loading_remote){
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);
				
				// A grey disc of radius 23 with a dark 45 degree wedge in a 40 px square; the
				// wedge advances 8 degrees per frame and wraps at 360, one turn per 45 frames.
				int cx = w/2, cy = h/2;
				
				oval.set(cx-20, cy-20, cx+20, cy+20);
				p.setColor(0xccbababa);
				c.drawCircle(cx, cy, 23, p);
				p.setColor(0xcc0a0a0a);
				c.drawArc(oval, angle, 45, true, p);
				
				angle+=8;
				if (angle >= 360) angle = 0;
			}
			
			if (showFocus){
				p.setStrokeWidth(1);
				p.setStyle(Paint.Style.STROKE);
				c.drawRect(0,0,getWidth()-1, getHeight()-1,p);
			}
			
			// Requests another frame after every draw, which keeps the spinner moving; it runs
			// even when nothing is loading.
			invalidate();
			
			
		}
		
	}
	
	//if per_w <= 0, per_w = resource.scale
	public int getPerW(){
		// e.g. per_w 0 with a resource scale of 50 gives 50, so a 320 px container yields width
		// 160.
		return (per_w <= 0 && resource != null?resource.scale:per_w);
	}
	
}
