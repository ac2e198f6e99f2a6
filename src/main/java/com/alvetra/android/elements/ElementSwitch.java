/*
 * Shows just one of its child elements, using value as an index into elements. For a parameter of
 * the form "(column) …", load first reads value from the items table at the selected item's
 * capoID, taken from the saved id, else the section's selected row, else row 0. It then builds the
 * layout and loads only the chosen child, by type, with width from per_w and horizontal placement
 * from halign_parent. set matches a "{reference} n" parameter, stores n, runs the switch's action
 * with {self} replaced and refreshes, which reloads. ElementSearchContainer reads value and
 * reference to build filters and can reset value to 0.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementSwitch extends ElementBody
{
	public ElementSwitch(Activity activity)
	{
		super(activity);
		type = TYPE_SWITCH;
	}
	
	public void decode (DataInputStream dis) throws Exception
	{
		super.decode(dis);
		reference = Util.getString(dis);
		field = Util.getString(dis);
		// value is used as an index into elements, so it must lie within the children, or
		// elementAt throws.
		value = dis.readByte();
	}
	
	public void load(Section container, int width_container)
	{
		// SET ELEMENT VALUE WITH THE DATABASE INFORMATION
		String delimiter = " ";
		// The first space-separated token is used. If parameter starts with '(', that token
		// without its first and last characters is a column read for the selected item, e.g.
		// "(done) x" reads column done. A switch without a parameter reads nothing.
		String field = parameter == null ? "" : parameter.split(delimiter)[0];
		if(parameter != null && parameter.charAt(0) == '(')
		{
			try
			{
				
				// Strips the surrounding characters, e.g. "(done)" becomes done.
				field = field.substring(1,field.length()-1);
				int selectedItem;
				// A saved id skips the cursor lookup.
				if(idSaved)
					selectedItem = selectedItemId;
				else
					{
					int idIndex = ((DataViewSection)container).collection.getFieldIndex("capoID");
					// When the selected position cannot be read, for example when no item is
					// selected (-1), the first row's capoID is used.
					try{
						((DataViewSection)container).collection.cursor.moveToPosition(((DataViewSection)container).selected_item);
						selectedItem = ((DataViewSection)container).collection.cursor.getInt(idIndex);
					}catch(Exception e){
						((DataViewSection)container).collection.cursor.moveToPosition(0);
						selectedItem = ((DataViewSection)container).collection.cursor.getInt(idIndex);
					}
				}
				
				// The read gives the section's cursor back, so the section's rows stay.
				Cursor cursor = ((DataViewSection)container).collection.cursor;
				((DataViewSection)container).collection.doSQL("SELECT "+field+" FROM items WHERE capoID= "+selectedItem);
				Cursor read = ((DataViewSection)container).collection.cursor;
				((DataViewSection)container).collection.cursor = cursor;
				// The value is the first column of the first row; -1 leaves the current value
				// unchanged, and any failure is logged with the value kept.
				read.moveToFirst();
				int auxValue = read.getInt(0);

				if (auxValue!=-1)
					value = (byte) auxValue;
					
			}
			catch(Exception e)
			{
				Log.e("Switch", "Error on Switch");
			}
		}
		
		// Initialize the container
		
		
		section_container = container;
		// Both are stored so that refresh can reload with the same arguments.
		this.width_container = width_container;

		int nElements = elements.size();
		int cy = 0;
		init(width_container);
		
		try
		{
			// With no children, a full-width spacer 3 pixels high is added instead.
			if (nElements==0)
			{
				View v = new View(SectionManager.instance.activity);
				v.setMinimumWidth(width);
				v.setMinimumHeight(3);
				layout.addView(v, width, 3);
			}
			else
			{
				// Only the child selected by the current value is shown
				Element e = elements.elementAt(value);
					
				// The child's width is a percentage of the container, e.g. perW 50 of 600 gives
				// 300 pixels.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((e.getPerW()*width_container/100),RelativeLayout.LayoutParams.WRAP_CONTENT);
				e.view.setId(value);
				switch(e.halign_parent)
				{
					case LEFT:
					{
						// A LEFT child is offset by per_x percent, e.g. 10 of 600 gives a 60-pixel
						// left margin.
						if (e.per_x>0)
							lp.setMargins(e.per_x*width_container/100, 0, 0, 0);			
						break;
					}
					case CENTER:
					{
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					}
					case RIGHT:
					{
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					}
				}
				e.view.setLayoutParams(lp);

				// Each child type is loaded with its own call; nested bodies, tables, rows and
				// switches also receive the container section.
				switch(e.type)
				{
					case TYPE_IMAGE:
					{
						ElementImage ei = (ElementImage)e;
						ei.load(width);
						ei.refresh();
						// An image's layout height is set from its height after refresh.
						lp.height = ei.height;
						break;
					}
					case TYPE_TEXT:
					{
						ElementText et = (ElementText)e;
						// A resource name in braces is looked up as a parameter of the container
						// section.
						if (et.resource_name != null && et.resource_name.startsWith("{"))
						{
							et.resource_file = container.getParam(et.resource_name.substring(1,et.resource_name.length()-1));
						}
						if (et.font_color < 0)
							et.font_color = default_color_font;
						if (et.font_bold_color < 0)
							et.font_bold_color = default_color_font_bold;
						
						et.load(width);
						break;
					}
					case TYPE_TEXTFIELD:
					{
				
						TextField tf = (TextField)e;
						tf.load(width);
						cy += tf.view.getBottom();
						break;
					}
					case TYPE_LINE:
					{
						ElementLine el = (ElementLine)e;
						el.load(width);
						el.setColor(Section.default_style_font_color);
						break;
					}
					case TYPE_BODY:
					{
						ElementBody ebody = (ElementBody)e;
						ebody.load(container, width);
						break;
					}
					case TYPE_TABLE:
					{	
						ElementTable etab = (ElementTable)e;
						etab.load(container, width);
						break;
					}
					case TYPE_ROW:
					{	
						ElementRow erow = (ElementRow)e;
						erow.load(container, width);
						break;
					}
					case TYPE_CALCULATION:
					{
						ElementCalculation ec = (ElementCalculation)e;
						if (ec.font_color < 0)
							ec.font_color = default_color_font;
						ec.load(width);
						break;
					}
					case TYPE_SWITCH:
					{
						ElementSwitch eswitch = (ElementSwitch)e;
						eswitch.load(container, width);
						break;
					}
					default:
					{
						break;
						
					}
				}
				
				// Only a child that has a view is added, with the same id.
				if (e.view != null)
				{
					e.view.setId(value);
					layout.addView(e.view, lp);
				}
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	
	public void set(String parameter)
	{	
		String delimiter = " ";
		// Only a first token in braces is handled, e.g. "{lights} 1"; the second token must parse
		// as a byte.
		String ref = parameter.split(delimiter)[0];
		
		if(ref.charAt(0) == '{')
		{
			ref = ref.substring(1,ref.length()-1);
			byte val = Byte.parseByte(parameter.split(delimiter)[1]);
		
			if (ref.equals(reference))
			{
				value = val;
				// The shown child is cleared before the command runs and refresh reloads the new
				// choice.
				layout.removeAllViews();
				// e.g. a parameter "(state) {self}" with value 1 becomes "(state) 1".
				String param = this.parameter == null ? null : this.parameter.replace("{self}", value+"");
				SectionManager.instance.doCommand(action, param);
				refresh();
			}
		}
	}
	
	public void refresh()
	{
		// Reloads, then counts only the shown child's view height after its own refresh.
		load(this.section_container,this.width_container);
		content_height = 0;
		// Content height counts only the child that is shown; the spacer of no children counts none.
		if (elements.isEmpty())
			return;
		Element e = elements.elementAt(value);
		e.refresh();
		if (e.view != null)
			content_height += e.view.getHeight();
	}
	
	/**
	 * A click on the switch itself does nothing.
	 */
	public void click()
	{		
	}

	public void unload(boolean keep_elements)
	{
		System.out.println("ElementSwitch Unload");
		
		super.unload(keep_elements);
	}
	
	/**
	 * Copies reference, field, value and the children, re-pointing each child at the new switch.
	 */
	public ElementSwitch copy()
	{
		ElementSwitch newbody = new ElementSwitch(activity);
		newbody.copyFrom(this);
		
		newbody.reference = reference;
		newbody.field = field;
		newbody.value = value;
	
		int nElements = elements.size();
		for (int i=0;i<nElements;i++)
		{
			Element e = elements.elementAt(i).copy();
			newbody.elements.addElement(e);
			e.container = newbody;
		}
		return newbody;
	}
	
	int width_container;
	/**
	 * Saved by load for use by refresh.
	 */
	Section section_container;
	/**
	 * Index of the child that is shown.
	 */
	public byte value;
	/**
	 * Matched by set and by the search container's input walk.
	 */
	public String reference;
	public String field; 
	
	
	/**
	 * When set, load uses selectedItemId as the item's capoID instead of reading it from the
	 * cursor.
	 */
	public boolean idSaved=false;
	public int selectedItemId = -1;
	
}
