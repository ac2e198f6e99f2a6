/*
 * Launcher activity that hands its lifecycle to a shared app object created in onCreate. Key
 * presses and the route query go to that object, the options menu is prepared by the current
 * section manager's command, and regaining window focus clears the current section's endingSection
 * flag. Each handler checks for null first because it can run before that setup is done.
 */
package com.alvetra.android.caponatelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.alvetra.android.caponate.SectionManager;

public class App extends MapActivity {
	public static Activity app;
	public static com.alvetra.android.caponate.App caponate;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        caponate = com.alvetra.android.caponate.App.createInstance(this);
        caponate.onCreate(savedInstanceState);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
    @Override
	public boolean onPrepareOptionsMenu (Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Returning false keeps the menu from showing until a section manager with a command
    	// exists.
    	if(SectionManager.instance == null || SectionManager.instance.cmd == null) return false; 
	   	return SectionManager.instance.cmd.prepareMenu(menu);
    }

    @Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
       	if(caponate == null) return false;
        // The app object gets the key first; only keys it does not handle reach the default
        // handling.
        if(caponate.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// The flag is cleared only when focus is gained, never when it is lost.
		if(hasFocus && SectionManager.instance != null && SectionManager.instance.section != null) SectionManager.instance.section.endingSection=false;
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
    }
    @Override
    protected boolean isRouteDisplayed() {
        return caponate == null ? false : caponate.isRouteDisplayed();
    }
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent){    	super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK gets a message; other results are ignored.
        if(resultCode==Activity.RESULT_OK){            
                Toast.makeText(this, "OK", 2000).show();             
        }
    }
}
