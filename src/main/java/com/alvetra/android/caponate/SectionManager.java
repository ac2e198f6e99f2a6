/*
 * Reads an app description from the binary asset /assets/app.dat and turns it into shared state:
 * resources, styles, commands, ads, tracking, popups, bars and an array of sections, then shows
 * one section at a time inside a RelativeLayout. Loading is split in two: load() decodes sections
 * up to loadingSection and keeps the stream open, setSection() shows that section, and a
 * one-second thread posts LOAD_SECTIONS so loader_handler decodes the rest from the same stream.
 * Moving to a section pushes the outgoing one onto traceSections, and back() pops entries until it
 * reaches an anchor section. doCommand maps action codes onto section methods, intents and
 * language changes, mostly through the static instance, so createInstance must run first.
 */
package com.alvetra.android.caponate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.maps.MapView;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataView;
import com.alvetra.android.caponate.dataview.DataViewOSMMap;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.dataview.osm.OSMMapsforgeActivity;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceFeed;
import com.alvetra.android.caponate.resource.ResourceFont;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.resource.ResourceTileSet;
import com.alvetra.android.caponate.section.ARCameraSection;
import com.alvetra.android.caponate.section.CalendarMenu;
import com.alvetra.android.caponate.section.Custom;
import com.alvetra.android.caponate.section.InfoScreen;
import com.alvetra.android.caponate.section.MapScreen;
import com.alvetra.android.caponate.section.MenuBasicSection;
import com.alvetra.android.caponate.section.MenuHorizontalSection;
import com.alvetra.android.caponate.section.MenuListSection;
import com.alvetra.android.caponate.section.MenuSection;
import com.alvetra.android.caponate.section.OnlineMapScreen;
import com.alvetra.android.caponate.section.RSSReader;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.caponate.section.VideoSection;
import com.alvetra.android.caponate.section.WebSection;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.caponate.tools.CommandManager;
import com.alvetra.android.caponate.tools.PopUpManager;
import com.alvetra.android.caponate.tools.TrackManager;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.fs.FileSystem;
import com.alvetra.android.util.ClockView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class SectionManager {
	/**
	 * Set by createInstance and cleared by end(). The handler, decodeSection and most commands
	 * reach state through this field rather than through this.
	 */
	public static SectionManager instance ;
	/**
	 * load() sets MAMTL_version to 3.0.0 only when the first ten bytes spell exactly "MAMTL_3.00";
	 * any other header counts as 2.0.0.
	 */
	public final static byte MAMTL_2_0_0 = 2;
	public final static byte MAMTL_3_0_0 = 3;
	byte MAMTL_version;
	
	/**
	 * These share the msg.what space of loader_handler with the codes 2 to 5 below, so all six
	 * values must stay distinct.
	 */
	public final static byte PROGRESS_SHOW = 0;
	public final static byte PROGRESS_HIDE= 1;
	
	public static final byte FLAG_INCLUDE_ROUTES = 0;
	public static final byte FLAG_MAP_CALLER = 1;
	public static final byte FLAG_MENU_TYPE = 2;
	public static final byte FLAG_FONT_SIZE = 3;
	
	
	public short wScreen = 320;
	/**
	 * Both are section indexes read from app.dat. After its first display loadingSection becomes
	 * -1, and from then on setSection() falls back to startSection.
	 */
	public short startSection;
	public short loadingSection;
	
	public String app_id, app_version;
	public int appBuildTime;
	public Section section;
	public Section[] sections;
	public Resource[] resources;
	public Shading[] shadings;
	
	/**
	 * History stack of shown sections. setSection pushes the outgoing section, which is null on
	 * the very first call, and back() pops from the end.
	 */
	public Vector traceSections = new Vector() ;
	public CommandManager cmd;
	public CommandBarView cmd_view ;
	
	public static byte nLangs;
	public static byte[] flags;
	public static byte language;
	
	public Activity activity;
	public RelativeLayout.LayoutParams lp;
	
	/**
	 * setLang rebuilds textFilesFS and textItemsFS for the chosen language. getLabel reads
	 * bracketed labels from textItemsFS, so it must be set before labels are resolved.
	 */
	public static FileSystem textFilesFS, textItemsFS, defaultTextFilesFS;
	
	RelativeLayout layout_app;
	public Background layout_sections;

	public Location lastLocation;
	public MyLocation myLocation;
	
	public boolean include_ads ;
	String browser_script_src;
	/**
	 * Reference count of running tasks; the clock is shown while it is above zero. As a byte it
	 * holds counts up to 127.
	 */
	byte active_tasks;
	
	public final static byte ADD_SECTION_VIEWS = 2;
	public final static byte REFRESH_LAYOUT = 3;
	public final static byte REFRESH_RESOURCE = 4;
	public final static byte LOAD_SECTIONS = 5;
	
	/**
	 * False while setSection swaps views, so handler refreshes and gotLocation leave a half-built
	 * section alone. It becomes true only after loadView returns without an exception.
	 */
	boolean section_ok = false;
	public Handler loader_handler;
	
	/**
	 * Keeps PROGRESS_SHOW from stacking a second dialog while one is already up.
	 */
	private boolean dialogOn = false;
	private ProgressDialog progress_dialog;
	
	public static boolean itemPressed = false ;
	public boolean hasOnlineResources ;
	
	public OSMMapsforgeActivity osmMapActivity = null;
	public DataViewOSMMap osmMapDataView = null;

	static SharedPreferences settings;
	static SharedPreferences.Editor configEditor;
	
	String instance_id ;
	/**
	 * Two timestamps, first run and second run, stored in instance.bin; together they form
	 * instance_id.
	 */
	long[] instance_id_value ;
	
	public static MapView map;
	public static ProgressBar progressBar;
	public static boolean stop_animation;
	
	/**
	 * Microdegrees, that is degrees times one million, set by gotLocation.
	 */
	public int latitude = 0;
	public int longitude = 0;

	private int mProgressStatus = 0;
	
	/**
	 * Stream left open by load() after decoding loadingSection, so that loadSections can carry on
	 * at the next section record.
	 */
	DataInputStream loadDIS;
	
	/**
	 * Builds the view tree (layout_app holding layout_sections) and makes it the activity's
	 * content. The no-argument Handler binds to the Looper of the calling thread, so this must run
	 * on the UI thread for the handler to touch views.
	 */
	public SectionManager(Activity a){
		activity=a;
		
		// The preferences and editor are static, so each new instance replaces them for every user
		// of the class.
		settings = PreferenceManager.getDefaultSharedPreferences(a);
	    configEditor = settings.edit();
	        
		layout_app = new RelativeLayout(a);
		
		layout_sections = new Background(a);
		layout_sections.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT ));
		layout_sections.setVisibility(View.VISIBLE);
		layout_app.addView(layout_sections);

		clockView = new ClockView(a);
		clockView.setVisibility(View.VISIBLE);
		activity.setContentView(layout_app);
		cmd_view = new CommandBarView(a);
		include_ads = false;
		active_tasks = 0;
		
		//HANDLER, PARA ACTUALIZAR EL VIEW DESDE EL HILO INTERNET
		loader_handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				switch(msg.what)
				{
				// Refresh requests that arrive during a section switch, or before any section is
				// shown, are dropped rather than queued.
				case REFRESH_LAYOUT:
					if(section_ok==true && section!=null){
						section.refreshView();
						layout_sections.requestLayout();
					}
					break;
				case REFRESH_RESOURCE:
					if(section_ok==true && section!=null){
						section.refreshResource();
						layout_sections.requestLayout();
					}
					break;
				// Runs the deferred section decoding on the handler's thread. This message comes
				// from the thread that setSection() starts.
				case LOAD_SECTIONS:
					loadSections();
					break;
				case PROGRESS_SHOW:
					if(!dialogOn){
						instance.progress_dialog = ProgressDialog.show(instance.activity, "", "Loading...", false);
						dialogOn=true;
					}
					break;
				// Clears the flag even when no dialog exists, so the next PROGRESS_SHOW can open
				// one.
				case PROGRESS_HIDE:
					if(instance.progress_dialog!=null){
						progress_dialog.dismiss();
					}
					progress_dialog=null;
					dialogOn=false;
					break;
				}
			}
		};
	}
	
	public void setAsView(){
		if(activity!=null && layout_app!=null){
			activity.setContentView(layout_app);
		}
	}
	/**
	 * The first getInstanceID call on a fresh install returns null and only records the first
	 * timestamp in memory. A later call writes the file, as traced at getInstanceID.
	 */
	public static void createInstance(Activity a){
		instance = new SectionManager(a);
		instance.getInstanceID();
	}

	public void refreshAd(){
	
	}
	public static void setLang(String s){
		// A non-numeric string throws NumberFormatException from parseInt.
		setLang(Integer.parseInt(s));
	}
	/**
	 * Closes the old text file systems before opening the new ones. For lang 2 the paths are "/t2"
	 * and "/ti2". The int is cast to a byte, so only values up to 127 keep their sign.
	 */
	public static void setLang(int lang){
		language=(byte)lang;
		if(textFilesFS!=null) textFilesFS.destroy();
		if(textItemsFS!=null) textItemsFS.destroy();
		textFilesFS = new FileSystem("/t"+language);
		textItemsFS = new FileSystem("/ti"+language);
	}
	
	public void load(){
		try{
			// Read as a classpath resource. Every field below is read in the fixed order of the
			// file format, so reordering any read shifts all later fields.
			DataInputStream dis = new  DataInputStream(this.getClass().getResourceAsStream("/assets/app.dat"));;
			byte[] b = new byte[10];
    		dis.read(b);
    		if((new String(b)).equals("MAMTL_3.00")){
    			MAMTL_version = MAMTL_3_0_0;
    		}else{
    			MAMTL_version = MAMTL_2_0_0;
    		}
    		
    		//BASIC APP INFO
    		app_id = Util.getString(dis);
    		app_version = Util.getString(dis);
    		appBuildTime = dis.readInt();
    		
    		//STATISTICS BUILD
    		if( settings.getBoolean("statisticsSent", false)==false){
    			if(Util.addDownloadIntoServer()){
    				configEditor.putBoolean("statisticsSent", true);
    				configEditor.commit();
    			}
    		}
    		
    		//LANGUAGE & FLAGS
			nLangs = dis.readByte();
			
			flags = new byte[8];
    		dis.read(flags);
			
    		//SHADINGS
    		shadings = new Shading[dis.readByte()];
			for(int i=0;i<shadings.length;i++){
				shadings[i] = new Shading();
				shadings[i].decode(dis);
			}
			
			
    		//RESOURCES
			int nResources = dis.readShort();
			if(nResources > 0){
				resources = new Resource[nResources];
				for(int r=0; r<nResources;r++){
					byte res_type = dis.readByte();
					boolean isOnline = (dis.readByte()==1) ? true:false;
					switch(res_type){
					case 3: // font
						resources[r] = new ResourceFont();
						resources[r].filename = Util.getString(dis);
						((ResourceFont)resources[r]).set(Util.getString(dis), Util.getString(dis));
						break;
					case 2: // image
						resources[r] = new ResourceImage();
						resources[r].filename = Util.getString(dis);
						((ResourceImage)resources[r]).fit = dis.readByte()==1;
						((ResourceImage)resources[r]).scale = dis.readShort();
						break;
					case 6: // tileset
						resources[r] = new ResourceTileSet(Util.getString(dis));
						((ResourceTileSet)resources[r]).scale = dis.readShort();
						((ResourceTileSet)resources[r]).tile_size = dis.readShort();
						break;
					case 1: // text
						resources[r] = new ResourceText();
						resources[r].filename = Util.getString(dis);
						break;
					case 7: // collection
						resources[r] = new ResourceCollection(Util.getString(dis),isOnline);
						break;
					// Types 0, 4 and 5 share the plain Resource class and differ only by the
					// stored type byte.
					case 0:
					case 4:
					case 5:
						resources[r] = new Resource();
						resources[r].type = res_type;
						resources[r].filename = Util.getString(dis);
						break;
					case 8: // feed
						resources[r] = new ResourceFeed(Util.getString(dis));
						((ResourceFeed)resources[r]).URL = Util.getString(dis);
						break;
					}
					resources[r].isOnline=isOnline;
				}
				
			}
			
			
			//ESTILOS
			Section.default_style_background = dis.readByte();
			Section.default_style_lineup = dis.readByte();
			Section.default_style_linedown = dis.readByte();
			Section.default_style_font_color = dis.readByte();
			Section.default_style_font_bold_color = dis.readByte();
			Section.default_style_font = dis.readByte();
			Section.default_style_font_bold = dis.readByte();
			
			// Each of the four style tables below is a count byte followed by that many bytes.
			int nStyles;
			nStyles = dis.readByte();
			MenuSection.menu_default_styles = new byte[nStyles];
			for(int i=0; i<MenuSection.menu_default_styles.length; i++){
				MenuSection.menu_default_styles[i] = dis.readByte();
			}
			
			nStyles = dis.readByte(); //CALENDAR
			CalendarMenu.calendar_default_styles = new byte[nStyles];
			for(int i=0;i<CalendarMenu.calendar_default_styles.length;i++){
				CalendarMenu.calendar_default_styles[i] = dis.readByte();
			}
			
			//MAP
			nStyles = dis.readByte();
			MapScreen.map_default_styles = new byte[nStyles];
			for(int i=0;i<MapScreen.map_default_styles.length;i++){
				MapScreen.map_default_styles[i] = dis.readByte();
			}
			
			//RSS
			nStyles = dis.readByte();
			RSSReader.rss_default_styles = new byte[nStyles];
			for(int i=0;i<RSSReader.rss_default_styles.length;i++){
				RSSReader.rss_default_styles[i] = dis.readByte();
			}
			
			
			// skipped byte
			dis.readByte();
			
			//COMMANDS
			int labels = dis.readByte();
			if(labels > 0){
				cmd = new CommandManager(labels);
				cmd.shading = dis.readByte();
				cmd.font_color = dis.readByte();
				// command alignment, not used
				dis.readByte();
				
				// A negative shading means no background colour is set on the command bar.
				if(cmd.shading >= 0){
					cmd_view.setBackgroundColor( shadings[cmd.shading] );
				}

				for(int i=0;i<labels;i++){
					cmd.identifiers[i] = Util.getString(dis);
				}

				cmd.overload = Util.getString(dis);
				// The cancel and selected-shading bytes are only present in the stream when the
				// overload string is non-null.
				if(cmd.overload!=null){
					cmd.overload_cancel = dis.readByte();
					cmd.shading_selected = dis.readByte(); 
				}
			}
			
			// This must be read before any section, because decodeSection reads a per-section ads
			// byte only when include_ads is true.
			if(dis.readByte() == 1){
				include_ads = true;
				AdManager.getInstance().decode(dis);
				AdManager.getInstance().initAd();
			}

			if(dis.readByte() == 1){
				this.browser_script_src = Util.getString(dis);
				TrackManager.start(Util.getString(dis), activity);
			}
			
			//POPUP
			PopUpManager.createInstance(dis);
			
			//BARS
			BarManager.createInstance(dis);
			
			startSection = dis.readShort();
			
			loadingSection = dis.readShort();
			int nSections = dis.readShort();
			
			System.out.println("LOADING SECTION:"+loadingSection+"  nS:"+nSections);
			
			// Decodes sections up to and including loadingSection, then keeps the open stream and
			// returns. For example, with 10 sections and loadingSection 2, entries 0 to 2 are
			// decoded and 3 to 9 stay null until loadSections. If loadingSection is outside 0 to
			// nSections-1, every section decodes here and the stream is closed.
			if(nSections > 0){
				sections = new Section[nSections];
				
				for(int i=0; i<nSections; i++){
					sections[i] = decodeSection(dis,i);
					if(i==loadingSection){
						loadDIS = dis;
						return;
					}
				}
				
			}
			
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless load() kept a stream. It skips the leading non-null entries and decodes
	 * the rest in order, then shows a section. By then loadingSection is already -1, so
	 * setSection() picks startSection.
	 */
	public void loadSections(){
		try{
			if(sections!=null && loadDIS!=null){
				int nSections = sections.length;
				int index = 0;
				while(index<nSections && sections[index] != null)
					index++;
	
				
				for(int i=index; i<nSections; i++){
					sections[i] = decodeSection(loadDIS, i);
				}
	
				loadDIS.close();
				loadDIS = null;
				setSection();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a section record in a fixed order: type, menu subtype for menus, anchor, commands,
	 * timer, background, styles, header, bars, images, the ads byte and then the type's own data.
	 * An unhandled type leaves s null, so s.id throws, the error is caught and null is returned.
	 */
	public Section decodeSection(DataInputStream dis, int id){
		Section s = null;
		try{
			byte type = dis.readByte();
			
			if(cmd!=null)
				cmd.removeCommands();
			
			System.out.println("TYPE:"+type);	
			switch(type){
				case Section.TYPE_CUSTOM: // custom
					s = new Custom();
					break;
				case Section.TYPE_MENU: // menu
					int menuType = dis.readByte();
					switch(menuType){
						case 0:
							s = new MenuBasicSection();
							break;
						case 1:
							s = new MenuListSection();
							break;
						case 3:
							s = new MenuHorizontalSection();
							break;
						default:
							s = new MenuSection();
							break;
					}
					break;
				case Section.TYPE_WEB: // web
					s = new WebSection();
					break;
				case Section.TYPE_INFO: // info screen
					s = new InfoScreen();
					break;
				case Section.TYPE_CALENDAR: // calendar
					s = new CalendarMenu();
					break;
				case Section.TYPE_MAP_BITMAP: // map
					s = new MapScreen();
					break;
				case Section.TYPE_MAP_ONLINE: // online map
					s = new OnlineMapScreen();
					break;
				case Section.TYPE_RSS_READER: // rss
					s = new RSSReader();
					break;
				case Section.TYPE_DATAVIEW: // data view
					s = new DataViewSection();
					break;
				case Section.TYPE_AR_CAMERA: // augmented reality
					s = new ARCameraSection();
					break;
				case Section.TYPE_VIDEO: // video
					s = new VideoSection();
					break;
			}
			s.id = (id);
			
			int anchor = dis.readByte();
			// A zero byte marks an anchor. back() only returns to sections marked as anchors.
			s.anchor = (anchor==0)?true:false;
			
			int nCommands = dis.readByte();
			if(nCommands > 0){
				s.commands = new Command[nCommands];
				for(int j=0;j<nCommands;j++){
					Command c = new Command();
					c.position = dis.readByte();
					c.label = dis.readByte();
					c.action = dis.readByte();
					// actions that carry a parameter
					if(c.action >= 0 && Command.has_parameter[c.action]){
						c.parameter = Util.getString(dis);
					}
					// my location
					if(c.action==Command.COMMAND_MYLOCATION){
						startGPS();
					}
	
					s.commands[j] = c;
				}
			}
			
			// A byte of -1 means no timer. Any other byte is the high half of an unsigned 16-bit
			// value: bytes 0x01, 0x2C give (1<<8)|44 = 300. So high byte 0xFF cannot encode a
			// timer.
			s.timer = dis.readByte();
			if(s.timer!=-1){
				s.timer = ((s.timer & 0xFF)<<8) | (dis.readByte() & 0xFF);
				s.timer_action = dis.readByte();
				if(s.timer_action >= 0 && Command.has_parameter[s.timer_action]){
					s.timer_parameter = Util.getString(dis);
				}
			}
			
			s.color_background = dis.readByte();
			
			if(s.color_background < 0){
				s.color_background = Section.default_style_background;
			}
			
			int nStyles = dis.readByte();
			s.section_style =  new byte[nStyles];
			for(int i=0;i<nStyles;i++){
				s.section_style[i] = dis.readByte();
			}
			
			
			
			int header_type = dis.readByte();
			// A header record is present only when the type byte is positive.
			if(header_type > 0){
				s.header = new Header();
				s.header.decode(dis);
			}
			int nBars = dis.readByte();
			s.barNames = new String[nBars];
			s.barPositions = new byte[nBars];
			for(int i=0;i<nBars;i++){
				s.barNames[i] = Util.getString(dis);
				s.barPositions[i] = dis.readByte();
			}
			
			
			int nimages = dis.readByte();
			if(nimages > 0){
				s.imageElements = new ElementImage[nimages];
				for(int im=0; im<nimages; im++){
					s.imageElements[im] = new ElementImage(activity);
					s.imageElements[im].decode(dis);
				}
			}
			if(instance.include_ads){
				s.ads = (dis.readByte()==1)?true:false;
			}else{
				s.ads = false;
			}
			
			s.decode(dis);
		}catch(Exception e){
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * The first call shows loadingSection, then sets it to -1 so that a later call shows
	 * startSection. After one second a worker thread posts LOAD_SECTIONS, and the sections left
	 * are decoded on the handler's thread.
	 */
	public void setSection(){
		if(loadingSection >= 0){
			setSection( sections[loadingSection] );
			loadingSection = -1;
			
			//SET A LITTLE TIME TO LOAD ANOTHER SECTION
			Thread thread = new Thread() {
	        	public void run() {
	        		try {
	        			Thread.sleep(1000);
	        			SectionManager.instance.loader_handler.sendEmptyMessage(LOAD_SECTIONS);
	        		} catch (InterruptedException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        };
	        thread.start();
		}else{
			setSection( sections[startSection] );
		}
	}
	
	public void setSection(int index){
		// Negative indexes are ignored; an index past the array end throws.
		if(index>=0)
			setSection( sections[index] );
	}
	/**
	 * Format is "index name=value ...". In "4 id=12 city={city}", section 4 gets id=12 and city
	 * copied from the current section's "city" param; braces are stripped with substring(1,
	 * length-1). A name without "=" gets an empty value.
	 */
	public void setSection(String parameter){
		String[] pars = Util.split(parameter, ' ');
		String[] values = new String[pars.length];
		
		int s_index = Integer.parseInt(pars[0]);
		
		if(s_index>=0){
			
			// Tracking runs only for a non-negative index, before the target's params are
			// replaced.
			TrackManager.trackSectionView(s_index);
			System.out.println("parameter:"+parameter+"  "+s_index);
			
			Section s = sections[s_index];
			// Clears params left from an earlier visit, so only the names in this parameter string
			// apply.
			s.resetParams();
			
    		// Entry 0 holds the section index, so name=value pairs start at 1.
    		for(int i=1;i<pars.length;i++){
    			String p_aux = pars[i];
    			int index_equal = p_aux.indexOf("=");
    			if(index_equal < 0){ p_aux += "="; index_equal = p_aux.length()-1; }
    			pars[i] = p_aux.substring(0, index_equal);
    			values[i] = p_aux.substring(index_equal+1);
    			if(values[i].startsWith("{")){
    				values[i] = section.getParam( values[i].substring(1, values[i].length()-1));
    			}
    			s.addParam(pars[i],values[i]);
    		}
			setSection(s);
		}
	}
	public void setSection(Section s){
		setSection(s,false);
	}
	public void setSection(Section s, boolean coming_back){
		
		// The flag is cleared and the parent detached first, so refresh messages and location
		// updates that arrive mid-switch are ignored.
		section_ok = false;
		layout_sections.setParentSection(null);
		try{
			// Forward moves push the outgoing section; back() has already popped when coming_back
			// is true, so nothing is pushed then.
			if(s!=null && !coming_back)
				traceSections.addElement(section);
			
			if(section!=null)
				section.unloadView(layout_sections);
			
			System.gc();
			
			hasOnlineResources = s.hasOnlineResources();
			
			section = s;
			section.endingSection = false;
			
			if(cmd!=null){
				cmd.removeCommands();
				// Labels are rebuilt from the identifiers on every switch, so a language change
				// made by setLang appears in the next section shown.
				for(int i=cmd.labels.length-1; i>=0; i--){
					cmd.labels[i] = getLabel(i);
				}
				if(s.commands!=null){
					boolean create_command;
					for(int i=s.commands.length-1; i>=0; i--){
						create_command = true;
						// A command whose parameter mentions {tel} or {url} is left off the bar
						// when the section lacks that param. For example, "{tel}" with no "tel"
						// param drops the call button.
						if(s.commands[i].parameter!=null){
							if(s.commands[i].parameter.indexOf("{tel}")>=0 && s.getParam("tel")==null){
								create_command = false;
							}
							if(s.commands[i].parameter.indexOf("{url}")>=0 && s.getParam("url")==null){
								create_command = false;
							}
						}
						if(create_command){
							cmd.addCommand(s.commands[i]);
						}
					}
				}
			}
			
			layout_sections.setParentSection(instance.section);
			clearScreen();
			instance.section.loadView(layout_sections);
			
			
			// Stays false if loadView throws, so later refreshes and location updates keep
			// skipping this section.
			section_ok = true;
			layout_sections.requestLayout();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void clearScreen(){
		layout_sections.removeAllViews();
	}
	
	/**
	 * An identifier of the form "[n]" loads line n from the current language's textItemsFS; "[12]"
	 * reads file 12. Any other identifier is used as is, and an out-of-range index gives "".
	 */
	public String getLabel(int index){
		return index>=0 && index<cmd.identifiers.length ? 
				( cmd.identifiers[index].startsWith("[") ? 
					(Util.loadLine(textItemsFS.getFileStream(
						Integer.parseInt(cmd.identifiers[index].substring(1,cmd.identifiers[index].length()-1))))) : 
					cmd.identifiers[index]) :
				"";
	}
	
	/**
	 * Width is right-left and height is bottom-top, but the margins reuse all four raw values.
	 * With left 10 and right 110 the width is 100 and the right margin is 110.
	 */
	public void addView(RelativeLayout layout, View view, int left, int top, int right, int bottom ){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(right-left, bottom-top);
		lp.alignWithParent=true;
		lp.setMargins(left,top,right,bottom);
		layout.addView(view,lp);
	}
	
	public int getDisplayWidth(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	public int getDisplayHeight(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**
	 * A section with an exit point ends the app. Otherwise the section may handle back itself, and
	 * if it returns true nothing else happens.
	 */
	public void back(){
		if(section!=null){
			if(section.hasExitPoint()){
				end();
				return;
			}else{
				if(section.back())
					return;
			}
		}
		try{
			// Pops at most size-1 entries, so the first entry is never shown. For the stack [null,
			// A, B] with only A an anchor, B is popped, then A is popped and shown. If no anchor
			// is found, the app ends.
			if(traceSections.size()>1){
				for(int index = traceSections.size()-1;index>0;index--){
					Section s = (Section) traceSections.lastElement();
					traceSections.removeElementAt( traceSections.size()-1 );
					if(s.anchor){
						setSection(s,true);
						return;
					}
				}
				end();
				return;
			}else{
				end();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Stops tracking and clears the static instance before finishing the app's activity.
	 */
	public void end(){
		TrackManager.stop();
		instance = null;
		App.app.finish();
	}
	
	
	
	public boolean doCommand(Action action){
		return doCommand(action.action, action.parameter);
	}
	/**
	 * Returns true only for back, end, section and browser, which leave the current screen; every
	 * other action returns false.
	 */
	public boolean doCommand(int action, String parameter){
		System.out.println(action+"  "+parameter);
		switch(action){
			case Command.COMMAND_VIEW: // set view
				TrackManager.trackDataViewView(parameter);
				
				// Assumes the current section is a DataViewSection. Data views of type 0 or 2 set
				// the static itemPressed flag before the view changes.
				DataView dv = ((DataViewSection)instance.section).currentDataView;
				if( dv.type==2 || dv.type==0){
					itemPressed = true;
				}
				instance.section.setView(parameter);
				break;
			case Command.COMMAND_ITEM: // set data view item
				PopUpManager.clear(layout_app);
				try{
					((DataViewSection)instance.section).selectItem(Integer.parseInt(parameter)-1);
				}catch(Exception e){
					
				}
				break;
			case Command.COMMAND_SET: // set param
				instance.section.set(parameter);
				break;
			case Command.COMMAND_FILTER: // filter
				instance.section.filter(parameter);
				break;
			case Command.COMMAND_SHARE: // share
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, parameter);
				activity.startActivity(Intent.createChooser(shareIntent, ""));
				break;
			case Command.COMMAND_POPUP: // show popup
				if(PopUpManager.instance!=null)
					PopUpManager.instance.toggle(parameter,layout_app);
				break;
			case Command.COMMAND_SETLANG: // set language
				TrackManager.trackEvent("command", "lang", parameter, 0);
				setLang(parameter);
				break;
			case Command.COMMAND_BACK: // back
				instance.back();
				return true;
			case Command.COMMAND_END: // end
				TrackManager.trackEvent("command", "end", "end", 0);
				instance.end();
				return true;
			case Command.COMMAND_SECTION: // set section
				instance.setSection(parameter);
				return true;
			case Command.COMMAND_ZOOM: // zoom
				instance.section.zoom();
				break;
			case Command.COMMAND_CALL: // call
				TrackManager.trackEvent("command", "call", parameter, 0);
				App.app.startActivityForResult(new Intent("android.intent.action.CALL",Uri.parse("tel:"+parameter)),1);
				break;
			case Command.COMMAND_SMS: // sms
    			// Info screens first fill placeholders in the parameter from their body. Then "555
    			// Hello there" splits at the first space into number "555" and text "Hello there".
    			// With no space, substring(0,-1) throws and the catch skips sending.
    			if(section.sectionType == Section.TYPE_INFO){
    				parameter = ((InfoScreen)section).body.replaceParameters(parameter);
				}
    			TrackManager.trackEvent("command", "sms", parameter, 0);
    			try{
    				int index = parameter.indexOf(" ");
    				String number = parameter.substring(0, index);
    				String text = parameter.substring(index+1);
    				System.out.println("SMS:"+number+"  text:"+text);
					sendSMS(number, text);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case Command.COMMAND_SELECT: // select
				instance.section.select();
				break;
			case Command.COMMAND_ROUTE: // route
				TrackManager.trackEvent("command", "route", null, 0);
				instance.section.route();
				break;
			case Command.COMMAND_BROWSER: // open url
				String url = parameter;
				if(url.indexOf(":") == -1) url = "http://"+url;

				TrackManager.trackEvent("command", "browser", url, 0);
				
				// When a browser script is configured, http and https targets are routed through
				// it. The script gets ? or & depending on whether it already has a query, then
				// display size, app id, instance id, the encoded target, brand and device.
				if(url.startsWith("http") && browser_script_src!=null){

					String get_params = "";
					if(browser_script_src.indexOf("?")<0){
						get_params += "?"; 
					}else{
						get_params += "&"; 
					}
					get_params += "width="+this.getDisplayWidth();
					get_params += "&height="+this.getDisplayHeight();
					get_params += "&idApp="+app_id;
					get_params += "&os=Android&idInstance="+this.getInstanceID();
					get_params += "&url="+Util.urlencode(url);
					get_params += "&brand="+Util.urlencode(Build.BRAND);
					get_params += "&device="+Util.urlencode(Build.DEVICE);
					
					url = browser_script_src + get_params;
				}
				
				// Such URLs become a send intent using their "to" and "subject" query params
				// instead of a view intent; "nmailto:?to=..." is read as "nmailto://?to=...".
				if(url.startsWith("nmailto:")){
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.setType("text/plain");
			        Uri uri = Uri.parse(url.replaceFirst(":(//)?", "://"));
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ uri.getQueryParameter("to") });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, uri.getQueryParameter("subject"));
					App.app.startActivity(emailIntent);					
				}else{
					System.out.println("OPEN URL:"+url);
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					App.app.startActivity(myIntent);
				}
				
				return true;
			case Command.COMMAND_SUBMIT: // submit
				TrackManager.trackEvent("command", "submit", parameter, 0);
				instance.section.submit(parameter, Section.SUBMIT_HTTP);
				break;
			case Command.COMMAND_UPDATE: // update
				instance.section.update();
				break;
			case Command.COMMAND_MYLOCATION: // my location
				TrackManager.trackEvent("command", "mylocation", "", 0);
				instance.section.mylocation();
				break;
		}
		return false;
	}
	
	/**
	 * Asks for confirmation first. OK opens an sms: view intent with the text in the "sms_body"
	 * extra, and No just closes the dialog.
	 */
	public void sendSMS(final String number, final String text){

    	new AlertDialog.Builder(instance.activity)
			.setMessage("Send SMS?")
			.setTitle("SMS")
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+number));
					smsIntent.putExtra("sms_body",text); 
					instance.activity.startActivity(smsIntent);
				}
			})
			.setNegativeButton("No",null)
			.show(); 
	}
	
	/**
	 * Replaces the whole content view with the bar; stopProgressBar puts layout_app back.
	 */
	public void launchProgressBar(){
		progressBar = new ProgressBar(App.app);
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);
		activity.setContentView(progressBar);
	}
	public void incrementProgressBar(){
		// The test uses the value before the increment, so the progress runs 1 to 101 and then
		// resets to 0.
		if(mProgressStatus++ > 100){
			mProgressStatus=0;
		}
		progressBar.setProgress(mProgressStatus);
		progressBar.invalidate();
	}
	public void stopProgressBar(){
		stop_animation = true;
		activity.setContentView(layout_app);
	}
	
	/**
	 * The last entry on the stack is the section shown before the current one, because setSection
	 * pushes the outgoing section. With one entry or fewer the result is -1.
	 */
	public int getCallerId(){
		int id = -1;
		if(traceSections.size()>1){
			Section s = (Section) traceSections.elementAt(traceSections.size()-1);
			id = s.id;
		}
		return id;
	}
	
	public void setTransition(){
	}
	
	/**
	 * Searches from the end, so with duplicate filenames the last one wins; null if nothing
	 * matches.
	 */
	public Resource getResourceByFileName(String filename){
		for(int i = resources.length-1; i>=0; i--){
			if(resources[i].filename !=null && resources[i].filename.equals(filename)){
				return resources[i];
			}
		}
		return null;
	}
	
	public Section getActiveSection(){
		return section!=null ? section : null;
	}

	/**
	 * startedTask and endedTask must be called in pairs. The clock shows on the transition from 0
	 * to 1 and hides on the return to 0; an endedTask at 0 is ignored.
	 */
	public void startedTask(){
		if(active_tasks==0){
	
			clockView.setVisible(true);
		}
		active_tasks++;
	}
	
	public void endedTask(){
		if(active_tasks>0 ){
			active_tasks--;
			if(active_tasks == 0){
				clockView.setVisible(false);
			}
		}
	}
	
	ClockView clockView;
	/**
	 * The first run has no file, so both values are 0; slot 0 gets the current time and the method
	 * returns null without writing anything. The next call finds slot 1 at 0, stores the time,
	 * writes both longs to instance.bin and returns the ID. If no write succeeds, the cycle starts
	 * again in the next process.
	 */
	public String getInstanceID(){
		if(instance_id_value==null){
			instance_id_value = new long[2];
			try{
			    DataInputStream dis = new DataInputStream(instance.activity.openFileInput("instance.bin"));
			    instance_id_value[0] = dis.readLong();
			    instance_id_value[1] = dis.readLong();
			    dis.close();
			}catch(Exception e){
				instance_id_value[0] = 0;
				instance_id_value[1] = 0;
			}
		}

		if(instance_id_value[0] == 0){
			instance_id_value[0] = System.currentTimeMillis();
			return null;
		}else{
			if(instance_id_value[1] == 0){
				instance_id_value[1] = System.currentTimeMillis();
				try{
					DataOutputStream dos = new DataOutputStream(instance.activity.openFileOutput("instance.bin", Context.MODE_PRIVATE));
				    dos.writeLong(instance_id_value[0]);
				    dos.writeLong(instance_id_value[1]);
				    dos.close();
				}catch(Exception e){
				}
			}
			// Each long becomes 16 zero-padded hex digits in upper case, 32 characters in all;
			// 0x1A gives "000000000000001A".
			instance_id = fillWithZeros(Long.toHexString(instance_id_value[0]),16)+fillWithZeros(Long.toHexString(instance_id_value[1]),16);
			instance_id = instance_id.toUpperCase();
		}
		return instance_id;
	}
	/**
	 * Pads on the left up to len; text already that long or longer is returned unchanged.
	 */
	public String fillWithZeros(String text, int len){
		int old_len = text.length();
		String txt = text;
		for(int i=old_len; i<len; i++){
			txt = "0"+txt;
		}
		return txt;
	}
	
	/**
	 * Creates the location source only once. A last known fix is delivered at once so sections get
	 * a position before any update arrives.
	 */
	public void startGPS(){
		if( myLocation==null ){
			myLocation = new MyLocation(activity);
			lastLocation = myLocation.getLastKnownLocation();
			if(lastLocation!=null) gotLocation(lastLocation);
		}
	}
	
	public void gotLocation(Location location){
		// Converts to microdegrees and truncates toward zero: 40.5 degrees becomes 40500000. The
		// section is notified only when section_ok is true.
		latitude = (int)(location.getLatitude()*1E6);
		longitude = (int)(location.getLongitude()*1E6);
		lastLocation = location;
		if(section!=null && section_ok==true){
			section.gotLocation(location);
		}
	}
	
	/**
	 * A negative index falls back to the default font resource. The index must name a font
	 * resource, otherwise the cast throws ClassCastException.
	 */
	public int getFontSize(int resIndex){
		ResourceFont font;
		if(resIndex<0){
			font = (ResourceFont)resources[Section.default_style_font];
		}else{
			font = (ResourceFont)resources[resIndex];
		}
		return font.font_size;
	}
}
