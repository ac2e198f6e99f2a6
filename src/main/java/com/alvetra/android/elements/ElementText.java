/*
 * Shows a block of text inside a layout element. decode or the long constructor sets position,
 * font and colour, and one of the load methods then builds the text and applies it to a
 * FocusableTextView. The text comes from a literal string or from a text resource whose name may
 * be a {param} resolved through the active section. setSpan turns <b>...</b> markup into spans
 * coloured from the shared SectionManager shadings. touch, untouch and click act on the element
 * when it has an action and otherwise pass the event to its container; click also fills {self} and
 * {field} into the action parameter first.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementText extends Element 
{
	/**
	 * resource_name is either a resource file name or a {name} placeholder resolved at load time;
	 * resource_file is set only for the former.
	 */
	public String resource_name, resource_file;
	public String txt;
	/**
	 * Font style index passed to SectionManager.getFontSize when no explicit size has been set.
	 */
	public byte f;
	
	/**
	 * Explicit text colour from setTextColor; 0 means none, so the colour falls back to
	 * shadings[font_color].
	 */
	int color_font;
	/**
	 * Both are indices into SectionManager.instance.shadings; the bold one colours text inside <b>
	 * tags.
	 */
	public int font_color, font_bold_color;
	/**
	 * Explicit size from setTextSize; 0 or less uses the size of style f.
	 */
	short font_size;
	/**
	 * -1 means no field, so click leaves {field} in the parameter unreplaced.
	 */
	byte field_index;
	
	protected String field_id;
	ResourceText resource;
	SpannableString text;

	public ElementText(Activity activity) 
	{
		super(activity);
		view=new FocusableTextView(SectionManager.instance.activity,this);
		
		type=TYPE_TEXT;
		allowChildren=true;
	}
	
	public void decode(DataInputStream input) throws Exception
	{
		// The reads must follow the stream order: base fields, then resource name, field id, x
		// percent, font style and the two colour indices, each colour read as a signed byte.
		super.decode(input);
		//LEITURA DOS ATRIBUTOS ESPECÃFICOS DO ELEMENTO
		resource_name=Util.getString(input);
		if (resource_name!=null)
		{
			if (!resource_name.startsWith("{"))
				resource_file=resource_name;
		}
		field_index=-1;
		field_id=Util.getString(input);
		// A negative x percentage is clamped to 0, and a negative font style selects the section
		// default.
		per_x=input.readByte();
		if (per_x<0) per_x=0;
		f=input.readByte();
		if (f<0) f=Section.default_style_font;
		font_color=input.readByte();
		font_bold_color=input.readByte();
	}
	
	public ElementText(String id,String field,int x,int w,int horizontal,int back,int f,int fc,int fbc,Activity activity)
	{
		super(activity);
		resource_name=id;
		view=new FocusableTextView(SectionManager.instance.activity,this);
		if (id!=null)
		{
			
			if (!id.startsWith("{"))
				resource_file=resource_name;
		}
		field_index=-1;
		field_id=field;
		per_x=(byte)x;
		per_w=(byte)w;
		halign_child=(byte)horizontal;
		// A back value of 255 becomes -1 as a byte, which load treats as no background.
		shading=(byte)(back & 0xff);
		this.f=(byte)(f<0?Section.default_style_font:f);
		font_color=fc;
		font_bold_color=fbc;
		halign_child=(byte)horizontal;
		
		type=TYPE_TEXT;
	}
	
	public ElementText copy()
	{
		ElementText newtext;
		newtext=new ElementText(activity);
		newtext.copyFrom(this);
		//OS ATRIBUTOS ABAIXO NÃO ESTÃO SENDO COPIADOS NA AUS CHAMADA
		//copyfrom, POR ISSO TEMOS QUE COPIÆ-LOS AQUI
		newtext.field_index=field_index;
		newtext.field_id=field_id;
		newtext.resource_name=resource_name;
		newtext.resource_file=resource_file;
		newtext.f=f;
		newtext.font_color=font_color;
		newtext.font_bold_color=font_bold_color;
		
		return newtext;
	}
	
	public void load(int width)
	{
		// An invisible element takes no height and is removed from layout with GONE.
		if (invisible)
		{
			height=0;
			view.setVisibility(View.GONE);
		}
		else
		{
			((FocusableTextView)view).setSingleLine(false);
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			((TextView)view).setTextSize(font_size>0?font_size:SectionManager.instance.getFontSize(f));
			
			// A literal txt takes precedence over any resource.
			if (txt==null)
			{
				try
				{
					String resource_filename;
					// "{logo}" is stripped to "logo" and looked up with getParam on the active
					// section; any other name is used as the file name directly. Without a name, the
					// resource that setContent gave (a remote field's) is loaded.
					if (resource_name!=null && resource_name.startsWith("{"))
						resource_filename=SectionManager.instance.getActiveSection().getParam(resource_name.substring(1,resource_name.length()-1));
					else
						resource_filename=resource_name;
					
					if (resource_name!=null)
						resource=(ResourceText)SectionManager.instance.getResourceByFileName(resource_filename);
					// If no resource was ever set, this throws, the exception is only printed, and
					// text keeps its previous value.
					resource.load();
					text=setSpan(resource.text);
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
				text=setSpan(new String(txt));
			
			// this.width is per_w percent of the given width, e.g. per_w 50 of 720 gives 360; the
			// final width set below subtracts left, which this overload does not recompute.
			this.width=per_w*width/100;
			
			view.setMinimumWidth(this.width);
			((TextView)view).setWidth(this.width);
			if (halign_child==CENTER)
				((TextView)view).setGravity(Gravity.CENTER_HORIZONTAL);
			else if (halign_child==RIGHT)
				((TextView)view).setGravity(Gravity.RIGHT);
			
			((TextView)view).setText(text, TextView.BufferType.SPANNABLE);
			((TextView)view).setTextColor(color_font!=0?color_font:SectionManager.instance.shadings[font_color].color1);
			
			// Only shading indices 0 to 254 set a background; otherwise the view keeps whatever
			// shading it already had.
			if (shading>=0 && shading<255)
				((FocusableTextView)view).setColor(SectionManager.instance.shadings[shading]);
			
			((TextView)view).setWidth(this.width-left);
			((TextView)view).setMaxWidth(this.width-left);
			
			setClickListener();
		}
	}
	
	/**
	 * Shows a given string instead of txt or a resource, and unlike load(int) also computes left
	 * from per_x, e.g. per_x 10 of width 720 gives 72, without subtracting it from the view width.
	 */
	public void load(int width,String txt)
	{
		if (invisible)
		{
			height=0;
			view.setVisibility(View.GONE);
		}
		else
		{
			((FocusableTextView)view).setSingleLine(false);
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			((TextView)view).setTextColor(color_font!=0?color_font:SectionManager.instance.shadings[font_color].color1);
			((TextView)view).setTextSize(font_size>0?font_size:SectionManager.instance.getFontSize(f));
			
			text=setSpan(txt);
			
			left=per_x*width/100;
			this.width=per_w*width/100;
			
			view.setMinimumWidth(this.width);
			((TextView)view).setWidth(this.width);
			
			if (halign_child==CENTER)
				((TextView)view).setGravity(Gravity.CENTER_HORIZONTAL);
			else if (halign_child==RIGHT)
				((TextView)view).setGravity(Gravity.RIGHT);
			
			((FocusableTextView)view).setText(text, TextView.BufferType.SPANNABLE);
			((TextView)view).setTextColor(color_font!=0?color_font:SectionManager.instance.shadings[font_color].color1);
			
			if (shading>=0 && shading<255)
				((FocusableTextView)view).setColor(SectionManager.instance.shadings[shading]);
			
			setClickListener();
		}
	}
	
	// Strips <b>...</b> tags and colours the enclosed text with the bold colour
	public SpannableString setSpan(String text)
	{
		int text_span;
		char c;
		try
		{
			text_span=0;
			int text_len=text.length();
		
			// Empty input returns null, and so does null input, whose exception from length() is
			// caught below.
			if (text_len!=0)
			{
				boolean tag=false;
				String tag_string="";
				int color_start=-1;
				StringBuffer new_text = new StringBuffer();
				int position=-1;
				Vector spans = new Vector();
								
				// For a<b>bc</b>d the result is abcd with one span from 1 to 3 covering bc; any
				// other tag is dropped, a > outside a tag is kept, and a < that is never closed
				// drops the rest of the text.
				while (text_span<text_len)
				{
					c=text.charAt(text_span);
					switch (c)
					{
						case '<': 
							tag=true;
							tag_string="";
							break;
						case '>':
							if (!tag)
								new_text.append(c);
							else
							{
								tag=false;
								if (tag_string.equals("b"))
								{
									// A second <b> before the closing tag restarts the span; a <b>
									// that is never closed adds no span.
									color_start=new_text.length();
									position=0;
								}
								else if (color_start>=0 && tag_string.equals("/b"))
								{
									// Each span is {kind, start, end}, where kind 1 is the bold
									// colour; a </b> without an open <b> is ignored.
									int span[]=new int[3];
									span[0]=1;
									span[1]=color_start;
									span[2]=new_text.length();
									spans.addElement(span);
									color_start=-1;
								}
							}
							tag_string="";
							break;
						default:
							if (!tag)
								new_text.append(c);
							else
								tag_string+=c;
					}
					text_span++;
					position++;
				}
				
				SpannableString spannable_st=new SpannableString(new_text);
							
				for (int i=spans.size()-1;i>=0;i--)
				{
					int span[]=(int[])spans.elementAt(i);
					switch (span[0])
					{
						case 1:
							// The bold colour is looked up while the spans are built, so
							// setTextColorBold must be called before load to take effect.
							spannable_st.setSpan(new ForegroundColorSpan(SectionManager.instance.shadings[font_bold_color].color1), span[1], span[2], 0);
							break;
					}
				}
				
				return spannable_st;
			}
			return null;
		}catch (Exception e)
		{
			try
			{
				e.printStackTrace();
				return null;
			}
			catch (Exception e2){e2.printStackTrace();}
		}
		
		return null;
	}
	
	/**
	 * The colour is only applied on the next load call.
	 */
	public void setTextColor(int color)
	{
		color_font=color;
	}
	
	/**
	 * Takes a shading index, not a colour value, since setSpan indexes shadings with it.
	 */
	public void setTextColorBold(int color)
	{
		font_bold_color=color;
	}
	
	public void setTextSize(int size)
	{
		font_size=(short)size;
	}
	
	/**
	 * Always returns false; a non-focusable element clears the shared focus instead of drawing its
	 * own.
	 */
	public boolean setFocus(boolean value)
	{
		if (!isFocusable)
		{
			Element.resetFocus();
		}
		else
		{
			if (view!=null)
			{
				((FocusableTextView)view).setFocus(value);
				view.invalidate();
			}
		}
		return false;
	}
	
	public void touch()
	{
		if (!invisible)
		{
		    // Only actions 1 to 254 show the focus outline, whereas click also accepts action 0.
		    if (action>0 && action<255)
			{
				((FocusableTextView)view).setFocus(true);
				view.invalidate();
			}
			else if (container!=null)
				container.touch();
		}
	}
	
	public void untouch()
	{
		if (!invisible)
		{
		    if (action>0 && action<255)
			{
				((FocusableTextView)view).setFocus(false);
				view.invalidate();
			}
			else if (container!=null)
				container.untouch();
		}
	}

	public void click()
	{
	    // {self} becomes the current view text; in a data-view section {field} becomes the
	    // collection text at this element's item and field, and the item is selected only if none
	    // is selected yet.
	    if (action>=0 && action<255 && parameter!=null)
	    {
	    	String parameterModified= parameter.replace("{self}", ((FocusableTextView)view).getText());
			if (SectionManager.instance.section.sectionType==Section.TYPE_DATAVIEW)
			{
				DataViewSection dvs = (DataViewSection)SectionManager.instance.section;
				if (field_index>=0)
					parameterModified= parameterModified.replace("{field}",dvs.collection.getText(item_index, field_index));
				if (dvs.selected_item==-1)
					dvs.selected_item=(short)item_index;
			}
			SectionManager.instance.doCommand(action, parameterModified);
	    }
		else if (container!=null)
			container.click();
	}
	
	/**
	 * TextView that paints an optional shading behind its text and a dashed outline while focused.
	 */
	public class FocusableTextView extends TextView
	{
		boolean showFocus;
		public ElementText	parent;
		Paint p;
		Shading bg_shading;

		public FocusableTextView(Context context,ElementText parent)
		{
			super(context);
			this.parent=parent;
			p=new Paint();
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.STROKE);
			// Dashes of 8 pixels on and 4 off, starting 3 pixels into the pattern.
			float[] path = {8,4};
			DashPathEffect pathfx = new DashPathEffect(path, 3);
			p.setPathEffect(pathfx);
			path=null;
		}
		
		public boolean onTouchEvent(MotionEvent event)
		{
			return super.onTouchEvent(event);
		}
		
		public void setFocus(boolean value)
		{
			showFocus=value;
		}
		
		public void setColor(Shading shading)
		{
			bg_shading=shading;
		}
		
		 public void onDraw (Canvas c) 
		 {
			 // The background is drawn before super.onDraw so the text lands on top, and the
			 // outline after it so it is not covered; the -1 keeps the right and bottom edges
			 // inside the view.
			 if (bg_shading!=null)
			 {
				 bg_shading.drawRect(c,0,0,getWidth()-1,getHeight()-1);
			 }
			 
			 super.onDraw(c);
			 
			 if (showFocus)
	        {
				 c.drawRect(0,0,getWidth()-1,getHeight()-1,p);
	        }
		 }
		 
		 public void unload()
		 {
			p=null;
		 }
	}
	
	public void unload(boolean keepContent)
	{
		super.unload(keepContent);
		
		// activity is cleared even when keepContent is true; only the resource, text and view
		// contents depend on the flag.
		activity=null;
		
		if (!keepContent)
		{
			if (resource!=null)
				resource.unload();
			
			txt=null;
			text=null;
			
			if (view!=null)
			{
				((TextView)view).setText(null);
				((FocusableTextView)view).unload();
			}
		}
	}
}
