/*
 * Describes a fill style: solid, one of four two-colour linear gradients, or a button highlight.
 * It paints rectangles and rounded rectangles with that style through one reused Paint. Values
 * come either from set or from decode reading a binary stream. Each draw chooses its shader from
 * type and color1/color2. Gradient draws build a new LinearGradient over the shape's bounds, while
 * solid fills clear the shader. A transparent type, or any type outside the constants, draws
 * nothing because no switch has a default.
 */
package com.alvetra.android.caponate;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Shader;

import java.io.DataInputStream;
import java.io.IOException;

public class Shading {

	public final static byte FILL_TRANSPARENT = 0;
	public final static byte FILL_SOLID = 1;
	public final static byte FILL_DEGREE_UP_DOWN = 2; 
	public final static byte FILL_DEGREE_DOWN_UP = 3;
	public final static byte FILL_DEGREE_LEFT_RIGHT = 4; 
	public final static byte FILL_DEGREE_RIGHT_LEFT = 5;
	public final static byte FILL_BUTTON_HIGHLIGHT = 6; 

	/**
	 * One of the FILL_ constants below; any other value makes both draw methods paint nothing.
	 */
	public byte type;
	public int color1;
	public int color2;
	
	/**
	 * Shared by every draw, so shader, style and alpha left by one call carry into the next; each
	 * draw therefore starts by setting FILL.
	 */
	Paint paint = new Paint();

	public void set( byte type, int color1, int color2 ) {
		this.type = type;
		this.color1 = color1;
		this.color2 = color2;
		paint.setStyle( Style.FILL );
		paint.setAntiAlias( true );
	}
	
	/**
	 * Reads one type byte, then the colours that type needs: two for gradients and highlight, one
	 * for solid, none for transparent or unknown types. Unknown types keep the old colours. Each
	 * colour is made fully opaque, so 0x00336699 becomes 0xFF336699.
	 */
	public void decode(DataInputStream dis) throws IOException {
		type = dis.readByte();
		
		switch( type ) {
		case FILL_DEGREE_UP_DOWN:
		case FILL_DEGREE_DOWN_UP:
		case FILL_DEGREE_LEFT_RIGHT:
		case FILL_DEGREE_RIGHT_LEFT:
		case FILL_BUTTON_HIGHLIGHT:
			color1 = dis.readInt() | 0xFF000000;
			color2 = dis.readInt() | 0xFF000000;
			break;
		case FILL_SOLID:
			color1 = dis.readInt() | 0xFF000000;
			break;
		case FILL_TRANSPARENT:
			break;
		}
		
	}

	public void drawRect( Canvas canvas, int left, int top, int right, int bottom ) {

	    paint.setStyle(Style.FILL);
	    switch (type) {
	      case FILL_SOLID:
	    	paint.setShader(null);
	    	paint.setColor( this.color1 );
	        canvas.drawRect(left, top, right, bottom, paint);
	        break;
	      case FILL_DEGREE_UP_DOWN:
	        // Both x coordinates are left, so colour changes only with y: color1 at the top,
	        // color2 at the bottom.
	        paint.setShader(new LinearGradient(left, top, left, bottom, color1, color2,
	            Shader.TileMode.REPEAT));
	        canvas.drawRect(left, top, right, bottom, paint);
	        break;
	      case FILL_DEGREE_DOWN_UP:
	        paint.setShader(new LinearGradient(left, top, left,bottom, color2, color1,
	            Shader.TileMode.REPEAT));
	        canvas.drawRect(left, top, right, bottom, paint);
	        break;
	      case FILL_DEGREE_LEFT_RIGHT:
	        // The gradient runs from the top-left corner to the bottom-right corner, so colour
	        // varies along both axes.
	        paint.setShader(new LinearGradient(left, top, right, bottom, color1, color2,
	            Shader.TileMode.REPEAT));
	        canvas.drawRect(left, top, right, bottom, paint);
	        break;
	      case FILL_DEGREE_RIGHT_LEFT:
	        paint.setShader(new LinearGradient(left, top, right, bottom, color2, color1,
	            Shader.TileMode.REPEAT));
	        canvas.drawRect(left, top, right, bottom, paint);
	        break;
	      case FILL_BUTTON_HIGHLIGHT:
		      // Vertical gradient with color2 at the top, then a white layer at alpha 32 of 255
		      // over the top half; for top 10, bottom 50 that half ends at 30.
		      paint.setStyle(Style.FILL);
		      paint.setShader(new LinearGradient(left, top, left, bottom, color2, color1,
		          Shader.TileMode.REPEAT));
		      canvas.drawRect(left, top, right, bottom, paint);
		      paint.setShader(null);
		      paint.setColor(0xFFFFFFFF);
		      paint.setAlpha(32);
		      canvas.drawRect(left, top, right, (top+bottom)/2, paint);
		      // Alpha goes back to 255 because the Paint is shared; otherwise later solid fills
		      // would come out faint.
		      paint.setAlpha(255);
	        break;
	    }
	  }

	public void drawRoundRect( Canvas canvas, RectF rectf, int radius_x, int radius_y, int color_border ) {
		// Fill first, then a 1-pixel border on top, without the fill's gradient. The fill variant
		// resets the style to FILL, so the STROKE left here does no harm.
		drawRoundRect(canvas, rectf, radius_x, radius_y);
	    paint.setShader(null);
	    paint.setAntiAlias(true);
	    paint.setStyle(Style.STROKE);
	    paint.setStrokeWidth(1);
	    paint.setColor(color_border);
	    canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
	}
	
	/**
	 * Same fill types as drawRect, but bounded by a RectF with rounded corners.
	 */
	public void drawRoundRect( Canvas canvas, RectF rectf, int radius_x, int radius_y ) {

	    paint.setStyle(Style.FILL);
	    switch (type) {
	      case FILL_SOLID:
		    	paint.setShader(null);
		    	paint.setColor( color1 );
		        canvas.drawRoundRect( rectf, radius_x, radius_y, paint );
	        break;
	      case FILL_DEGREE_UP_DOWN:
	        paint.setShader(new LinearGradient(rectf.left, rectf.top, rectf.left, rectf.bottom, color1, color2,
	            Shader.TileMode.REPEAT));
	    	canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
	        break;
	      case FILL_DEGREE_DOWN_UP:
	        paint.setShader(new LinearGradient(rectf.left, rectf.top, rectf.left, rectf.bottom, color2, color1,
	            Shader.TileMode.REPEAT));
	    	canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
	        break;
	      case FILL_DEGREE_LEFT_RIGHT:
	        paint.setShader(new LinearGradient(rectf.left, rectf.top, rectf.right, rectf.bottom, color1, color2,
	            Shader.TileMode.REPEAT));
	    	canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
	        break;
	      case FILL_DEGREE_RIGHT_LEFT:
	        paint.setShader(new LinearGradient(rectf.left, rectf.top, rectf.right, rectf.bottom, color2, color1,
	            Shader.TileMode.REPEAT));
	    	canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
	        break;
	      // Here the highlight gradient puts color1 at the top.
	      case FILL_BUTTON_HIGHLIGHT:
		      paint.setStyle(Style.FILL);
		      paint.setShader(new LinearGradient(rectf.left, rectf.top, rectf.left, rectf.bottom, color1, color2,
		          Shader.TileMode.REPEAT));
		      canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
		      paint.setShader(null);
		      // The clip keeps the white layer to the upper half while it follows the rounded
		      // corners; save and restore confine the clip to this draw.
		      canvas.save();
		      paint.setColor(0xFFFFFFFF);
		      paint.setAlpha(32);
		      canvas.clipRect(rectf.left, rectf.top, rectf.right, (rectf.top+rectf.bottom)/2, Op.INTERSECT);
		      canvas.drawRoundRect(rectf, radius_x, radius_y, paint);
		      canvas.restore();
		      paint.setAlpha(255);
	        break;
	    }
	}

}
