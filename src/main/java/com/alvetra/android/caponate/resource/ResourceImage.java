package com.alvetra.android.caponate.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.alvetra.android.util.Util;

import java.io.InputStream;
import java.net.URL;

/**
 * An image: an asset (filename without extension), scaled to the element's width when fit is set,
 * or, online, downloaded on a thread from the URL in filename.
 */
public class ResourceImage extends Resource {
	public boolean fit;
	public short scale;
	public Bitmap image;
	public boolean loading_remote;

	public ResourceImage() {
		type = 2;
	}

	/**
	 * The handler gets a message once image is set. An image already in memory is reused unless
	 * reload is set.
	 */
	public void load(final int width, boolean reload, final Handler handler) {
		if (image != null && !reload) {
			handler.sendEmptyMessage(0);
			return;
		}
		if (!isOnline) {
			image = fit ? Util.loadScaledImage(filename, width) : Util.loadImage(filename);
			isLoaded = true;
			handler.sendEmptyMessage(0);
			return;
		}
		loading_remote = true;
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(filename).openStream();
					Bitmap b = BitmapFactory.decodeStream(in);
					in.close();
					image = fit && b != null ? Util.scaleBitmap(b, width) : b;
					isLoaded = image != null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				loading_remote = false;
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	public void unload() {
		if (image != null) image.recycle();
		image = null;
		isLoaded = false;
	}
}
