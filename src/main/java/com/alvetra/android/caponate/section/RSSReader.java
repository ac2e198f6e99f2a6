/*
 * Shows a feed as a list of tappable item buttons and, after a tap, a detail view of one item.
 * decode reads the feed resource and display options from the section stream. loadView builds the
 * list body and calls update, which asks the feed to load and appends one button and one separator
 * line for each message the feed posts back. A button tap stores its item position in opc and
 * issues COMMAND_SELECT; select reads opc to build the detail body and swap it into body_view, and
 * back swaps the list in again. state records which body is showing, and onLayout uses it to
 * decide which body to size.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.FeedItem;
import com.alvetra.android.caponate.resource.ResourceFeed;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementHtml;
import com.alvetra.android.elements.ElementLine;
import com.alvetra.android.elements.ElementText;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class RSSReader extends Section {

	/**
	 * Indexes into rss_default_styles; each entry it holds is either a font index passed to
	 * ElementText or a shading index, as used for the button focus and the separator colour.
	 */
	public static final byte STYLE_FONT_TITLE = 0;
	public static final byte STYLE_COLOR_FONT_TITLE = 1;
	public static final byte STYLE_FONT_CONTENT = 2;
	public static final byte STYLE_COLOR_FONT_CONTENT = 3;
	public static final byte STYLE_COLOR_BUTTON_ACTIVE = 4;
	public static final byte STYLE_COLOR_FONT_ACTIVE = 5;
	
	/**
	 * Values of content: select renders the item's own content for CONTENT_DESCRIPTION and the
	 * item's link for CONTENT_LINK.
	 */
	public static final byte CONTENT_DESCRIPTION = 0;
	public static final byte CONTENT_LINK = 1;

	/**
	 * Values kept in state; onLayout and back test only ST_LIST and ST_DETAIL, and ST_NODATA is
	 * not assigned in this class.
	 */
	private static final int ST_NODATA = 0;
	private static final int ST_LIST = 1;
	private static final int ST_DETAIL = 2;
	private static final int ST_LOADING = 3;
	
	/**
	 * Shared by every reader and read for every item the list handler adds, so it must be filled
	 * before feed items arrive.
	 */
	public static byte[] rss_default_styles ;
	
    ResourceFeed rssfeed;
    byte state;
    String URL;
    short menu_left;
    short menu_width;

    public RSSReader() {
        super();
        sectionType = Section.TYPE_RSS_READER;
    }

    /**
     * Fields are read in a fixed order: a short resource index, which must name a ResourceFeed or
     * the cast fails, then a preload byte, the content mode, the no-data text and the connecting
     * text. A read failure is printed and leaves any later fields unset.
     */
    public void decode(DataInputStream dis) {
        try {

            this.rssfeed = ((ResourceFeed) SectionManager.instance.resources[dis.readShort()]);
            
            int preload = dis.readByte();
            content  = dis.readByte();
            // Only preload value 1 names a cache file, built from the section id (id 7 gives
            // feed7.rss); any other value leaves it null.
            this.preloaded_file = preload==1 ? "feed" + this.id + ".rss" : null;
            
            text_no_data = Util.getString(dis);
            text_connecting = Util.getString(dis);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadView(RelativeLayout background) {

        // -1 means no item is chosen, so select does nothing until a list button sets opc.
        this.opc = -1;

        // Must run first: the base class sets body_width and creates body_view, and both are used
        // below.
        super.loadView(background);

        this.body_list = new ElementBody(SectionManager.instance.activity);
        this.body_list.per_w = 100;
        this.body_list.init(this.body_width);
        
        // Only created here; select clears and initialises it each time an item is opened.
        this.body_content = new ElementBody(SectionManager.instance.activity) ;
        
        body_view.addView(this.body_list.view);
        // Starts the feed load; the list fills as the feed's messages arrive.
        update();
    }

    public void unloadView(RelativeLayout background) {
        super.unloadView(background);
        this.rssfeed.unload();
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Takes the measured height of body_view now that the base class layout has run.
        this.body_height = ((short) this.body_view.getHeight());


        // Only the body for the current state is laid out; every state other than ST_LIST,
        // including ST_LOADING, lays out body_content.
        if (state == ST_LIST) {
            System.out.println("LAYOUT");
            this.body_list.view.layout(body_left, 0, body_left + body_width,
                    body_height);
            this.body_list.refresh();
        } else {
            this.body_content.view.layout(body_left, 0, body_left + body_width,
                    body_height);
            this.body_content.refresh();
        }


    }

    /**
     * Position in rssfeed.items of the item to open, set by the tapped list button; -1 when none
     * is chosen.
     */
    int opc;
    String text_no_data, text_connecting;

    public void select() {

        if (this.opc >= 0) {

            FeedItem fitem = this.rssfeed.items.elementAt(this.opc);

            try {
                // Clearing and initialising the body again means only the newly selected item is
                // shown.
                this.body_content.removeAllElements();
                this.body_content.init(this.body_width);

                ElementHtml eh = new ElementHtml(App.app);
                eh.per_w = 96;
                eh.per_x = 3;

                switch (content) {
                    case CONTENT_DESCRIPTION:
                        eh.load(this.body_width, "\n" + fitem.getContent());
                        break;
                    case CONTENT_LINK:
                    	 // The .pdf test is case-sensitive; any other link is loaded as a URL into
                    	 // the HTML element.
                    	 String stURL = fitem.getLink();
                    	 if (stURL.endsWith(".pdf"))
                    	 {
                    		 // PDF links are handed to an external command instead of the inline viewer
                    		 eh.load(this.body_width, "\n" + fitem.getContent());
                    		 SectionManager.instance.doCommand(Command.COMMAND_BROWSER, stURL);
                    	 }
                    	 else
                    		 eh.loadWithURL(this.body_width, fitem.getLink());
                         
                        break;
                }

                body_content.addElement(eh, true);

                // Swaps the list out for the detail body and sets ST_DETAIL before requesting
                // layout, so that onLayout sizes body_content.
                body_view.removeAllViews();
                body_view.addView(this.body_content.view);
                this.state = ST_DETAIL;
                SectionManager.instance.layout_sections.requestLayout();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns true when it handled back by going from detail to list; false tells the caller the
     * section did not handle it.
     */
    public boolean back() {

        boolean rtn;
        if (this.state == ST_DETAIL) {
            this.state = ST_LIST;
            body_view.removeAllViews();
            body_view.addView(this.body_list.view);
            SectionManager.instance.layout_sections.requestLayout();

            rtn = true;
        } else {
            rtn = false;
        }

        return rtn;
    }

    String preloaded_file;
    ElementBody body_list, body_content;
    byte content;

    public void update() {
        this.body_list.removeAllElements();
        // ST_LOADING stays in place until the first item is added; a null item adds nothing and
        // leaves it unchanged.
        this.state = ST_LOADING;
        // loader_handler gets PROGRESS_SHOW when loading starts and PROGRESS_HIDE on every
        // callback from the feed.
        SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);
        // The handler needs the section as the owner for body_button.load, and inside the Handler
        // this refers to the handler itself.
        final RSSReader reader = this ;
        Handler h = new Handler() {
            public void handleMessage(android.os.Message msg) {
                SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);

                try {
                    switch (msg.what) {
                        case 1: {
                            
                            // each feed item adds two elements to the list: a button and a separator line
                            final int index = body_list.size()/2 ;
                            // Example: after three items the list holds six elements, so 6/2 = 3
                            // selects the fourth item.
                            FeedItem fitem = rssfeed.items.elementAt(index) ;

                            if (fitem != null) {

                            	ElementBody body_button = new ElementBody( SectionManager.instance.activity) ;
                            	body_button.per_w = 100 ;
                            	body_button.action = Command.COMMAND_SELECT ;
                            	body_button.setHandler(new Handler() {
                        			@Override
                        			public void handleMessage(Message msg) {
                        				
                        				// index is final for each button, so each tap opens the
                        				// item that the button was built for.
                        				opc = index ;
                        				SectionManager.instance.doCommand(Command.COMMAND_SELECT, null) ;
                        			}
                        		}) ;
                        		body_button.shading_focus = rss_default_styles[ STYLE_COLOR_BUTTON_ACTIVE] ;
                        		
                        		ElementText et ;
                        		// Each button holds three rows: the title in the title font, the
                        		// date in the content font, and a right-aligned ">>". All three
                        		// use the title colour and the active colour.
                        		et = new ElementText(null, null, 3, 94, Element.LEFT, -1, rss_default_styles[STYLE_FONT_TITLE], rss_default_styles[ STYLE_COLOR_FONT_TITLE], rss_default_styles[ STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
                        		et.txt = fitem.getTitle() ;
                        		body_button.addElement(et, false);

                        		et = new ElementText(null, null, 3, 94, Element.LEFT, -1, rss_default_styles[STYLE_FONT_CONTENT], rss_default_styles[ STYLE_COLOR_FONT_TITLE], rss_default_styles[ STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
                        		et.txt = fitem.getDate() ;
                        		body_button.addElement(et, false);

                        		et = new ElementText(null, null, 3, 94, Element.RIGHT, -1, rss_default_styles[STYLE_FONT_CONTENT], rss_default_styles[ STYLE_COLOR_FONT_TITLE], rss_default_styles[ STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
                        		et.txt = ">>";
                        		body_button.addElement(et, false);

                        		body_button.load( reader, body_width);
                        		body_list.addElement(body_button, true);

                                ElementLine el = new ElementLine(SectionManager.instance.activity);
                                // The separator spans the full display width and is 1 pixel high.
                                el.load(SectionManager.instance.getDisplayWidth());
                                el.height = 1;
                                el.view.setMinimumHeight(1);
                                // ORing in 0xFF000000 forces the shading's colour fully opaque.
                                el.view.setBackgroundColor(0xFF000000 | SectionManager.instance.shadings[rss_default_styles[ STYLE_COLOR_FONT_TITLE]].color1);
                                body_list.addElement(el, true);
                                
                                
                                
                                // The list counts as shown as soon as its first item is added.
                                state = ST_LIST ;
                                body_view.invalidate() ;
                            } 

                            break;
                        }
                    }
                } catch (Exception ex) {
                }


            }
        };

        // Every message the feed sends to h hides the progress indicator; only what == 1 adds an
        // item.
        this.rssfeed.load(h);

    }
}
