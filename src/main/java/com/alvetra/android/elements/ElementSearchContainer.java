/*
 * Turns the values of search inputs inside a body into filters on the enclosing data view's
 * collection. decode reads an id and a byte count of filter templates, and keeps an active copy of
 * each with every operator set to -1; load resets those operators again. filter clears the
 * collection's filter and walks the body tree, including nested bodies and row cells, for text
 * fields and switches whose reference a template requires. mountFilter copies the template
 * operator into the active copy when the input is filled or switched on, and -1 otherwise. Each
 * active filter is then applied, and the section manager is asked to refresh. closingSection and
 * SectionManager.itemPressed decide whether unload turns switches off.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.util.Log;
import android.widget.EditText;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementSearchContainer extends ElementBody 
{
	public ElementSearchContainer(Activity activity)
	{
		super(activity);
		type = TYPE_SEARCHCONTAINER;
	}
	
	public void decode(DataInputStream dis) throws Exception
	{
		super.decode(dis);
		id = Util.getString(dis);
		int nFilters = dis.readByte();
		filters = new CollectionFilter[nFilters];
		for (int i = 0; i < nFilters; i++)
		{
			// Each filter record starts with a byte passed to the constructor, followed by the
			// filter's own data.
			filters[i] = new CollectionFilter(dis.readByte());
			filters[i].decode(dis);
		}
		activeFilters = new CollectionFilter[nFilters];
		for (int i = 0; i < nFilters; i++)
		{
			activeFilters[i] = filters[i].copyFilter();
		}
		// -1 is what mountFilter writes for an empty or switched-off input, so every condition
		// starts inactive until filter fills it.
		for (int i=0; i<nFilters; i++)
		{
			for (int j=0; j<activeFilters[i].operator.length; j++)
				activeFilters[i].operator[j] = -1;
		}
	}
	
	public void setContent(ResourceCollection collection, int item)
	{
		super.setContent(collection, item);
	}
	
	public void load(Section container, int width_container)
	{
		super.load(container, width_container);
		
		// Set back to true so that an unload without a search in between may reset the switches.
		closingSection = true;
		
		for (int i=0; i<filters.length; i++)
		{
			for (int j=0; j<activeFilters[i].operator.length; j++)
				activeFilters[i].operator[j] = -1;
		}
		
	}
	
	public ElementSearchContainer copy()
	{
		ElementSearchContainer newbody = new ElementSearchContainer(activity);
		newbody.copyFrom(this);
		// Children are copied deeply and re-pointed at the new body.
		int nElements = elements.size();
		for (int i=0;i<nElements;i++)
		{
			Element e = elements.elementAt(i).copy();
			newbody.elements.addElement(e);
			e.container = newbody;
		}
		return newbody;
	}
	
	public void filter(String parameter)
	{
		((DataViewSection)sectionContainer).collection.clearFilter();
		
		// One search through the body tree per required reference; every matching input updates
		// its active filter.
		for (int i = 0; i < filters.length; i++)
			for (int j = 0; j < filters[i].required.length; j++)
				searchInputsInBody(this, filters[i].required[j]);
				
		for (int i = 0; i < filters.length; i++)
			((DataViewSection)sectionContainer).collection.applyFilter(activeFilters[i], false, false);
			
		// Drop a known malformed leading condition on the "tipo" field
		try
		{
			// If there are no where conditions, get(0) throws and the catch leaves the list as it
			// is.
			if (((DataViewSection)sectionContainer).collection.whereConditions.get(0).equals("(lower(tipo) = ')(=')"))
				((DataViewSection)sectionContainer).collection.whereConditions.remove(0);
		}
		catch(Exception e) {Log.e("SearchContainer", "Error en el parche de ejemplo"); }
		
		// No condition left means the section falls back to its load-time filter.
		if (((DataViewSection)sectionContainer).collection.whereConditions.size() == 0)
			((DataViewSection)sectionContainer).applyAbsoluteFilterOnLoad = true;
		else
			((DataViewSection)sectionContainer).applyAbsoluteFilterOnLoad = false;
			
		SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.REFRESH_RESOURCE);
		// Cleared after a search so that the next unload keeps the switch states.
		closingSection = false;
	}
	
	/**
	 * Depth-first walk through nested bodies and row cells; element types other than these four
	 * are skipped, and a switch's own children are not searched.
	 */
	public void searchInputsInBody(ElementBody body, String required)
	{
		for (int i = 0; i < body.elements.size(); i++)
		{
			Element e = body.elements.elementAt(i);
			switch(e.type)
			{
				case TYPE_TEXTFIELD:
				{
					TextField tf = (TextField)e;
					if (tf.reference.equals(required))
					{
						String value = ((EditText)tf.view).getText().toString();
						// A non-empty text activates the condition; empty text stores "" and
						// deactivates it.
						if (value.length() > 0)
							mountFilter(tf.reference, value, true);
						else
							mountFilter(tf.reference, value, false);
					}
					break;
				}
				case TYPE_BODY:
				{
					ElementBody eb = (ElementBody)e;
					searchInputsInBody(eb, required);
					break;
				}
				case TYPE_ROW:
				{
					ElementRow er = (ElementRow)e;
					for (int j = 0; j < er.bodies.length; j++)
						searchInputsInBody(er.bodies[j], required);
					break;
				}
				case TYPE_SWITCH:
				{
					ElementSwitch es = (ElementSwitch)e;
					if (es.reference.equals(required))
					{
						// A switch passes no value, so the template's value is kept and only the
						// operator is toggled, on when value is 1.
						if (es.value == 1)
							mountFilter(es.reference, null, true);
						else
							mountFilter(es.reference, null, false);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Only the first active filter with a required entry equal to the reference is changed and
	 * returned; null when none matches. For example, "city" with "Rome" sets value[j] to "Rome"
	 * and operator[j] to the template's operator.
	 */
	public CollectionFilter mountFilter(String reference, String value, boolean activate)
	{
		for (int i = 0; i < activeFilters.length; i++)
		{
			for (int j = 0; j < activeFilters[i].required.length; j++)
			{
				if (activeFilters[i].required[j].equals(reference))
				{
					if (value != null)
					{
						activeFilters[i].value[j] = value;
						if (activate)
							activeFilters[i].operator[j] = filters[i].operator[j];
						else
							activeFilters[i].operator[j] = -1;
					}
					else
					{
						if (activate)
							activeFilters[i].operator[j] = filters[i].operator[j];
						else
							activeFilters[i].operator[j] = -1;
					}
					return activeFilters[i];
				}
			}
		}
		return null;
	}
	
	public void unload()
	{
		// The children are kept, since true is passed.
		super.unload(true);
		if(closingSection)
		{
			if(!SectionManager.itemPressed)
				disableSwitches(this);
		}
		
		// sectionType is checked first, so the cast runs only for data view sections; data view
		// types 7 and 3 always reset the switches.
		if (sectionContainer.sectionType == Section.TYPE_DATAVIEW 
			&& (((DataViewSection)sectionContainer).currentDataView.type == 7 || ((DataViewSection)sectionContainer).currentDataView.type == 3))
				disableSwitches(this);
	}
	
	/**
	 * Sets every nested switch to 0, walking bodies and row cells but not into a switch's
	 * children; the views are not reloaded here.
	 */
	public void disableSwitches(ElementBody body)
	{
		for (int i = 0; i < body.elements.size(); i++)
		{
			Element e = body.elements.elementAt(i);
			switch(e.type)
			{
				case TYPE_BODY:
				{
					ElementBody eb = (ElementBody)e;
					disableSwitches(eb);
					break;
				}
				case TYPE_ROW:
				{
					ElementRow er = (ElementRow)e;
					for (int j = 0; j < er.bodies.length; j++)
						disableSwitches(er.bodies[j]);
					break;
				}
				case TYPE_SWITCH:
				{
					ElementSwitch es = (ElementSwitch)e;
					es.value = 0;
					break;
				}
			}
		}
	}
	
	public void set(String parameter)
	{
		for (int i=0;i<elements.size();i++)
		{
			elements.get(i).set(parameter);
		}

	}
	
	/**
	 * The sum of the children's current view heights, as if they were stacked; it is 0 before
	 * layout.
	 */
	public int getHeight()
	{
		int height = 0;
		for (int i=0;i<elements.size();i++)
		{
			height += elements.get(i).view.getHeight();
		}
		return height;
	}
	

	CollectionFilter[] filters;
	CollectionFilter[] activeFilters;
	
	String id;
	/**
	 * True from construction and after each load, false between a search and the next load.
	 */
	boolean closingSection=true;	
}
