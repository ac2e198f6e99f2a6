/*
 * Shows one ResourceCollection through several DataViews (menu, info, calendar, map, AR, gallery)
 * and switches among them. decode reads the collection index, the ordering, the section filters
 * and each view's definition from a stream. loadView loads the collection and shows the first view
 * through applyFilter, which ends in setView. setView parses an optional filter suffix, records
 * the view id in viewTracker, saves the outgoing view's selection and filter, then filters, orders
 * and queries the collection before loading the new view. back and restoreView replay that
 * history. Location, layout, refresh and set calls are passed to the current view, often chosen by
 * its type code.
 */
package com.alvetra.android.caponate.dataview;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class DataViewSection extends Section{
	
	public ResourceCollection collection;
	/**
	 * Decoded views in stream order; views[0] is the one shown first on each loadView.
	 */
	DataView[] views;
	public DataView currentDataView;
	String order_field;
	byte order_type;
	CollectionFilter[] filters;
	CollectionFilter filter = null;
	/**
	 * Becomes true only after a view has fully loaded. setView and restoreView unload the outgoing
	 * view only while it is true, and onLayout forwards only then.
	 */
	boolean viewOK;
	/**
	 * Index into the collection, or -1 for no selection. Map views and route read it.
	 */
	public short selected_item = -1;
	
	public boolean applyAbsoluteFilterOnLoad = true;
	String last_search;
		
	/**
	 * History of view ids, with the current view last. An id appears at most once, because setView
	 * cuts the history back when an id is revisited.
	 */
	Vector<String> viewTracker;
	
	 
	
	public DataViewSection(){
		super();
		sectionType = TYPE_DATAVIEW;
		viewTracker = new Vector<String>();
	}
	
	
	public void decode(DataInputStream dis){
		try{
			// The short read is an index into SectionManager's resource table, which must hold a
			// ResourceCollection there.
			collection = (ResourceCollection) SectionManager.instance.resources[dis.readShort()];
			order_field = Util.getString(dis);
			order_type = dis.readByte();
			
			// distance based ordering needs the current location
			if(order_type==ResourceCollection.ORDER_CLOSE || order_type==ResourceCollection.ORDER_FAR){
				// Starting GPS here means a fix is requested as soon as a distance-ordered section
				// is decoded.
				SectionManager.instance.startGPS();
				SectionManager.instance.myLocation.getLocation();
			}
			
			int nFilters = dis.readByte();
			filters = new CollectionFilter[nFilters];
			for(int i=0; i<nFilters; i++){
				filters[i] = new CollectionFilter(dis.readByte());
				filters[i].decode(dis);
			}
			
			int nViews = dis.readByte();
			views = new DataView[nViews];
			DataView dv = null;
			for(int i=0; i<nViews; i++){
				byte type = dis.readByte();
				// The type codes match the type field each view sets, e.g. DataViewOnlineMap sets
				// 3.
				switch(type){
					case 0:
						dv = new DataViewMenu(this);
						break;
					case 1:
						dv = new DataViewInfo(this);
						break;
					case 2:
						dv = new DataViewCalendar(this);
						break;
					case 3:
						dv = new DataViewOnlineMap(this);
						break;
					case 4:
						dv = new DataViewSVGMap(this);
						break;
					case 5:
						dv = new DataViewAR(this);
						break;
					case 6:
						dv = new DataViewGallery(this);
						break;
					case 7:
						dv = new DataViewOSMMap(this);
						break;				
				}
				// Each view reads its own data right after its type byte, so views must be decoded
				// in stream order.
				dv.decode(dis);
				views[i] = dv;
				
			}
			
			
		}catch(Exception e){
			// A read error ends decoding here and is only printed; the views not yet read stay
			// null in the array.
			e.printStackTrace();
		}
	}
	
	public void loadView(RelativeLayout baseview){
		super.loadView(baseview);
		// Selection and history start fresh on each load, so back cannot return to views from an
		// earlier visit.
		selected_item = -1;
		applyAbsoluteFilterOnLoad = true;
		
		viewTracker.removeAllElements();
			
		viewOK = false;
			
		currentDataView = views[0];
		
		collection.load(filters);
		
		// applyFilter ends in setView(currentDataView.id), which records the first view in the
		// history and loads it.
		if(currentDataView!=null)
			applyFilter(null);
		
	}
	
	public void applyFilter(String search_txt){
		
		last_search = search_txt;
		
		// search_txt only chooses the branch and is kept in last_search. A searchable view with no
		// text gets the absolute filter; otherwise the conditions are cleared and the section
		// filters are applied from last to first.
		if(currentDataView.showSearch && search_txt==null){
			collection.applyAbsoluteFilter();
		}else{
			collection.applyFilter(null, false, false);
			if(filters!=null){
				for(int i = filters.length-1; i>=0; i--){
					collection.applyFilter(filters[i], false, false);
				}
			}
		}
		
		setView(currentDataView.id);
	}
	
	public void unloadView(RelativeLayout baseview){
		super.unloadView(baseview);
		currentDataView.unloadView(body_view);
		body_view.removeAllViews();
		
		collection.unload();
	}
	
	
	
	public boolean back() {
		// The history must hold the current view and at least one earlier view. With [a,b,c], c is
		// dropped and b is read and dropped too, because restoreView adds b again, which leaves
		// [a,b].
		if(viewTracker.size()<=1)return false;
		viewTracker.removeElementAt(viewTracker.size()-1);
		String view_id = viewTracker.lastElement();
		viewTracker.removeElementAt(viewTracker.size()-1);
		restoreView(view_id);
		return true;
	}
	
		
	public void setView(String view_id){
		
		// A view id may carry a suffix such as "list filter(field,op,v1,v2)". The id becomes
		// "list"; the first parameter is the field, the second is looked up in
		// CollectionFilter.operators, and each remaining value adds one condition, so four
		// parameters give two conditions.
		int space_index = view_id.indexOf(" ");
		
		filter = null;
		
		if(space_index>=0){
			String subparameter = view_id.substring(space_index+1);
			view_id = view_id.substring(0, space_index);
			
			if(subparameter.startsWith("filter")){
				subparameter = subparameter.substring(subparameter.indexOf("(")+1, subparameter.indexOf(")"));
				String[] params = subparameter.split(",");
				
				int len = params.length;
				int nFilters = len-2;
				
				byte operator = (byte)Util.getIndex(CollectionFilter.operators, params[1]);
				filter = new CollectionFilter(nFilters);
				int j = 0;
				for(int i=2; i<len; i++, j++){
					filter.field[j] = params[0];
					filter.operator[j] = operator;
					filter.value[j] = params[i];
				}
			}
		}
		
		// Until body_view exists, setView only parses the filter and changes nothing else.
		if(body_view!=null){
			// Revisiting an id removes it and everything after it: [a,b,c] with "b" becomes [a],
			// and then [a,b] once b is added.
			for(int i=viewTracker.size()-1; i>=0; i--){
				if(viewTracker.elementAt(i).equals(view_id)){
					for(int j=viewTracker.size()-1; j>=i; j--){
						viewTracker.removeElementAt(j);
					}
					break;
				}
			}
			viewTracker.addElement(view_id);
			
			// The selection is saved on the outgoing view so restoreView can bring it back. A view
			// without a filter of its own keeps the conditions, and so the outgoing view's filter.
			CollectionFilter view_filter = filter;
			// The outgoing view's selection is stored so restoreView can bring it back.
			if(viewOK && currentDataView!=null){
				currentDataView.current_selected = selected_item;
				if(filter==null) view_filter = currentDataView.current_filter;
				currentDataView.unloadView(body_view);
			}
				
			
			viewOK = false;
			
			body_view.removeAllViews();
			currentDataView = getDataView(view_id);
			currentDataView.current_filter = view_filter;
			
			loadHeader();
			
			// A new filter changes which rows sit at each index, so the selection is dropped.
			if(filter!=null){
				collection.applyFilter(filter,true, false);
				selected_item = -1;
			}
			if(order_field!=null)
				collection.order(order_field, order_type);
			
			// In the else branch the query text is stored on the view, so restoreView can run it
			// again instead of rebuilding it.
			if(currentDataView.showSearch && applyAbsoluteFilterOnLoad)
				collection.applyAbsoluteFilter();
			else
				currentDataView.sqlQuery = collection.doSQL();
			
			currentDataView.loadView(body_view);

			SectionManager.instance.layout_sections.forceLayout();
			
			viewOK = true;
			
			
		}
	}
	
	/**
	 * The view's stored SQL is replayed, so a filter suffix given to setView is not parsed again
	 * here; the collection's conditions are set back to the view's filter.
	 */
	public void restoreView(String view_id){
		
		
		if(viewOK && currentDataView!=null){
			currentDataView.current_filter = null;
			currentDataView.unloadView(body_view);
		}
			
		viewOK = false;
		
		body_view.removeAllViews();
		// back removed this id, so it is added again as the current entry.
		viewTracker.addElement(view_id);
		
		currentDataView = getDataView(view_id);
		collection.applyFilter(currentDataView.current_filter, true, false);
		
		// This brings back the selection that setView stored when the view was left.
		selected_item = currentDataView.current_selected;
		
		
		if(currentDataView.showSearch && applyAbsoluteFilterOnLoad){
			collection.applyAbsoluteFilter();
		}else{
			if(currentDataView.sqlQuery!=null)
				collection.doSQL(currentDataView.sqlQuery);
			else
				currentDataView.sqlQuery = collection.doSQL();
			
		}
		
		currentDataView.loadView(body_view);
		loadHeader();

		SectionManager.instance.layout_sections.forceLayout();
		viewOK = true;
	}
	
	public DataView getDataView(String id_view){
		// Returns null when no view has this id. The search runs backwards, so with a duplicate id
		// the later view wins.
		for(int i = views.length-1; i>=0; i--){
			if(views[i].id.equals(id_view))return views[i];
		}
		return null;
	}
	
	@Override
	public void route() {
		// Only a selected item with a location can be routed to.
		if(selected_item>=0){
			GeoPoint point  =collection.getLocation(selected_item);
			
			if(point!=null && SectionManager.instance.lastLocation!=null){
				// send intent
				
				Intent intent;
				
				// Coordinates go from microdegrees back to degrees, e.g. 45500000/1E6 = 45.5. The
				// explicit class name sends the intent straight to the Google Maps activity.
				// Without a last known location, the start address is left out.
				intent = new Intent(android.content.Intent.ACTION_VIEW,
		                Uri.parse("http://maps.google.com/maps?" +
	                		"saddr="+SectionManager.instance.lastLocation.getLatitude()+","+SectionManager.instance.lastLocation.getLongitude()+
		                	"&daddr="+point.getLatitudeE6()/1E6+","+point.getLongitudeE6()/1E6
		                ));
		        intent.setClassName("com.google.android.apps.maps",  "com.google.android.maps.MapsActivity");
		        SectionManager.instance.activity.startActivity(intent);
				
			}else if(point!=null){
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		                Uri.parse("http://maps.google.com/maps?" +
		                		"daddr="+point.getLatitudeE6()/1E6+","+point.getLongitudeE6()/1E6
		                ));
		        intent.setClassName("com.google.android.apps.maps",  "com.google.android.maps.MapsActivity");
		        SectionManager.instance.activity.startActivity(intent);
			}
		}
	}


	@Override
	public void mylocation() {
		if(currentDataView!=null){
			// Only the two map view types, 3 and 7, respond to a my-location request.
			switch(currentDataView.type){
				case 3:
					((DataViewOnlineMap)currentDataView).mylocation();
					break;
				case 7:
					((DataViewOSMMap)currentDataView).mylocation();
					break;
			}
		}
	}
	

	@Override
	public void gotLocation(Location location) {
		if(currentDataView!=null){
			// Fixes are passed to the online map (3), AR (5) and OSM map (7) views; other view
			// types ignore them.
			switch(currentDataView.type){
				case 3:
					((DataViewOnlineMap)currentDataView).gotLocation(location);
					break;
				case 5:
					((DataViewAR)currentDataView).gotLocation(location);
					break;
				case 7:
					((DataViewOSMMap)currentDataView).gotLocation(location);
					break;
			}
		}
	}
	
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(currentDataView!=null&viewOK){
			// Only calendar (2) and OSM map (7) views receive layout calls from here.
			if(currentDataView.type==2 || currentDataView.type==7){
				currentDataView.onLayout(changed, left, top, right, bottom);
			}
			// A visible search bar adds its height to the space taken above the body.
			if(currentDataView.showSearch && currentDataView.searchContainer!=null)
				topBarsAndHeaderHeight += currentDataView.searchContainer.getHeight();
		}
		
	}
	
	public void refreshResource() {
		// renew sql and reload with same information
		if(currentDataView!=null){
			// Map views rebuild their markers in place after the query is refreshed. Other views
			// are reloaded fully through applyFilter and setView.
			if(currentDataView.type==3 || currentDataView.type==7){
				if(currentDataView.showSearch && applyAbsoluteFilterOnLoad){
					collection.applyAbsoluteFilter();
				}else{
					currentDataView.sqlQuery = collection.doSQL();
				}
				
				currentDataView.refreshResource();
			}else{
				applyFilter(null);
			}
		}
	}
	
	public void loadHeader(){
		if(header_image!=null){
			// The current view's header takes precedence over the section's header. The image is
			// reloaded only when its resource differs from the one already shown.
			if(currentDataView.header!=null && header_image.resource != SectionManager.instance.resources[currentDataView.header.resource_index]){
				header_image.resource = (ResourceImage)SectionManager.instance.resources[currentDataView.header.resource_index];
				header_image.load(body_width);
				header_image.refresh();
			}else if(header !=null && header_image.resource != SectionManager.instance.resources[header.resource_index]){
				header_image.resource = (ResourceImage)SectionManager.instance.resources[header.resource_index];
				header_image.load(body_width);
				header_image.refresh();
			}
			
			// The body starts below the header, and the body height is recomputed from the display
			// height.
			body_top += (short)header_image.height;
			body_height = (short)(SectionManager.instance.getDisplayHeight()-body_top);
		}
	}
	
	public void selectItem(int position) {
		if(currentDataView!=null){
			currentDataView.selectItem(position);
		}
		
	}

	public void refreshView(){
		System.out.println("DataViewSection REFRESHVIEW");
		super.refreshView();
		currentDataView.refreshView();
	}
	
	
	public void set(String parameter){
		try{
			String delimiter = " ";
				// A parameter such as "(fav) 1" writes 1 into field fav of the selected row. The
				// query is re-run and the cursor moved to selected_item to read that row's capoID,
				// which the UPDATE then targets. The value must parse as a byte (-128..127). Any
				// exception is logged and the update is skipped. Parameters in other forms are
				// passed to the current view.
				if(parameter.split(delimiter)[0].charAt(0)=='('){
				byte value = Byte.parseByte(parameter.split(delimiter)[1]);
				String field = parameter.split(delimiter)[0];
				field = field.substring(1,field.length()-1);
				collection.doSQL();
				collection.cursor.moveToFirst();
				collection.cursor.moveToPosition(selected_item);
				int idIndex = collection.getFieldIndex("capoID");
				int capoID = collection.cursor.getInt(idIndex);
				String sqlSentence = "UPDATE items SET "+field+"= "+(int)value+" WHERE capoID= "+capoID;	
				collection.doSQLUpdate(sqlSentence);
			}else{
				currentDataView.set(parameter);
			}
		}catch(Exception e){
			Log.e("Switch Set", "Error on Switch Set");	
		}
	}

	
	public void filter(String parameter) {
		// Filtering is left wholly to the current view.
		currentDataView.filter(parameter);
		
	}
	
	
}
