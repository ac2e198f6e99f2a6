/*
 * Paints a Shading across the whole area of a RelativeLayout before its children are drawn.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ShadingRelativeLayout extends RelativeLayout {

	Shading shading;
	
	public ShadingRelativeLayout(Context context) {
		super(context);
	}

	public void setShading( Shading shading ) {
		// A layout skips onDraw while willNotDraw is set, so drawing is turned on only when a
		// shading is given, and off again for null.
		this.setWillNotDraw( shading == null );
		this.shading = shading;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ( this.shading != null )
			this.shading.drawRect( canvas, 0, 0, getWidth(), getHeight() );
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
