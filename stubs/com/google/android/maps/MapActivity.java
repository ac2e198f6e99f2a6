// Stand-in for the old Maps add-on's activity (a map service that is not rebuilt here).
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
