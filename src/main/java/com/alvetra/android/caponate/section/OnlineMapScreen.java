/*
 * Builds an online map screen from a binary section description: decode reads the view settings,
 * the places of a resource collection, the route nodes and the route steps. loadView places a
 * shared MapView into a new layout and sets its zoom and centre. It adds the route and location
 * overlays, builds the place dialog, and picks the centre from caller-matching nodes.
 * refreshResource then adds one marker per place and may override that centre with a matching or
 * default place. The polling thread, the Handler messages and the RoutesOverlay draw pass all read
 * this shared screen state.
 */
package com.alvetra.android.caponate.section;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.elements.ElementRow;
import com.alvetra.android.elements.ElementText;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.List;

public class OnlineMapScreen extends Section{
		public final static byte CALLER_DEFAULT=1;
		public final static byte CALLER_SECTION=2;
		public final static byte TYPE_ROADMAP=0;
		public final static byte MAP_SATELLITE=1;
		public final static byte MAP_HYBRID=2;
		public final static byte MAP_TERRAIN=3;
		public final static byte MAP_EARTH=4;
		//ROUTES
		public final static byte STEP_NODE=0;
		public final static byte STEP_STOP=1;
		public final static byte STEP_STYLE=2;
		public final static byte STEP_COLOR=3;
		//ROUTES STYLE
		public final static byte STEP_STYLE_HIDDEN=0;
		public final static byte STEP_STYLE_SOLID=1;
		public final static byte STEP_STYLE_STRONG=2;
		public final static byte STEP_STYLE_OUTLINED=3;
		//NODEs
		public final static byte NODE_LAT=0;
		public final static byte NODE_LNG=1;
		/**
		 * Taken from the global resource table in decode, loaded in loadView, then queried for
		 * each place's location, image and label.
		 */
		ResourceCollection collection;
		/**
		 * Initial map centre in micro-degrees, used by loadView before any node or place match
		 * moves it.
		 */
		int lat_0,lng_0;
		byte zoom;
		byte type_map;
		byte navigation;
		public final static byte NAV_FREE=0;
		public final static byte NAV_ROUTES=1;
		public final static byte NAV_AREAS=2;
		short nPlaces;//the number of places to show
		Place p;
		Place[] places;
		ElementBody dialogBody;
		MapDialogView dialogView;
		/**
		 * Index of the matched node or place, or -1; the node search in loadView sets it first and
		 * refreshResource can overwrite it with a place index.
		 */
		int center_node;
		int target_node;
		int default_center=-1;
		int caller=SectionManager.instance.getCallerId();
		/**
		 * Per-node caller rule: CALLER_SECTION nodes use caller_parameter[i] as {section id} or
		 * {section id, menu option}; CALLER_DEFAULT nodes need no parameter.
		 */
		byte[] caller_type;
		short[][] caller_parameter;
		short nNodes;//the number of nodes in all routes
		GeoPoint[] nodes;
		byte nRoutes;//the number of routes
		short[][][] steps;//per route, the step list: node, stop, style, color
		byte[] routes_style;
		byte[] routes_color;
		MapView map;
		MapController control;
		RelativeLayout mapLayout;

		boolean show_location;
		/**
		 * Volatile because the location polling thread reads it in its loop while the UI thread
		 * clears it in unloadView.
		 */
		volatile boolean gps_on;
		/**
		 * While true, each gotLocation recentres the map on the fix; Handler messages 2 and 3
		 * clear it.
		 */
		boolean gps_anchor;
		Thread threadLocation;

		Place selected_place;

		List<Overlay> mapOverlays;
		RoutesOverlay routesOverlay;
		MyLocationOverlay mylocationOverlay;
		CustomItemizedOverlay itemizedOverlay;
		
		Place center_place=null;

		public OnlineMapScreen(){
			sectionType=TYPE_MAP_ONLINE;
		}
	
		/**
		 * Reads fields in strict stream order, so each read must match the writer's layout.
		 * Reading stops at the first exception, keeping whatever was filled in until then.
		 */
		@Override
		public void decode(DataInputStream dis){
			try {
				short key;
				zoom=dis.readByte();
				type_map=dis.readByte();
				// Util.getMicroDegrees converts the float degrees into the integer units GeoPoint
				// takes.
				lat_0=Util.getMicroDegrees(dis.readFloat());
				lng_0=Util.getMicroDegrees(dis.readFloat());
				dis.readByte();
				navigation=NAV_FREE;
				int placesgroups=dis.readByte();
				
				nPlaces=0;
				// Each group reassigns collection and places, so after the loop both hold the
				// values read for the last group.
				for (int k=0;k<placesgroups;k++){
					key=dis.readShort();
					collection=(ResourceCollection)SectionManager.instance.resources[key];
					key=dis.readShort();
					nPlaces=dis.readShort();
					places=new Place[nPlaces];
					for (int i=0;i<nPlaces;i++){
						places[i]=new Place();
						places[i].item=dis.readShort();
						places[i].caller_type=dis.readByte();
						// The second parameter is a byte and is kept only when positive: p1=5,
						// p2=0 gives {5}, while p1=5, p2=3 gives {5,3}. Later code uses that
						// length to tell a section match from a menu-option match.
						if (places[i].caller_type>0){
							short caller_p1=dis.readShort();
							short caller_p2=dis.readByte();
							places[i].caller_parameter=new short[caller_p2>0?2:1];
							places[i].caller_parameter[0]=caller_p1;
							if (caller_p2>0) places[i].caller_parameter[1]=caller_p2;
						}
						places[i].action=new Action();
						places[i].action.action=dis.readByte();
						//read parameter
						if (places[i].action.action==9){places[i].action.parameter=""+dis.readShort()+" "+dis.readShort();}
						if (places[i].action.action==Command.COMMAND_SECTION || places[i].action.action==Command.COMMAND_CALL || 
								places[i].action.action==Command.COMMAND_BROWSER || places[i].action.action==Command.COMMAND_SUBMIT ||
								places[i].action.action==Command.COMMAND_SMS)places[i].action.parameter=Util.getString(dis);
					}
				}
				// Nodes are shared by all routes; route steps refer to them by index into nodes.
				nNodes=dis.readShort();
				nodes=new GeoPoint[nNodes];
				caller_type=new byte[nNodes];
				caller_parameter=new short[nNodes][];
				for (int i=0;i<nNodes;i++){
					nodes[i]=new GeoPoint(
						Util.getMicroDegrees(dis.readFloat()), 
						Util.getMicroDegrees(dis.readFloat())
					);
					caller_type[i]=dis.readByte();
					if (caller_type[i]>0){
						short caller_p1=dis.readShort();
						short caller_p2=dis.readByte();
						caller_parameter[i]=new short[caller_p2>0?2:1];
						caller_parameter[i][0]=caller_p1;
						if (caller_p2>0) caller_parameter[i][1]=caller_p2;
					}
				}
				// With zero routes, steps and the route arrays stay unset and loadView adds no
				// RoutesOverlay.
				nRoutes=dis.readByte();
				if (nRoutes>0){
					steps=new short[nRoutes][][];
					routes_color=new byte[nRoutes];
					routes_style=new byte[nRoutes];
					byte nSteps;
					short steps_node;
					byte steps_stop;
					byte steps_style;
					short steps_color;
					for (int r=0;r<nRoutes;r++){
						routes_style[r]=dis.readByte();
						routes_color[r]=dis.readByte();
						nSteps=dis.readByte();
						// Each step is a short[4] indexed by STEP_NODE, STEP_STOP, STEP_STYLE and
						// STEP_COLOR. The stop and style bytes are widened to short.
						steps[r]=new short[nSteps][4];
						for (int s=0;s<nSteps;s++){
							steps_node=dis.readShort();
							steps_stop=dis.readByte();
							steps_style=dis.readByte();
							steps_color=dis.readShort();
							steps[r][s][STEP_NODE]=steps_node;
							steps[r][s][STEP_STOP]=steps_stop;
							steps[r][s][STEP_STYLE]=steps_style;
							steps[r][s][STEP_COLOR]=steps_color;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Also reports an exit point when any place's action is COMMAND_END, scanning places from
		 * the last one down.
		 */
		@Override
		public boolean hasExitPoint(){
			if (super.hasExitPoint()) return true;
			//find if one Place has a exit action
			if (places!=null) for (int i=places.length-1;i>=0;i--){
				if (places[i].action!=null && places[i].action.action==Command.COMMAND_END) return true;
			}
			return false;
		}

		/**
		 * Builds the view tree, overlays and dialog, then centres the map, and ends with
		 * refreshResource to add the place markers.
		 */
		@Override
		public void loadView(RelativeLayout layout){
			show_location=false;
			super.loadView(layout);
			mapLayout = new RelativeLayout(layout.getContext());
			mapLayout.setFocusable(true);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		
			// One MapView is kept in SectionManager and reused by every online map screen. The key
			// in /gmapkey.cfg, when present, replaces the built-in placeholder.
			if (SectionManager.map==null){
				String google_maps_key="YOUR_GOOGLE_MAPS_API_KEY";
				//read the google maps key
				String user_key=Util.loadLine(Util.getResourceAsStream("/gmapkey.cfg"));
				if (user_key!=null)google_maps_key=user_key;
				boolean debug=false;
				if (debug)google_maps_key="YOUR_DEBUG_GOOGLE_MAPS_API_KEY";
				SectionManager.map=new MapView(App.app,google_maps_key);
				SectionManager.map.setBuiltInZoomControls(true);
				SectionManager.map.setClickable(true);
			}
			map= SectionManager.map;
			if (map!=null){
				rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				// An Android view can have only one parent, so the shared map is detached from the
				// previous screen's layout before it is added here.
				if (map.getParent()!=null) ((ViewGroup)map.getParent()).removeView(map);
				mapLayout.addView(map,rlp);
				control = map.getController();
				control.setZoom(zoom);
				control.setCenter(new GeoPoint(lat_0,lng_0));
				// Only MAP_SATELLITE shows the satellite view; other types show the roadmap.
				switch(type_map){
					case MAP_SATELLITE:map.setSatellite(true);break;
					default:map.setSatellite(false);break;
				}
			}
			//calculate the target image size
			byte per_target=13;
			Bitmap bmp_target=Util.loadImage("/target_area");
			int new_w=(int)(body_view.getWidth()*(per_target/100f));
			int htarget=bmp_target.getHeight()*new_w/bmp_target.getWidth();
			if (collection!=null) collection.load();//the collection is used (see placesgroups code in decode)
			//show the routes
			mapOverlays = map.getOverlays();
			// The shared map still carries the overlays of the last screen, so they are cleared
			// first. The itemized overlay is added last, in refreshResource, so markers draw above
			// routes and location.
			mapOverlays.clear();
			if (nRoutes>0){
				routesOverlay = new RoutesOverlay(this);
				mapOverlays.add(routesOverlay);
			}
			mylocationOverlay = new MyLocationOverlay();
			mapOverlays.add(mylocationOverlay);
			//show the selection, if caller_type=2 then the item must be selected
			center_node=-1;//clear old value
			if (nPlaces>0){
				final OnlineMapScreen screen=this;
				// Created on the thread running loadView, so the overlay's messages run there. 1
				// selects the place with id arg1; 2 releases the GPS anchor; 3 moves the dialog to
				// the GeoPoint in obj and releases the anchor; 4 hides a visible dialog.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
							switch (msg.what) {
								case 1:screen.selectItem(msg.arg1);break;
								case 2:screen.gps_anchor=false;break;
								case 3:screen.moveDialog((GeoPoint)msg.obj);
									screen.gps_anchor=false;
									break;
								case 4:if (dialogView.getVisibility()==View.VISIBLE){//hide the dialog
												dialogView.setVisibility(View.INVISIBLE);
											}
											break;
							}
					}
				};
				// itemizedOverlay exists only when there are places; refreshResource adds it to
				// the map only if it is non-null.
				itemizedOverlay=new CustomItemizedOverlay(new BitmapDrawable(bmp_target), handler);
			}
			dialogBody=new ElementBody(SectionManager.instance.activity);
			dialogBody.per_w=100;
			dialogView=new MapDialogView(SectionManager.instance.activity);
			dialogView.setWidth((int)(0.8f*SectionManager.instance.getDisplayWidth()));
			dialogView.setBody(dialogBody);
			// The dialog offset is 65% of the scaled marker height, e.g. (int)(0.65*93)=60 pixels.
			dialogView.setOffset((int)(0.65f*htarget));	
			mapLayout.addView(dialogView);
			//search if one node has the caller. If not, caller_type=1 is used as default
			center_node=-1;default_center=-1;center_place=null;selected_place=null;	//clear old values
			caller=SectionManager.instance.getCallerId();
			// A length-1 match stops the search. Menu-option matches do not stop it, so the lowest
			// matching index wins. The last CALLER_DEFAULT node seen is centred, unless one matches.
			for (int i=nNodes-1;i>=0;i--)
				if (caller_type[i]==CALLER_SECTION){
				if (caller_parameter[i][0]==caller){
					if (caller_parameter[i].length==1){
						center_node=i;
						break;
					}
					else if (SectionManager.instance.sections[caller].sectionType==TYPE_MENU){//caller_parameter[i].length==2
						if (caller_parameter[i][1]==((MenuSection)SectionManager.instance.sections[caller]).opc){
							center_node=i;
						}
					}
				}
			}
			else if (caller_type[i]==CALLER_DEFAULT) control.setCenter(nodes[i]);		
			if (center_node>=0) control.setCenter(nodes[center_node]);

			gps_anchor=false;
			body_view.addView(mapLayout,rlp);
			// The collection's doSQL runs before refreshResource, which reads place locations and
			// selects items through the collection.
			if (collection!=null) collection.doSQL();
			refreshResource();
		}

		/**
		 * Clearing gps_on lets the location polling thread leave its loop after its current sleep.
		 */
		@Override
		public void unloadView(RelativeLayout layout){
			super.unloadView(layout);
			if (dialogView!=null){dialogView.unloadBody();dialogView.removeAllViews();}
			body_view.removeAllViews();
			mapLayout.removeAllViews();
			layout.removeAllViews();
			gps_on=false;
		}

		/**
		 * Sets the anchor and starts GPS, then starts a thread that sends an empty message every
		 * 3000 ms while gps_on is true. The Handler, built on the calling thread, calls
		 * myLocation.getLocation() on that thread. Each call starts a new thread.
		 */
		@Override
		public void mylocation(){
			gps_anchor=true;//anchor the map to the target
			SectionManager.instance.startGPS();
			Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							try {
								super.handleMessage(msg);
								SectionManager.instance.myLocation.getLocation();
							} catch (Exception e) {e.printStackTrace();}
						}
			};
			final OnlineMapScreen screen=this;
			gps_on=true;
			threadLocation =new Thread(){
						public void run(){
							while (screen.gps_on){
								handler.sendEmptyMessage(0);
								try{sleep(3000);}
								catch(InterruptedException e){}
							}
						}
			};
			threadLocation.start();
		}
		
		/**
		 * Moves the location marker. When anchored, it recentres on the fix, converting degrees by
		 * multiplying by 1E6 and truncating, so 40.4168 becomes 40416800.
		 */
		@Override
		public void gotLocation(Location location){
			mylocationOverlay.setLocation(location);
			//centrar el mapa si es necesario
			if (gps_anchor) control.setCenter(new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6)));
		}
		
		/**
		 * Scans places from the last index down and stops at the first whose item equals the given
		 * id, then fills and shows the dialog for it.
		 */
		public void selectItem(int item){//item id
			Place p=null;
			for (int i=nPlaces-1;i>=0;i--){
				p=places[i];
				if (p.item==item) break;
			}
			// Selecting the already selected place while its dialog is visible goes to the else
			// branch, which hides the dialog and clears the selection, so repeated taps toggle it.
			if (p!=null && (p!=selected_place || dialogView.getVisibility()!=View.VISIBLE)){
				//select the item!
				selected_place=p;
				dialogView.unloadBody();
				if (p.action!=null){ 
					dialogView.body.action=selected_place.action.action;
					dialogView.body.parameter=selected_place.action.parameter;
				}
				ResourceImage image=null;
				ResourceText label=null;
				// The image and label come from the collection for this item; a failed lookup
				// leaves that part null. When both are null the dialog is hidden.
				try{image=(ResourceImage)collection.getResource(item,3,-1);} catch (Exception e){e.printStackTrace();}
				try{label=(ResourceText)collection.getResourceFromFileName(item,4,-1);} catch (Exception e){e.printStackTrace();}
				if (image==null && label==null){//hide the view
					dialogView.setVisibility(View.INVISIBLE);
				}
				else{//create the table row by code
					dialogView.setVisibility(View.VISIBLE);
					ElementRow tablerow=new ElementRow(SectionManager.instance.activity);
					// Cell widths are percentages. Image only gives 100 for the picture; label
					// only gives 100 for the text; both give 30 picture, 3 separator and
					// 100-30-3=67 text.
					int w_cell_pic=30,w_cell_txt=100;
					if (image!=null){
						if (label==null) {w_cell_pic=100;w_cell_txt=0;}
						//create the first cell with this image
						ElementBody cell_im=new ElementBody(SectionManager.instance.activity);
						cell_im.per_w=(byte)w_cell_pic;
						ElementImage eImage=new ElementImage(image,null,100,Element.CENTER,Element.TOP,SectionManager.instance.activity);
						cell_im.addElement(eImage,true);
						tablerow.addCell(cell_im);
					}
					if (label!=null){ 
						if (image!=null){
							//create one cell with 3% for a separator
							ElementBody cell_empty=new ElementBody(SectionManager.instance.activity);
							cell_empty.per_w=3;
							cell_empty.addElement(null,true);
							tablerow.addCell(cell_empty);
							w_cell_txt=100-w_cell_pic-3;
						}
						ElementBody cell_tx=new ElementBody(SectionManager.instance.activity);
						cell_tx.per_w=(byte)w_cell_txt;
						//create the text cell
						ElementText eText=new ElementText(label.filename,null,
								0,100,Element.LEFT, -1,
								MapScreen.map_default_styles[0],MapScreen.map_default_styles[1],
								MapScreen.map_default_styles[1], SectionManager.instance.activity);
						cell_tx.addElement(eText,false);
						tablerow.addCell(cell_tx);
					}
					dialogBody.addElement(tablerow,false);
					dialogView.load(this);
					dialogView.refresh();dialogView.invalidate();
					//place it in the correct place under the point on map
					GeoPoint p2=itemizedOverlay.getItemCoordinates();
					Point sc_p=new Point();
					map.getProjection().toPixels(p2, sc_p);
					dialogView.item_x=sc_p.x;dialogView.item_y=sc_p.y;
					body_view.requestLayout();
					body_view.invalidate();
					dialogView.setFocusable(true);dialogView.requestFocus();
				}
			}
			else {
				dialogView.setVisibility(View.INVISIBLE);
				selected_place=null;
			}
		}
		/**
		 * Message 3 calls this to keep the dialog on the marker: the GeoPoint is projected to
		 * screen pixels through the map and passed to the dialog.
		 */
		public void moveDialog(GeoPoint p){
			if (dialogView!=null){
				//refresh the dialog position
				Point sc_p=new Point();
				map.getProjection().toPixels(p, sc_p);
				dialogView.setLocation(sc_p.x,sc_p.y);
			}
		}

		/**
		 * Adds a marker per place with a non-negative item, scanning from the last place down
		 * without stopping. A later-scanned CALLER_DEFAULT place therefore overwrites
		 * default_center, so the lowest such index remains. Finally it centres on the chosen place
		 * and adds the marker overlay.
		 */
		@Override
		public void refreshResource(){
			int kk;
			for (kk=nPlaces-1;kk>=0;kk--){
				p=places[kk];
				if (p.item<0) continue;
				CustomOverlayItem overlayitem = new CustomOverlayItem(collection.getLocation(p.item),"" + kk,"dsgdg dfg df",p.item);
				itemizedOverlay.addOverlay(overlayitem);
				// A one-parameter section match selects the place and opens its dialog at once. A
				// menu-option match only marks it. Since the scan never breaks, the lowest
				// matching index ends as center_place.
				if (p.caller_type==CALLER_SECTION){
					if (p.caller_parameter!=null && p.caller_parameter[0]==caller){
						if (p.caller_parameter.length==1){	//center
							center_place=p;
							center_node=kk;
							itemizedOverlay.selectedItem=overlayitem;
							selectItem(places[kk].item);
						}
						else if (SectionManager.instance.sections[caller].sectionType==TYPE_MENU){//caller_parameter[i].length==2
							if (p.caller_parameter[1]==((MenuSection)SectionManager.instance.sections[caller]).opc){
								itemizedOverlay.selectedItem=overlayitem;
								center_place=p;
								center_node=kk;
							}
						}
					}
				}
				else if (p.caller_type==CALLER_DEFAULT) default_center=kk;		
			}
			// The default place is used only when no caller match, node or place, was found.
			if (default_center>=0 && center_place==null && center_node<0){center_place=places[default_center];center_node=default_center;}
			// Centring on a place overrides any node centre set earlier in loadView.
			if (center_place!=null){
				control.setCenter(collection.getLocation(center_place.item));
			}
			if (itemizedOverlay!=null) mapOverlays.add(itemizedOverlay);
			mapLayout.invalidate();
		}
		/**
		 * Draws each route as translucent lines joining its step nodes in order, then draws a dot
		 * per step. The dots are drawn in a second pass, so they lie above every line of the same
		 * route.
		 */
		class RoutesOverlay extends Overlay{
			Paint paint = new Paint();
			final int node_rad_st=8;
			final int node_dia_st=2*node_rad_st;
			final int node_rad=6;
			final int node_dia=2*node_rad;
			OnlineMapScreen oms;
			public RoutesOverlay(OnlineMapScreen oms) {super();this.oms=oms;}
			public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
				Point screenPts = new Point();
				paint.setStyle(Paint.Style.FILL);
				//draw line between steps, then the step nodes
				int nSteps;
				GeoPoint node;
				int x1,y1,x2,y2;
				int s;
				int r;
				int color_node;
				int color;
				int color_light=0x80;
				int color_light_mask=0xffffff;
				// The mask keeps the RGB bits and sets alpha to 0x80. For example, shading
				// 0xFF3366CC becomes the half-transparent 0x803366CC.
				color_light_mask|=color_light<<24;
				int color_dark=0x000000;
				color_dark|=0xFF000000;
				paint.setStrokeWidth(5f);
				for (r=oms.nRoutes-1;r>=0;r--){
					nSteps=oms.steps[r].length;
					color=SectionManager.instance.shadings[oms.routes_color[r]].color1;
					color&=color_light_mask;//translucence
					// Reads step 0 unguarded, so each route needs at least one step; a one-step
					// route draws no line, only its node.
					node=oms.nodes[oms.steps[r][0][STEP_NODE]];
					mapView.getProjection().toPixels(node, screenPts);
					x1=screenPts.x;
					y1=screenPts.y;
					paint.setColor(color);
					for (s=1;s<nSteps;s++){
						node=oms.nodes[oms.steps[r][s][STEP_NODE]];
						mapView.getProjection().toPixels(node, screenPts);
						x2=screenPts.x;
						y2=screenPts.y;
						canvas.drawLine(x1,y1,x2,y2,paint);
						//update
						x1=x2;y1=y2;
					}
					//draw all the step nodes
					for (s=0;s<nSteps;s++){
						node=oms.nodes[oms.steps[r][s][STEP_NODE]];
						mapView.getProjection().toPixels(node, screenPts);
						x1=screenPts.x;
						y1=screenPts.y;
						color_node=oms.steps[r][s][STEP_COLOR];
						// A negative step colour reuses the route colour made opaque, e.g.
						// 0x803366CC|0xFF000000 gives 0xFF3366CC. Otherwise the node uses its own
						// shading's color1.
						if (color_node<0)paint.setColor(color|color_dark);
						else paint.setColor(SectionManager.instance.shadings[color_node].color1);
						drawNode(canvas,oms.steps[r][s][STEP_STYLE],color_node,x1,y1);
					}
				}
				return true;
			}
			/**
			 * Uses the paint colour already set by draw. STEP_STYLE_HIDDEN and unknown styles
			 * match no case, so nothing is drawn for them.
			 */
			public void drawNode(Canvas g,int style, int color_node, int x, int y){
				switch (style){
					case STEP_STYLE_SOLID:g.drawCircle(x, y, node_rad, paint);break;
					case STEP_STYLE_STRONG:g.drawCircle(x, y, node_rad_st, paint);break;
					// The white inner circle of radius 6 over the radius 8 fill leaves a coloured
					// ring 2 pixels wide.
					case STEP_STYLE_OUTLINED:g.drawCircle(x, y, node_rad_st, paint);
						paint.setColor(0xFFFFFFFF);g.drawCircle(x, y, node_rad, paint);
						break;
				}
			}
		}//RoutesOverlay
}
