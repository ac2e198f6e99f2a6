/*
 * Shows HTML in a WebView, either markup passed to load or a page passed to loadWithURL. Both do
 * nothing while the element is invisible; otherwise they show the view, load the content and
 * derive left and width from the per_x and per_w percentages of the container width.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvetra.android.caponate.SectionManager;

import java.io.DataInputStream;

public class ElementHtml extends Element {
	
	public ElementHtml(Activity activity){
		super(activity);
		// The WebView is built with SectionManager's activity, not the one passed in.
		view = new WebView(SectionManager.instance.activity);
		type = TYPE_HTML;
	}

	@Override
	public void decode(DataInputStream dis) throws Exception {
		
		super.decode(dis);
		
	}
	
	public void load(int width, String txt){

		if (!invisible){
			WebSettings webSettings = ((WebView)view).getSettings();	
			webSettings.setLoadWithOverviewMode(true);
			
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			
			// An XML declaration is prepended to the given markup before loading.
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	        ((WebView)view).loadDataWithBaseURL(null, header + txt, "text/html", "UTF-8", null);
			// Percentages of the container: per_x 10 and per_w 80 on 480 px give left 48 and width
			// 384.
			left = per_x * width / 100;
	        this.width = per_w * width / 100;
	        
	        view.setMinimumWidth(this.width);
		}
		
	}
	
	public void loadWithURL(int width, String URL){
		if (!invisible){
			WebSettings webSettings = ((WebView)view).getSettings();	
			webSettings.setLoadWithOverviewMode(true);
			
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			
			((WebView)view).loadUrl(URL);
	        
			left = per_x * width / 100;
	        this.width = per_w * width / 100;
	        
	        view.setMinimumWidth(this.width);
		}
	}

}
