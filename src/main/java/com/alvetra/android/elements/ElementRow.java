/*
 * Lays out a row of body cells side by side inside a horizontally scrolling view. decode reads a
 * one-byte count and then that many bodies, and setContent hands one collection item to every
 * cell. load and refresh then place each cell's view in the shading layout. They chain cells by
 * view id so that cell i sits right of cell i-1, and take vertical alignment from the cell, or
 * from the row when the cell gives none of TOP, CENTER or BOTTOM. A click runs the row's action,
 * or passes up to the container when the row has no action.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;

import java.io.DataInputStream;
import java.util.Vector;

public class ElementRow extends Element
{
	public ElementRow(Activity activity)
	{
		super(activity);
		
		allowChildren = true;
		// Cells are added to containerLayout, not to the scroll view, so a row wider than the
		// screen scrolls as a whole.
		view = new HorizontalScrollView(activity);
		containerLayout = new ShadingRelativeLayout(activity);
		((HorizontalScrollView)view).addView(containerLayout);
		((HorizontalScrollView)view).setHorizontalScrollBarEnabled(true);
		// A negative shading index means load applies no shading; only values of 0 or more index
		// SectionManager's shadings.
		shading = -1;
		
		this.activity = activity;
		type = TYPE_ROW;
	}
	
	public void decode (DataInputStream dis) throws Exception
	{
		super.decode(dis);
		
		// The count is a signed byte, so at most 127 cells; a negative value makes the array
		// allocation throw.
		nBodies = dis.readByte();
		bodies = new ElementBody[nBodies];
		for (int i=0;i<nBodies;i++)
		{
			bodies[i] = new ElementBody(activity);
			// Each cell points back at this row, which is what its click bubbles up to.
			bodies[i].container = this;
			bodies[i].decode(dis);
		}
		
	}
	
	public void setContent(ResourceCollection collection, int item)
	{
		for (int i=nBodies-1;i>=0;i--)
		{
			// Every cell records the item index before filling its content from that item.
			bodies[i].item_index = item;
			bodies[i].setContent(collection, item);
		}
	}
	
	public void load(Section container, int width_container)
	{
		width = width_container;
		if (shading >= 0)
			containerLayout.setShading(SectionManager.instance.shadings[shading]);
		setClickListener();
		try
		{
			for (int i=0;i<nBodies;i++)
			{
				
				ElementBody eBody = bodies[i];
				eBody.container = this;
				// Ids start at 1 so that RIGHT_OF with i names the previous cell; for the first
				// cell the anchor 0 counts as no rule in RelativeLayout, so it starts at the left
				// edge.
				eBody.view.setId(i+1);
				// Cell width is per_w percent of the container width, e.g. per_w 25 with width 800
				// gives 200 pixels; height fills the row.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((eBody.per_w*width_container/100),RelativeLayout.LayoutParams.FILL_PARENT);
				// Each cell sits to the right of the previous one (ids are i+1)
				lp.addRule(RelativeLayout.RIGHT_OF, i);
				switch(eBody.valign_parent)
				{
					case TOP: break;
					case CENTER: lp.addRule(RelativeLayout.CENTER_VERTICAL);break;
					case BOTTOM: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
					// A cell with no alignment of its own takes the row's valign_child; anything
					// other than CENTER or BOTTOM leaves it at the top.
					default:
					{
						switch(this.valign_child)
						{
							case CENTER: lp.addRule(RelativeLayout.CENTER_VERTICAL);break;
							case BOTTOM: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
						}
					}
				}
				eBody.view.setLayoutParams(lp);
				
				eBody.load(container, width_container);
	
				// A view can have only one parent, so it is detached from this layout first;
				// repeated loads then do not throw on addView.
				containerLayout.removeView(eBody.view);
				containerLayout.addView(eBody.view,lp);
			}
		}
		catch(Exception e)
		{
			// An exception stops placement of the remaining cells; cells already added stay.
			e.printStackTrace();
		}
	}
	
	public void unload(boolean keep_elements)
	{
		containerLayout.removeAllViews();
		for (int i=0;i<nBodies;i++)
		{
			bodies[i].unload(keep_elements);
		}
	}
	
	public void unload()
	{
		containerLayout.removeAllViews();
		for (int i=0;i<nBodies;i++)
		{
			bodies[i].unload();
		}
	}
	
	public void click()
	{
		// Only a positive action makes the row handle the click; a handler, if set, takes
		// precedence over running the command.
		if (action > 0)
		{
			Element.resetFocus();
		
			if (handler != null)
			{
				handler.sendEmptyMessage(0);
			}
			else
			{
				// Inside a data view, a row within a body marks that body as the selected item,
				// but only if nothing is selected yet or the current data view type is 2.
				if (SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW && container.type == TYPE_BODY)
				{
					DataViewSection dvs = (DataViewSection)SectionManager.instance.section;
					if (dvs.selected_item==-1||dvs.currentDataView.type==2)
						dvs.selected_item = ((ElementBody)container).body_id;
				}
				SectionManager.instance.doCommand(action, parameter);
			}
		}
		else
		{
			// Without an action the click bubbles up to the container, if there is one.
			if (container != null)
				container.click();		
		}
		
	}
	
	public void addCell(ElementBody body)
	{
		// The array is rebuilt one longer, keeping the old order and putting the new cell last; it
		// also works when bodies is still null.
		Vector<ElementBody> v = new Vector<ElementBody>();
			
		if (bodies != null)
		{
			int len = bodies.length;
			for (int i=0;i<len;i++)
				v.addElement(bodies[i]);
		}
			
		v.addElement(body);
		nBodies = (byte)v.size();
		bodies = new ElementBody[nBodies];
		v.copyInto(bodies);

	}
	
	/**
	 * Cells are copied one by one and re-pointed at the new row, so the copy shares no cells with
	 * this one.
	 */
	public ElementRow copy()
	{
		ElementRow newrow = new ElementRow(activity);
		newrow.copyFrom(this);
		newrow.nBodies = nBodies;
		newrow.bodies = new ElementBody[nBodies];
		for (int i=0;i<nBodies;i++)
		{
			newrow.bodies[i] = bodies[i].copy();
			newrow.bodies[i].container = newrow;
		}
		return newrow;
	}
	
	public void refresh()
	{
		// Row height is the tallest cell content, e.g. cells of 40, 65 and 50 give 65.
		height = 0;
		for (int i=0;i<nBodies;i++)
		{
			ElementBody body = bodies[i];
			body.refresh();
			if (body.content_height>height)
				height = body.content_height;
		}
		
		containerLayout.removeAllViews();
		for (int i=0;i<nBodies;i++)
		{
			
			ElementBody body = bodies[i];
			body.view.setId(i+1);
			// Existing layout params are reused, but width now comes from the cell's own width
			// instead of a percentage.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)body.view.getLayoutParams();
			
			if (lp==null)
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.width = body.width;
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.addRule(RelativeLayout.RIGHT_OF, i);
			switch(body.valign_parent)
			{
				case TOP: break;
				case CENTER: lp.addRule(RelativeLayout.CENTER_VERTICAL);break;
				case BOTTOM: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
				default:
				{
					switch(this.valign_child)
					{
						case CENTER: lp.addRule(RelativeLayout.CENTER_VERTICAL);break;
						case BOTTOM: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
					}
				}
			}
			body.view.setLayoutParams(lp);
			body.refresh();
			// If the view still belongs to another parent, addView throws, so it is detached from
			// that parent and added again.
			try {
				containerLayout.addView(body.view);
			} catch (Exception e) {
				((ViewGroup)body.view.getParent()).removeView(body.view);
				containerLayout.addView(body.view);
			}
		}
	}
	
	public void set(String parameter)
	{
		// Forwards the parameter to every cell; bodies must not be null here.
		for (int i=0;i<bodies.length;i++)
		{
			bodies[i].set(parameter);
		}
	}
	
	/**
	 * Cells in left-to-right order.
	 */
	ElementBody[] bodies;
	/**
	 * Kept equal to bodies.length by decode, addCell and copy.
	 */
	byte nBodies;
	
	ShadingRelativeLayout containerLayout;

}
