/*
 * Shows a map callout: a white bubble with a grey border and a small tail pointing at a point,
 * holding an ElementBody view. The caller sets a width and a body, then calls load. load lays the
 * body out and adds the DialogBox background beneath the body view. setLocation places the body
 * above the point and gives the DialogBox the tail tip. onLayout repeats that placement after each
 * layout. With alwaysOnScreen set, a bubble that would cross the top edge is drawn below its tail
 * instead. unloadBody unloads the body and removes both views.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.elements.ElementBody;

public class MapDialogView extends RelativeLayout {

	DialogBox 					bg;
	public ElementBody			body;
	/**
	 * Height of the tail in pixels; offset_w below is the sideways run of its slanted edge.
	 */
	final short					offset_h = 15;
	final short					offset_w = 5;
	int							w;
	/**
	 * Gap between the map point and the tail tip, changeable through setOffset.
	 */
	short						offset_y = 30;
	/**
	 * Padding between the body view and the bubble edge on every side.
	 */
	final byte 					margin = 8;
	public int					item_x, item_y;
	boolean						alwaysOnScreen;

	/**
	 * Fills the whole parent and draws the bubble outline starting at the tail tip (x, y), which
	 * setLocation fills in.
	 */
	public class DialogBox extends View {
		Paint p = new Paint();
		Path path = new Path();
		int	x;
		int	y;
		
		public DialogBox(Context context) {
			super(context);
			p.setAntiAlias( true );
			p.setShadowLayer(10, 5, 5, 0x33A6A6A6);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Bubble size is the body's laid-out size plus the margin on each side; a 200×80 body
			// gives w=216, h=96, m_w=108.
			int w = MapDialogView.this.body.view.getWidth() + margin*2;
			int h = MapDialogView.this.body.view.getHeight() + margin*2;
			int m_w = w / 2;

			// background
			p.setColor( 0xFFFFFFFF );
			p.setStyle( Style.FILL );
			path.reset();
			path.moveTo( x, y );
			// Normal branch traced with w=216, h=96 from tip (x,y): (x+5,y-15), (x+108,y-15),
			// (x+108,y-111), (x-108,y-111), (x-108,y-15), (x-5,y-15), back to the tip; the flipped
			// branch mirrors this downward.
			if ( alwaysOnScreen && (y - h - offset_h < 0) ) {
				path.rLineTo(offset_w, offset_h);
				path.rLineTo(m_w-offset_w, 0);
				path.rLineTo(0, h);
				path.rLineTo(-w, 0);
				path.rLineTo(0, -h);
				path.rLineTo(m_w-offset_w, 0);
				path.rLineTo(offset_w, -offset_h);
			} else {
				path.rLineTo(offset_w, -offset_h);
				path.rLineTo(m_w-offset_w, 0);
				path.rLineTo(0, -h);
				path.rLineTo(-w, 0);
				path.rLineTo(0, h);
				path.rLineTo(m_w-offset_w, 0);
				path.rLineTo(offset_w, offset_h);
			}
			canvas.drawPath( path, p );

			// border
			p.setColor( 0xFF707070 );
			p.setStyle( Style.STROKE );
			p.setStrokeWidth( 1 );
			// The same path is stroked after filling so the 1-pixel border lies on top; the shadow
			// set in the constructor applies to both passes.
			canvas.drawPath( path, p );

		}
	}

		//	Constructeurs

	public MapDialogView( Context context ) {
		super(context);
		bg = new DialogBox(context);   
	}

	/**
	 * Afterwards the instance has no body or background, and isInside returns false.
	 */
	public void unload() {
		unloadBody();
		body = null;
		bg = null;
	}

	public void setAlwaysOnScreen( boolean alwaysOnScreen ) {
		this.alwaysOnScreen = alwaysOnScreen; 
	}
	
	public void refresh() {
		if ( body != null )
			body.refresh();
	}

	public void setWidth( int w ) {
		this.w = w;
	}

	public void setBody( ElementBody body ) {
		this.body = body;
	}

	/**
	 * Resets the body's action to -1 and its parameter to null, and detaches both child views so
	 * load can add them again.
	 */
	public void unloadBody() {
		if ( body != null ) {
			body.unload();
			body.action = -1;
			body.parameter = null;
		}
		removeAllViews();
	}

	public void setContent( ResourceCollection resource, int resource_id ) {
		if ( body != null ) {
			body.setContent( resource, resource_id );
		}
	}

	public void load( Section section_link ) {
		if ( body != null ) {
			// The body is laid out at 95% of the width from setWidth; w=300 gives 285.
			int width_container = (int)(w * 0.95f);
			body.load( section_link, width_container );
			body.refresh();
			// The background is added before the body view, so it is drawn underneath it.
			addView( bg, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );
			addView( body.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
		}
	}

	public void setOffset( int h ) {
		offset_y = (short)h;
	}

	public void setLocation( int x, int y ) {

		if ( body == null )			// parano
			return;
		
		item_x = x; item_y = y;
		// This local w is half the body width, used to centre the body on x, and hides the field
		// w.
		int w = body.view.getWidth() / 2;
		int h = body.view.getHeight();

		// adapte la position à la taille totale
		y -= ( h + offset_h + offset_y + margin );
		// Flipped when the bubble (the body plus margin) would cross the top edge, as onDraw does.
		if ( alwaysOnScreen && y < margin ) {
			// Inside the flipped bubble, which hangs below its tail tip at item_y - offset_y.
			y = item_y - offset_y + offset_h + margin;
		}
		// Example: item at (100,400), body 200×80 with content_height 80, offset_y 30: y =
		// 400-(80+15+30+8) = 267, bounds (0,267)-(200,347), tail tip (100,370).
		body.setBounds( x - w, y, x + w, y + body.content_height );
		
		// la fenetre avec le curseur en bas
		bg.x = x;
		// The tail tip always sits offset_y above the item, whether or not the bubble is flipped.
		bg.y = item_y - offset_y;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if ( body != null ) {
			this.body.refresh();
			// Runs placement again after each layout pass, because setLocation reads the body
			// view's measured width and height.
			this.setLocation( this.item_x, this.item_y );
		}
	}
	
	public boolean isInside( int x, int y ) {
		// si la fenetre n'existe pas, pas de touche possible
		boolean result = false;
		if ( body == null )	return result;
		if ( bg == null )	return result;
		
		// With a 200×80 body and tail at (100,370), bg_h is 96 and bg_w 108, so y from 259 to 370
		// and x from -8 to 208 count as inside.
		int bg_h = body.view.getHeight() + (margin * 2);
		int bg_w = body.view.getWidth() / 2 + margin;
		// Tests only the upward bubble, half the bubble's width on each side of the tail.
		result = ( y <= bg.y && y >= bg.y - bg_h - offset_h );
		result &= ( x >= bg.x - bg_w &&  x <= bg.x + bg_w );
		return result;
	}

}
