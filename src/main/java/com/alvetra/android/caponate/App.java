/*
 * Keeps one static App and the MapActivity it works for, and offers handlers named like that
 * activity's callbacks. createInstance must run before onCreate. onCreate makes the window
 * fullscreen without a title bar, then creates and loads SectionManager, sets language 0 and opens
 * a section.
 */
package com.alvetra.android.caponate;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

public class App {
	
	public static App	instance;
	public static MapActivity	app;
	
    /**
     * Stores the new App and the given activity in static fields, so a second call replaces both.
     */
    public static App createInstance( MapActivity app ) {
        instance = new App();
    	App.app = app;
    	return instance;
    }
    
	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onCreate(Bundle savedInstanceState) {
		
        // requestWindowFeature must be called before the activity sets its content, which is why
        // it comes first here.
        app.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = app.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
        // Creating, loading, setting language 0 and then calling setSection runs in this order.
        SectionManager.createInstance( app );
        SectionManager.instance.load();
       	SectionManager.setLang( 0 );
		SectionManager.instance.setSection();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relies on onCreate having already created SectionManager.instance, with its cmd set.
		return SectionManager.instance.cmd.prepareMenu( menu );
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, even before any SectionManager exists, so default back handling
        // never runs; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if ( SectionManager.instance != null )
        		SectionManager.instance.back();
        	return true;
        }
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public boolean isRouteDisplayed() {
		return false;
	}
	
}
