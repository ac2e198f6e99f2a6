/*
 * Base screen section: it holds decoded settings such as the header, named bars, background
 * shading, image elements, timer and commands, and builds a RelativeLayout around a central
 * body_view that subclasses fill. loadView stacks the header and the top bars down from the top
 * and the bottom bars up from the ad area or the parent bottom, then fits body_view between the
 * last of each. refreshView applies the same rules again to views that already exist, and onLayout
 * takes measured heights after layout. lastTopBarId and lastBottomBarId carry that chain between
 * these steps and are reset on unload. Most other methods are empty hooks that subclasses
 * override.
 */
package com.alvetra.android.caponate.section;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.Header;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementImage;

import java.io.DataInputStream;
import java.util.Hashtable;

public class Section {

    public static final byte SUBMIT_HTTP = 0;
    public static final byte SUBMIT_SMS = 1;
    /**
     * View ids used in RelativeLayout rules; bar i gets ID_BAR + i, so bar ids start at 4, above
     * the header, section and ad ids.
     */
    public static final int ID_HEADER = 1;
    public static final int ID_SECTION = 2;
    public static final int ID_AD = 3;
    public static final int ID_BAR = 4;

    /**
     * Values of sectionType, which each subclass sets in its constructor.
     */
    public static final int TYPE_SPLASH = 1;
    public static final int TYPE_MENU = 2;
    public static final int TYPE_INFO = 3;
    public static final int TYPE_MAP_BITMAP = 4;
    public static final int TYPE_TABLE = 5;
    public static final int TYPE_CALENDAR = 6;
    public static final int TYPE_MAP_INNER_VECTOR = 7;
    public static final int TYPE_RSS_READER = 9;
    public static final int TYPE_MAP_ONLINE = 10;
    public static final int TYPE_DATAVIEW = 11;
    public static final int TYPE_WEB = 12;
    public static final int TYPE_AR_CAMERA = 13;
    public static final int TYPE_VIDEO = 14;
    
    public static final int TYPE_CUSTOM = 50;
    
    
    /**
     * Static, so shared by all sections.
     */
    public static String url ;
    public static byte default_style_background, default_style_linedown, default_style_lineup, default_style_font, default_style_font_color, default_style_font_bold, default_style_font_bold_color;
    
    
    public Header header;
    public ElementImage header_image;
    public boolean ads;

    public byte sectionType;
    public int id;
    public ElementImage[] imageElements;
    public byte[] section_style;
    public int timer;
    public String timer_parameter;
    public byte timer_action;
    public Command[] commands;
    /**
     * Parallel to barPositions: position 0 puts a bar at the top and any other value puts it at
     * the bottom.
     */
    public String[] barNames;
    public byte[] barPositions;
    public byte color_background;
    public ShadingRelativeLayout body_view;
    protected short body_top, body_left, body_width, body_height, body_bottom;
    public boolean anchor;
    public int  h_ad;
    
    public boolean endingSection;

    /**
     * Set when the timer thread starts.
     */
    long time;
    Thread timer_thread;

    public Section() {
    	endingSection = false ;
    	
    	body_bottom = 0 ;
    }

    /**
     * -1 means no view has yet been placed on that side, so the next bar anchors to the parent,
     * the header or the ad.
     */
    public int lastTopBarId = -1;
    public int lastBottomBarId = -1;
    /**
     * Header height plus measured top bar heights, recomputed in onLayout.
     */
    public int topBarsAndHeaderHeight = 0;

    
    /**
     * Created lazily by addParam; getParam casts values to String.
     */
    Hashtable params ;
    
    /**
     * Does nothing when no parameter was ever added.
     */
    public void resetParams() {
    	if (params!=null) {
    		params.clear() ;
    	}
    }
    
    public void addParam(String parameter, String value) {
    	
    	if (params == null) {
    		params = new  Hashtable() ;
    	}
    	params.put(parameter, value) ;
    } 
    
    public String getParam(String name)
    {
    	// Returns null both when no parameter exists and when the name is absent.
    	return (params==null) ? null :  (String)params.get(name);
    }
    
    /**
     * True if any command has action COMMAND_END; no commands gives false.
     */
    public boolean hasExitPoint() {
    	
    	boolean rtn = false ;
    	
    	if (commands!=null) {
	    	// Scans from the end and stops at the first match; the order does not change the
	    	// result.
	    	for (int i=(commands.length-1) ; i>=0 ; i--) {
	            Command c = commands[i] ;
	            if (c.action == Command.COMMAND_END) {
	            	rtn = true ;
	            	break ;
	            }
	    	}
    	}
    	 
    	return rtn ;
    }
    
    public void decode(DataInputStream din) {
    }

    public void loadView(RelativeLayout background) {

    	// body_top is reset so that the header height below is added from zero.
    	endingSection = false ;
    	body_top = 0; 
        
        this.body_width = (short) SectionManager.instance.getDisplayWidth();
        if (this.header != null) {
            // The header takes 100 percent of the width and gets ID_HEADER, so the first top bar
            // can be placed below it.
            header_image = new ElementImage((ResourceImage) SectionManager.instance.resources[this.header.resource_index], null, 100, Element.CENTER, Element.TOP, App.app);

            this.header_image.load(this.body_width);
            this.header_image.refresh();
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(this.header_image.width, this.header_image.height);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.header_image.view.setId(Section.ID_HEADER);
            background.addView(header_image.view, rlp);
            // Only the header adds to body_top; bar heights are not added here.
            body_top += (short) this.header_image.height;
            lastTopBarId = Section.ID_HEADER;
        }

        
        RelativeLayout.LayoutParams rlp;
        
        // barNames must not be null; an empty array places no bars.
        if (barNames.length > 0) {

            for (int i = 0; i < barNames.length; i++) {

                // a repeated bar name ends the bar list
                if (i > 0 && barNames[i].equals(barNames[i - 1])) {
                    break;
                } 

                ElementBar bar = BarManager.getBar(barNames[i]);
                bar.load(null, SectionManager.instance.getDisplayWidth());
                bar.refresh();
                rlp = new RelativeLayout.LayoutParams(bar.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

                bar.view.setId(Section.ID_BAR + i);

                // Top chain: the first top bar goes below the header if one exists, otherwise at
                // the parent top, and each later top bar goes below the previous one. Example:
                // with a header and top bars 0 and 1, id 4 sits below id 1 and id 5 below id 4.
                if (this.barPositions[i] == 0) {
                    int auxId = lastTopBarId;

                    if (lastTopBarId == -1) {
                        if (header != null) {
                            rlp.addRule(RelativeLayout.BELOW, auxId);
                        } else {
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }
                    } else {
                        rlp.addRule(RelativeLayout.BELOW, auxId);
                    }

                    lastTopBarId = bar.view.getId();

                } else {
                    // Bottom chain: the first bottom bar sits above the ad when ads are shown,
                    // otherwise at the parent bottom, and each later one sits above the previous,
                    // so bottom bars stack upward in list order.
                    int auxId = lastBottomBarId;

                    if (lastBottomBarId == -1) {
                        if (SectionManager.instance.include_ads  &&  this.ads ) {
                            rlp.addRule(RelativeLayout.ABOVE, Section.ID_AD);
                        } else {
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                    } else {
                        rlp.addRule(RelativeLayout.ABOVE, auxId);
                    }

                    lastBottomBarId = bar.view.getId();
                }
                background.addView(bar.view, rlp);
            }
        }

        
        // Estimate only: display height minus the header height; onLayout replaces it with the
        // measured body height.
        this.body_height = (short) (SectionManager.instance.getDisplayHeight() - this.body_top);

        h_ad = 0 ;
        // Ads need both the global include_ads flag and this section's ads flag; the ad layout at
        // the parent bottom gets ID_AD, which the bottom bar and body rules refer to.
        if ((SectionManager.instance.include_ads) &&  this.ads) 
        { 
        	AdManager.getInstance().requestAd() ;
        	h_ad = AdManager.getInstance().h_ad ;
        	
	        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, h_ad); 
	        rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        
	        background.addView(AdManager.getInstance().adsLayout, rlp2);
	        AdManager.getInstance().adsLayout.setId(ID_AD);
        }

        body_view = new ShadingRelativeLayout(SectionManager.instance.activity);

        // The body fills the space below the last top view and above the last bottom bar or the
        // ad.
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        if (lastTopBarId != -1) {
            rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
        }
        if (lastBottomBarId != -1) {
            rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
        } else if ((SectionManager.instance.include_ads) &&  this.ads ) 
        {
            rlp.addRule(RelativeLayout.ABOVE, Section.ID_AD);
        }

        // color_background is an index into the manager's shadings.
        body_view.setShading(SectionManager.instance.shadings[this.color_background]);
        body_view.setId(Section.ID_SECTION);
        background.addView(body_view, rlp);

        if (this.imageElements != null) {

            int nimages = this.imageElements.length;

            for (int im = 0; im < nimages; im++) {

                // Each image is loaded at body width and added into body_view, behind the content
                // a subclass adds later.
                this.imageElements[im].load(body_width);
                this.imageElements[im].refresh();
                this.imageElements[im].addToView(this.body_view);
            }
        }

        // When timer is above zero, a thread sleeps for that many milliseconds, then posts to the
        // handler, which runs the timer command.
        if (timer > 0) {
            final Section section = this;
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {

                    // only fire if this section is still the one shown
                    if (SectionManager.instance != null && SectionManager.instance.section == section) {
                    	SectionManager.instance.doCommand(timer_action, timer_parameter);
                    }
                }
            };
            Thread th = new Thread() {
                public void run() {
                    try {
                        time = System.currentTimeMillis();
                        Thread.currentThread();
                        Thread.sleep(timer);
                        handler.sendEmptyMessage(0);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            th.start();
        }
    }

	/**
	 * Resetting both ids makes the next loadView or refreshView start a fresh bar chain.
	 */
	public void unloadView(RelativeLayout background) {

		this.body_view.removeAllViews();
		
		BarManager.clear(background);
		
		
		lastTopBarId = -1;
        lastBottomBarId = -1;
        
	}
	
	public void unloadBackground(RelativeLayout background) {
	}
        
	public void removeView() {
		
	}
	
	
	/**
	 * Applies layout params again to views that already exist instead of creating them: the header
	 * and bars are refreshed but not loaded, and any exception is swallowed.
	 */
	public void refreshView() {

		try
		{
			System.out.println("SECTION refreshView") ;
			
			lastTopBarId = -1;
			lastBottomBarId = -1;

			if (this.header_image!=null)
			{
				this.header_image.refresh() ;
				// body_top is set to the header height rather than added to it; without a header
				// it keeps its earlier value.
				this.body_top = (short) this.header_image.height ;
				 
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(this.header_image.width, this.header_image.height);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				this.header_image.view.setLayoutParams( rlp );
				lastTopBarId = Section.ID_HEADER;
			}
			
			
			h_ad = 0 ;
	        if ((SectionManager.instance.include_ads) &&  this.ads) 
	        {
		        h_ad = AdManager.getInstance().h_ad ;
	        }
		        
			if (this.imageElements != null) {

		        int nimages = this.imageElements.length;

		        for (int im = 0; im < nimages; im++) {

		            this.imageElements[im].refresh();
		        }
		    }

			RelativeLayout.LayoutParams rlp;

		    // Same chaining rules as loadView, but each bar gets its params through
		    // setLayoutParams instead of addView.
		    if (barNames.length > 0) {

		        for (int i = 0; i < barNames.length; i++) {

		            if (i > 0 && barNames[i].equals(barNames[i - 1])) {
		                break;
		            } 

		            ElementBar bar = BarManager.getBar(barNames[i]);
		            bar.refresh();
		            
		            rlp = new RelativeLayout.LayoutParams(bar.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		            bar.view.setId(Section.ID_BAR + i);

		            if (this.barPositions[i] == 0) {
		                int auxId = lastTopBarId;

		                if (lastTopBarId == -1) {
		                    if (this.header != null) {
		                        rlp.addRule(RelativeLayout.BELOW, auxId);
		                    } else {
		                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		                    }
		                } else {
		                    rlp.addRule(RelativeLayout.BELOW, auxId);
		                }

		                lastTopBarId = bar.view.getId();

		            } else {
		                int auxId = lastBottomBarId;

		                if (lastBottomBarId == -1) {
		                    if (SectionManager.instance.include_ads  &&  this.ads ) {
		                        rlp.addRule(RelativeLayout.ABOVE, Section.ID_AD);
		                    } else {
		                        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                    }
		                } else {
		                    rlp.addRule(RelativeLayout.ABOVE, auxId);
		                }

		                lastBottomBarId = bar.view.getId();
		            }
		            
		            bar.view.setLayoutParams(rlp) ;
		        }
		    }
		    
		    this.body_height = (short) (SectionManager.instance.getDisplayHeight() - this.body_top);

		    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    if (lastTopBarId != -1) {
		        rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		    }
		    if (lastBottomBarId != -1) {
		        rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
		    } else if ((SectionManager.instance.include_ads) &&  this.ads ) 
		    {
		        rlp.addRule(RelativeLayout.ABOVE, Section.ID_AD);
		    }
		        
		    body_view.setLayoutParams(rlp) ;
		}
		catch (Exception ex) {
		}
		
	}
	public void refreshAd() 
	{
		
	}
	

    /**
     * Runs after layout, so it uses measured heights. topBarsAndHeaderHeight sums the header
     * height and each top bar's view height up to the first repeated name; bottom bars are left
     * out.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
	        this.topBarsAndHeaderHeight = 0;
	        if (header_image != null &&  header_image.view != null)
	        {
	        	this.header_image.refresh()  ;
	            this.body_top = (short) this.header_image.height;
	            this.topBarsAndHeaderHeight += this.header_image.height;
	        }
	
	        // calculated top bars height
	        for (int i = 0; i < barNames.length; i++) {
	            if (i > 0 && barNames[i].equals(barNames[i - 1])) {
	                break;
	            }
	
	            ElementBar bar = BarManager.getBar(barNames[i]);
	            if (barPositions[i] == 0) {
	                this.topBarsAndHeaderHeight += bar.view.getHeight();
	            }
	        }
	
	        this.body_height = (short) body_view.getHeight();
	        if  (this.imageElements!=null)
	        {
	            int nimages = this.imageElements.length;
	
	            for (int im = 0; im < nimages; im++) {
	
	                // The cast requires every image element's view to be an ImageView.
	                ImageView v = (ImageView) this.imageElements[im].view;
	                v.setScaleType(ImageView.ScaleType.CENTER_CROP);            
	
	                // When an image is taller than the body, top padding equals the overflow: an
	                // image of 500 in a body of 400 gets 100 of top padding, and CENTER_CROP fills
	                // what remains.
	                if (this.body_height < this.imageElements[im].height) {
	                    int diff = this.imageElements[im].height - this.body_height;
	                    v.setPadding(0, diff, 0, 0);
	                }
	            }
	        }
    }

    
    
    public void select() {
    }

    public void submit(String submitParameter, byte submitMethod) {
    }

    public void update() {
    }

    public void zoom() {
    }

    public void setView(String view_id) {
    }

    public void mylocation() {
    }

    public void route() {
    }

    
    public void gotLocation(Location location) {
    }    

    /**
     * Default: back is not handled, so the caller handles it.
     */
    public boolean back() {
        return false;
    }

    /**
     * Adds the element at its own width and wrapped height, pushed down by top_margin.
     */
    public void addViewWrapped(RelativeLayout background, Element e, int top_margin) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(e.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        background.setGravity(Gravity.TOP);
        lp.alignWithParent = true;

        lp.setMargins(0, top_margin, 0, 0);

        background.addView(e.view, lp);
    }

    /**
     * right and bottom are coordinates, not sizes: x = 10 with right = 110 gives a width of 100.
     */
    public void addView(ViewGroup background, View view, int x, int y, int right, int bottom) 	{
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(right - x, bottom - y);
        lp.alignWithParent = false;

        // Position comes only from the left and top margins, measured from the parent's top-left
        // corner.
        lp.setMargins(x, y, 0, 0);

        background.addView(view, lp);
    }

    public void set(String filter) {
    }

    /**
     * True when any image element's resource is online; otherwise the header resource decides.
     */
    public boolean hasOnlineResources() {

        boolean ol = false;

        if (this.imageElements != null) {

            int nimages = this.imageElements.length;

            for (int im = 0; im < nimages; im++) {

                if (this.imageElements[im].resource != null && this.imageElements[im].resource.isOnline == true) {
                    ol = true;
                    break;
                }
            }
        }
        if (ol == false) {
            // The header counts only when its index is from 0 to 59999; outside that range the
            // result is false without reading the resource array.
            ol = (this.header != null && this.header.resource_index >= 0 && this.header.resource_index < 60000 ? SectionManager.instance.resources[this.header.resource_index].isOnline == true : false);
        }

        return ol;
    }

    public void refreshResource() 
    {
    } 
  
    public void filter(String text) 
    {
    }
}
