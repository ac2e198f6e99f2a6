/*
 * Builds a touchable button element: the element object keeps the text, colors and action, while
 * its inner ButtonView, a RelativeLayout holding one TextView, paints the background and border.
 * Most setters forward to ButtonView, which keeps arrays indexed by an active flag (0 normal, 1
 * pressed) for shading and border color, and the element keeps a matching pair of text colors.
 * load(width) must run after the text and styling are set, because it installs the touch listener,
 * sizes the view and adds the label. A press marks the button active through setFocus, and a
 * release runs the action through the handler or SectionManager.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;

public class ElementButton extends Element{

	String text;
	boolean hasFocus;
	/**
	 * Text color for the normal state at index 0 and the pressed state at index 1; setFocus picks
	 * the slot.
	 */
	int [] color_text = new int [2];
	
	public ElementButton(Activity activity){
		super(activity);
		view = new ButtonView(activity);
		isFocusable = true;
		type = TYPE_BUTTON;
	}
	
	/**
	 * Returns a fresh button for the same activity; text, colors, width and action are not carried
	 * over, so the copy needs its own setup and load.
	 */
	public ElementButton copy(){
		return new ElementButton(activity);
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setTextColor(int color){
		// Fills both state slots so the text keeps one color whether or not the button is pressed.
		color_text[0] = color_text[1] = color;
		((ButtonView)view).vText.setTextColor(color);
	}
	
	public void setTextSize(int size){
		((ButtonView)view).vText.setTextSize(size);
	}
	
	/**
	 * Builds a solid fill and stores it in the normal slot, or in the pressed slot when isActive
	 * is true.
	 */
	public void setBackgroundColor(int color, boolean isActive){
		Shading shading = new Shading();
		shading.set(Shading.FILL_SOLID,color,0);
		((ButtonView)view).setBackgroundShading(shading, isActive);
	}
	
	/**
	 * Two colors give a FILL_BUTTON_HIGHLIGHT shading instead of a solid one.
	 */
	public void setBackgroundColor(int color1, int color2, boolean isActive){
		Shading shading = new Shading();
		shading.set(Shading.FILL_BUTTON_HIGHLIGHT,color1,color2);
		((ButtonView)view).setBackgroundShading(shading, isActive);
	}
	
	public void setBackgroundShading(Shading shading, boolean isActive){
		((ButtonView)view).setBackgroundShading(shading, isActive);
	}
		
	public void setBorderColor(int color, boolean isActive){
		((ButtonView)view).setBorderColor(color, isActive);
	}
	
	/**
	 * border is a raw index into the six-entry border color array: 0 and 1 are the state colors, 2
	 * to 5 the per-side colors named by the COLOR_BORDER constants.
	 */
	public void setBorderColor(int color, int border){
		((ButtonView)view).setBorderColor(color, border);
	}
	
	public void load(int width) {
		
		ButtonView bv = ((ButtonView)view);
		
		bv.setClickable(true);
		
		// The listener returns false, so the touch is not consumed and the clickable view still
		// gets its normal handling.
		bv.setOnTouchListener( new View.OnTouchListener() {
			boolean dragged = false;
			long time; 
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// resetFocus runs before setFocus(true), so the pressed look is applied
						// last.
						resetFocus();
						setFocus(true);
						dragged = false;
						// Press time, used on release so that a drag shorter than 2000 ms still
						// counts as a tap.
						time = System.currentTimeMillis();
						break;
						
					case MotionEvent.ACTION_MOVE:       
						dragged = true;
						break;
						
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
						// Release, or a touch reported outside, returns the button to its normal
						// look before any command runs.
						setFocus(false);
						// a long drag does not trigger the button
						if (!dragged || System.currentTimeMillis() - time < 2000){
							// A set handler takes priority over the action. Example: pressed,
							// moved and released after 2500 ms gives no command; released after
							// 800 ms gives one even with moves.
							if (handler != null) handler.sendEmptyMessage(0);
							else SectionManager.instance.doCommand(action, parameter);
						}
						break;
					
					default:            
						break;
				} 
						
				// Redraw after every event so the current state slot is painted.
				view.invalidate();
				return false;
			}
		});
		
		// width must be stored before bv.load, which reads this outer field to size the label
		// margin and width.
		this.width = width;
		// ButtonView.setMinimumWidth also sets the label width to 96 percent, which bv.load then
		// overrides with 94 percent.
		bv.setMinimumWidth(width);
		
		// text must be set beforehand; a null text fails in ButtonView.load when it is converted
		// to characters.
		bv.load(text);			
		
		bv.setFocusable(true);
		bv.setFocusableInTouchMode(true);
		
	}
	
	public void refresh(){
		super.refresh();
		ButtonView b = (ButtonView)view;
		
		// Centers the label vertically by hand: with a 40 px button and a 20 px label, y is 10 and
		// the label spans 10 to 30.
		int y = (b.getHeight() - b.vText.getHeight())/2;
		
		b.vText.layout(b.vText.getLeft(), y, b.vText.getRight(), y + b.vText.getHeight());
	}
	
	public void setBounds(int left, int top, int right, int bottom){
		super.setBounds(left, top, right, bottom);
		// Re-centers the label for the new size.
		refresh();
	}
	
	/**
	 * Updates the element, the background slot and the text color together; always returns false.
	 */
	public boolean setFocus(boolean focus){
		super.setFocus(focus);
		hasFocus = focus;
		if (view != null){
			((ButtonView)view).setActive(focus);
			((ButtonView)view).vText.setTextColor(color_text[focus?1:0]);
			view.invalidate();
		}
		return false;
	}
	
	public void setTextColor(int color, boolean active){
		color_text[active?1:0] = color;
		// Stores the color for the given state and applies it at once only if that state is
		// current, so setting the pressed color leaves a resting button unchanged.
		if (active == hasFocus) ((ButtonView)view).vText.setTextColor(color);
	}
	
	/**
	 * ButtonView keeps the width in a byte; values above 127 wrap, e.g. 200 becomes -56.
	 */
	public void setBorderWidth(int bw){
		((ButtonView)view).setBorderWidth(bw);
	}
	
	/**
	 * type is BORDER_FULL (0) or an OR of the side bits, e.g. 5 draws top and bottom strips.
	 */
	public void setBorderType(int type){
		((ButtonView)view).setBorderType(type);
	}
	
	public void setGravity(int gravity){
		((ButtonView)view).vText.setGravity(gravity);
	}
	
	public void setRound(int round){
		((ButtonView)view).setRound(round);
	}
	
	
	public void setLight(boolean value){
		((ButtonView)view).setLight(value);
	}
	
	
	public class ButtonView extends RelativeLayout {
		
		public TextView vText;
    	
		public static final byte TYPE_BOX = 0;
	
		//type
		byte type;
	
		/**
		 * Background per state, index 0 normal and 1 pressed; onDraw reads the slot named by
		 * active, so the slot in use must be set.
		 */
		Shading [] shading = new Shading[2];
		public static final byte BORDER_FULL	= 0;
		public static final byte BORDER_TOP		= 1;
		public static final byte BORDER_LEFT	= 2;
		public static final byte BORDER_BOTTOM	= 4;
		public static final byte BORDER_RIGHT	= 8;
		
		public static final byte COLOR_BORDER_TOP	 = 2;
		public static final byte COLOR_BORDER_LEFT	 = 3;
		public static final byte COLOR_BORDER_RIGHT	 = 4;
		public static final byte COLOR_BORDER_BOTTOM = 5;
		
		//border
		int [] color_border = new int[6];
		byte border_width;
		byte border_type;
		//rounded rect
		byte round;
		
		//active state index
		byte active = 0;
    	//drawing
		RectF rect;
		Paint paint;
    	
		boolean light;
    	
		public ButtonView(Context context){
	         super(context);
	         
	         // A RelativeLayout skips onDraw by default; this turns the custom background drawing
	         // on.
	         setWillNotDraw(false);
	         
	         rect = new RectF();
	         paint = new Paint();
	         paint.setStyle(Paint.Style.FILL);
	         paint.setStrokeWidth(1);
	         paint.setAntiAlias(true);
	         vText = new TextView(context);
		}
	
		public void load(String text){
	    	   
	    	   // Configure the layout.
	         
	         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	        		 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);   
	         // A 3 percent left margin plus a 94 percent label width keeps the text inside the
	         // button: width 300 gives margin 9 and label 282 px.
	         lp.setMargins(width*3/100,0,0,0);
	         lp.addRule(RelativeLayout.CENTER_VERTICAL);
	         
	         vText.setMinimumWidth(width*94/100);
	         vText.setWidth(width*94/100);
	         
	         vText.setText(text.toCharArray(),0,text.length());   
	         
	         super.addView(vText, lp);
		}
		
		/**
		 * Drops the drawing state; onDraw reads these fields, so the view must not draw
		 * afterwards.
		 */
		public void unload(boolean removeBitmap){
			paint = null;
			rect = null;
			shading[0] = null;
			shading[1] = null;
			color_border = null; 
			shading = null;
			
		}
		
		public void setMinimumWidth(int minWidth) {
			super.setMinimumWidth(minWidth);
	        vText.setWidth(minWidth * 96 / 100);
		}
		
		public void setBackgroundShading(Shading shading, boolean isActive){
			this.shading[isActive?1:0] = shading;
		}
		
		public void setBorderColor(int color, boolean isActive){
			color_border[isActive?1:0] = color;
		}
		
		public void setBorderColor(int color, int border){
			color_border[border] = color;
		}
		
		public void setLight(boolean value){
			light = value;
			// Expects both state shadings to be assigned before light is turned on.
			if (shading != null && value){
				shading[0].type = Shading.FILL_BUTTON_HIGHLIGHT;
				shading[1].type = Shading.FILL_BUTTON_HIGHLIGHT;
			}
		}
		
		public void setBorderWidth(int bw){
			border_width = (byte)bw;
		}
		
		public void setBorderType(int type){
			border_type = (byte)type;
		}
		
		public void setRound(int round){
			this.round = (byte)round;
		}

	    	   /**
	        * The draw method.
	        * @param c The canvas on which the background will be drawn.
	        */
		public void onDraw(Canvas c) {
			// Reset to FILL because the BORDER_FULL branch leaves the paint in STROKE style.
			paint.setStyle(Paint.Style.FILL);
			
			int w = getWidth();
			int h = getHeight();
			
			rect.set(0, 0, w, h);
			rect.bottom = rect.bottom - rect.top;
			rect.top = 0;

			//BORDER
			if (round > 0){
				// round is a percentage of half the height: round 50 on a 40 px button gives r =
				// 50*40/200 = 10, and round 100 gives fully rounded ends.
				int r = (int)(round * rect.height() / 200);
				if (border_width == 0) shading[active].drawRoundRect(c,rect,r,r);
				else shading[active].drawRoundRect(c,rect,r,r,color_border[active]);
			}
			else{
				shading[active].drawRect(c,(int)rect.left,(int)rect.top,(int)rect.right,(int)rect.bottom);
				
				paint.setColor(color_border[active]);
				
				if (border_width > 0){
					// The full border is a stroke of the paint's 1 px width in the state color;
					// here border_width only has to be above 0.
					if (border_type == BORDER_FULL){
						paint.setColor(color_border[active]);
						paint.setStyle(Paint.Style.STROKE);
						c.drawRect(0,0,getWidth()-1, getHeight()-1,paint);
					}
					else{
						//TOP
						if ((border_type & BORDER_TOP) > 0){
							paint.setColor(color_border[COLOR_BORDER_TOP]);
							c.drawRect(0,0,w,border_width,paint);
						}
						
						//LEFT
						if ((border_type & BORDER_LEFT) > 0){
							paint.setColor(color_border[COLOR_BORDER_LEFT]);
							c.drawRect(0,0,border_width,h,paint);
						}
						
						//RIGHT
						if ((border_type & BORDER_RIGHT) > 0){
							paint.setColor(color_border[COLOR_BORDER_RIGHT]);
							c.drawRect(w-border_width,0,w,h,paint);
						}
						
						//BOTTOM
						if ((border_type & BORDER_BOTTOM) > 0){
							paint.setColor(color_border[COLOR_BORDER_BOTTOM]);
							c.drawRect(0,h-border_width,w,h,paint);
						}
					}
				}
			}
			
			super.onDraw(c);
		}
		
		public void setActive(boolean isActive){
			active = (byte)(isActive?1:0);
		}
	}

	@Override
	public void unload(boolean removeBitmap) {
		handler = null;
		// ButtonView.unload runs while view is still referenced; it is nulled below.
		if (view != null) ((ButtonView)view).unload(removeBitmap);
		if (view != null){
			((RelativeLayout)view).removeAllViews();
			view.destroyDrawingCache();
			view = null;
		}
		
		color_text = null;
	}
	
	
}
