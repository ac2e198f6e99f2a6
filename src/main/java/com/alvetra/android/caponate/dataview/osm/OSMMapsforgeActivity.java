package com.alvetra.android.caponate.dataview.osm;

import android.app.Activity;

/**
 * The type of SectionManager.osmMapActivity, which nothing sets.
 */
public class OSMMapsforgeActivity extends Activity {
}
