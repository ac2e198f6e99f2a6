// Stand-in for the old ad SDK's banner size (an outside ad service that is not rebuilt here).
package com.google.ads;

public class AdSize {
	public static AdSize BANNER = new AdSize(320, 50);
	public final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
