/*
 * Shows a section's collection on a Google MapView, with one marker for each item that has a
 * location, a current-location marker, and a dialog that shows the tapped item. decode reads the
 * location field id and a template ElementBody. loadView builds the layout, reuses the single
 * MapView held in SectionManager.map, and hands a Handler to the itemized overlay; that Handler
 * turns tap, move and hide messages into selectItem, moveDialog and dialog hiding. gotLocation
 * moves the location marker, recentres the map while gps_anchor is set, and, while gps_on is true,
 * asks for another fix three seconds later.
 */
package com.alvetra.android.caponate.dataview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.CustomItemizedOverlay;
import com.alvetra.android.caponate.section.CustomOverlayItem;
import com.alvetra.android.caponate.section.MyLocationOverlay;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.List;

public class DataViewOnlineMap extends DataView{
	MapController control;
	MapView map;
	// Used for overlays
	List<Overlay> mapOverlays;
	CustomItemizedOverlay itemizedOverlay;
	MyLocationOverlay mylocationOverlay;
	String field_location_id;
	/**
	 * Set by mylocation and cleared by handler messages 3 and 5; while it is true, each location
	 * fix recentres the map.
	 */
	boolean gps_anchor;
	/**
	 * Each fix schedules another request only while this is true; unloadView sets it false.
	 */
	boolean gps_on;
	Thread threadLocation;
	 
	RelativeLayout mapLayout;
	MapDialogView dialogView;
	/**
	 * Height in pixels of the scaled marker image, used to offset the dialog above the marker.
	 */
	int htarget;
	
	byte zoom = 14;
	
	public DataViewOnlineMap(DataViewSection parent) {
		super(parent);
		// online map view type
		type = 3;
	}
	
	public void decode(DataInputStream dis) throws Exception{
		super.decode(dis);
		// Order matches the stream: the base fields first, then the location field id, then the
		// template body that every selection copies.
		field_location_id = Util.getString(dis);
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}
	
	

	public void loadView(RelativeLayout parentView) {
		
		mapLayout = new RelativeLayout(parentView.getContext());
		mapLayout.setFocusable(true);
		parentView.addView(mapLayout);
		
		String google_maps_key = "YOUR_GOOGLE_MAPS_API_KEY";
		String user_key = Util.loadLine(Util.getResourceAsStream("/gmapkey.cfg"));
		if(user_key!=null)google_maps_key = user_key;
		
		boolean debug = false;
		if(debug)google_maps_key = "YOUR_DEBUG_GOOGLE_MAPS_API_KEY";
		
		// A single MapView is built once with the key and kept in SectionManager, so every later
		// load reuses it with its previous overlays and centre.
		if(SectionManager.map==null)SectionManager.map = new MapView(App.app, google_maps_key);
		map = SectionManager.map;

        map.setBuiltInZoomControls(true);
        map.setClickable(true);
		
		control = map.getController();
        
        control.setZoom(zoom);
        mapLayout.addView(map);
		
		// map overlays
		mapOverlays = map.getOverlays();
		// The map is reused, so the overlays from an earlier load must go before new ones are
		// added.
		mapOverlays.clear();
		
		// first lets load the location overlay
        mylocationOverlay = new MyLocationOverlay();
        mapOverlays.add(mylocationOverlay);
		
		
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
		          switch(msg.what)
		          {
		          case 1://onTap
		        	  selectItem(msg.arg1);
		        	  break;
		          case 3:// move item (receiving from thread)
		        	  moveDialog((GeoPoint)msg.obj);
		        	  gps_anchor = false;
		        	  break;
		          case 4: // hide dialog
		        	  dialogView.setVisibility(RelativeLayout.INVISIBLE);
		        	  parent.selected_item = -1;
		        	  break;
		          case 5:
		        	  gps_anchor = false;
		        	  break;
		        	  
		          }
		       }
		};
		Bitmap aux = Util.loadImage("/target_area");
		// The marker is scaled to 13% of the display width, and htarget keeps its aspect ratio.
		// For an 80 px tall, 64 px wide image on a 480 px display: new_w = 62 and htarget =
		// 80*62/64 = 77 (integer division). The source bitmap is recycled once both are known.
		int new_w = (int) (SectionManager.instance.getDisplayWidth()*0.13f);
		itemizedOverlay = new CustomItemizedOverlay( new BitmapDrawable(Util.scaleBitmap(aux, new_w)), handler);
		htarget = aux.getHeight()*new_w/aux.getWidth();
		aux.recycle();
		
		dialogView = new MapDialogView(SectionManager.instance.activity);
		int new_dw = (int) (SectionManager.instance.getDisplayWidth()* 0.8f);
		dialogView.setWidth(new_dw);
		// The dialog is raised by 65% of the marker height, so 77 gives an offset of 50.
		dialogView.setOffset((int)(htarget*0.65f));
		mapLayout.addView(dialogView);
		
		// Items without a location are skipped. Each marker keeps its collection index i, so a tap
		// reports the right item back through message 1.
		for(int i = parent.collection.size()-1; i>=0; i--){
			GeoPoint geoPoint = parent.collection.getLocation(i);
			if(geoPoint==null)continue;
			
			CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint,
					""+i, "dsgdg dfg df",i);
			
			itemizedOverlay.addOverlay(overlayitem);
		}
		mapOverlays.add(itemizedOverlay);
    	
    	// The map centres on the selected item, or else on the only item. Otherwise it keeps the
    	// reused map's last centre.
    	if(parent.selected_item>=0){
    		GeoPoint geoPoint = parent.collection.getLocation(parent.selected_item);
    		if(geoPoint!=null)control.setCenter(geoPoint);
    	} else if(parent.collection.size()==1){
    		GeoPoint geoPoint = parent.collection.getLocation(0);
    		if(geoPoint!=null)control.setCenter(geoPoint);
    	}
    	
    	mapLayout.invalidate();
    	
    	// This runs after the overlay is on the map, so both the overlay highlight and the dialog
    	// show a selection carried over from an earlier view.
    	if(parent.selected_item>=0){
    		itemizedOverlay.selectItem(parent.selected_item);
    		selectItem(parent.selected_item);
    	}
    	
    	
	}
	public void unloadView(RelativeLayout parentView) {
		System.out.println("########### DataviewOnlineMap unload");
		mapLayout.removeAllViews();
		parentView.removeView(mapLayout);
        // This stops gotLocation from scheduling further requests; a request already sleeping in
        // threadLocation still fires.
        gps_on = false;
	}
	
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		mapLayout.layout(left, top, right, bottom);
		// The map is positioned inside mapLayout, so its top is 0 and its height is bottom-top.
		map.layout(left,0, right, bottom-top);
		if(dialogView!=null)dialogView.refresh();
	}
	
	
	
	public void selectItem(int index){
		dialogView.unloadBody();
		dialogView.setVisibility(RelativeLayout.VISIBLE);
	
		
		// A copy is used so the dialog never changes the decoded template in baseBody. The old
		// body is unloaded before the new one is set and loaded.
		dialogView.setBody(baseBody.copy());
		parent.selected_item = (short) index;
		dialogView.setContent(parent.collection, index);
		dialogView.load(parent);
		dialogView.refresh();
		
		
		// store the screen position of the selected item
		GeoPoint p = itemizedOverlay.getItemCoordinates();
		if(p!=null){
			Point sc_p = new Point();
			map.getProjection().toPixels(p, sc_p);
			dialogView.item_x = sc_p.x;
			dialogView.item_y = sc_p.y;
		}
	}
	
	public void moveDialog(GeoPoint p){
		if(dialogView!=null && parent.selected_item!=-1){
		
			Point sc_p = new Point();
			map.getProjection().toPixels(p, sc_p);
			
			dialogView.setLocation(sc_p.x, sc_p.y);
		}
	}

	public void gotLocation(Location location) {
		if(location==null || mylocationOverlay==null)return;
		
		mylocationOverlay.setLocation(location);
		
        // Degrees are converted to the integer microdegrees that GeoPoint takes, e.g. 45.5 becomes
        // 45500000.
        if(gps_anchor)control.setCenter(new GeoPoint((int)(location.getLatitude()*1E6),
                (int)(location.getLongitude()*1E6)));

		if(gps_on){
            // The request's answer comes back through gotLocation, so while gps_on stays true this
            // forms a polling loop with one new thread for each fix.
            threadLocation = new Thread(){
                public void run(){
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SectionManager.instance.myLocation.getLocation();
                }
            };
            threadLocation.start();
        }

	}
	
	public void mylocation(){
		gps_anchor = true;

		// GPS is started on demand, so myLocation exists before the request; the fix then arrives
		// in gotLocation with gps_anchor set.
		if(SectionManager.instance.myLocation==null)
			SectionManager.instance.startGPS();
		SectionManager.instance.myLocation.getLocation();
	}
	
	public void refreshResource() {
		// Rebuilds the markers the same way as loadView after the collection changes; the dialog
		// and selected_item are left as they are.
		itemizedOverlay.clear();
		for(int i = parent.collection.size()-1; i>=0; i--){
			GeoPoint geoPoint = parent.collection.getLocation(i);
			if(geoPoint==null)continue;
			CustomOverlayItem overlayitem = new CustomOverlayItem(geoPoint,
					""+i, "dsgdg dfg df",i);
			itemizedOverlay.addOverlay(overlayitem);
		}
		mapLayout.invalidate();
	}
}
