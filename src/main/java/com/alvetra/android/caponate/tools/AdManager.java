/*
 * Keeps one shared ad bar: decode reads the ad codes, initAd builds a black layout holding a
 * placeholder image, and requestAd puts a new banner in that layout with an id chosen by weighted
 * random draw. decode and initAd must run before requestAd, because requestAd uses the ads list
 * and adsLayout. As the banner's listener, this object hides the banner when loading fails, or
 * hides the placeholder and lays the banner out when an ad arrives.
 */
package com.alvetra.android.caponate.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdManager implements AdListener{

	/**
	 * Created lazily by getInstance; no locking, so it relies on UI-thread access.
	 */
	static AdManager adManager;
	public static AdManager getInstance(){
		if(adManager == null) adManager = new AdManager();
		return adManager;
	}
	/**
	 * Scaled so that it keeps 107/640 of the display width, e.g. 214 on a 1280-wide display.
	 */
	public short h_ad; // Ad bar height
	public RelativeLayout adsLayout;
	public ImageView vADMobincube;
	public AdView vADmob;
	public List<AdCode> ads;
	
	/**
	 * Record layout: a count byte, then per code provider, platform and share bytes and a string
	 * id; codes for other platforms are still read in full so the stream stays aligned, but only
	 * ANDROID ones are kept.
	 */
	public void decode(DataInputStream dis) throws IOException {
		ads = new ArrayList<AdCode>();
		byte nCodes = dis.readByte();
		for (int i = 0; i < nCodes; i++) {
			byte provider = dis.readByte();
	        byte platform = dis.readByte();
	        byte share = dis.readByte();
	        String ad_id = Util.getString(dis);
	        if(platform == AdCode.ANDROID) {
	        	ads.add(new AdCode(provider, platform, share, ad_id));
	        }
		}
	}
	
	public void initAd() {
		// Ad section
		h_ad = (short) (107 * SectionManager.instance.getDisplayWidth() / 640);
		adsLayout = new RelativeLayout(SectionManager.instance.activity);
		adsLayout.setBackgroundColor(Color.BLACK);
		adsLayout.setWillNotDraw(false);
		
		vADMobincube = new ImageView(SectionManager.instance.activity);
		vADMobincube.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Bitmap bitmap = Util.loadImage("/admobincube");
		vADMobincube.setImageBitmap(bitmap);
		vADMobincube.setVisibility(View.VISIBLE);
		
		adsLayout.addView(vADMobincube,new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void requestAd() {
		try {
			vADMobincube.setVisibility(View.VISIBLE);
		} catch (Exception ex) {}
		// The old banner is removed so that repeated requests never stack banners in the layout.
		if(vADmob!=null) adsLayout.removeView(vADmob);
	
		String selectedAdId = getAdId().id;
		vADmob = new AdView(SectionManager.
				instance.activity, AdSize.BANNER,selectedAdId);
		adsLayout.addView(vADmob);
	
		vADmob.loadAd(new AdRequest());
		// The listener is attached after loadAd.
		vADmob.setAdListener(this);
	}
	
	/**
	 * Builds running totals of the shares and returns the first code whose total is at least a
	 * draw in 0..99. With shares 30 and 70 the totals are 30 and 100, so draws 0..30 pick the
	 * first code and 31..99 the second. A draw above every total falls back to index 0. At least
	 * one Android code must have been decoded.
	 */
	public AdCode getAdId() {
		List<Integer> shareRange = new ArrayList<Integer>();
		int AdSelected = 0;
		for(int i = 0; i < ads.size(); i++) {
			if(i == 0) shareRange.add((int) ads.get(i).share);
			else shareRange.add(ads.get(i).share + shareRange.get(i - 1));
		}
		int rand = (int)(Math.random() * 100);
		for(int i = 0; i < shareRange.size(); i++) {
			if(rand <= shareRange.get(i)) {
				AdSelected = i;
				break;
			}
		}
		return ads.get(AdSelected);
	}
	
	public class AdCode {
		public static final byte ANDROID = 0;
		public static final byte IOS = 1;
		public static final byte WINDOWS = 2;
		
		public static final byte ADMOB = 0;
		public static final byte ADCOLONY = 1;
		
		byte provider, platform, share;
		String id;
		public AdCode(int provider, int platform, int share, String id) {
			this.provider = (byte) provider;
			this.platform = (byte) platform;
			this.share = (byte) share;
			this.id = id;
		}
	}
	@Override
	public void onDismissScreen(Ad ad) {
		
	}
	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode error) {
		// The placeholder set visible in requestAd stays on show.
		vADmob.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onLeaveApplication(Ad ad) {
		
	}
	@Override
	public void onPresentScreen(Ad ad) {
		
	}
	@Override
	public void onReceiveAd(Ad ad) {
		vADMobincube.setVisibility(View.INVISIBLE);
		vADmob.layout(0, 0, 
				adsLayout.getWidth(), 
				adsLayout.getHeight());
		// Moves the layout so its bottom edge stays put and its height matches the banner.
		adsLayout.layout(0, adsLayout.getBottom() - vADmob.getHeight(),
                adsLayout.getWidth(),
                adsLayout.getBottom());
        adsLayout.invalidate();
	}
	
}
