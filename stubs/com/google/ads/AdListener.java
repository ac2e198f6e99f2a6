// Stand-in for the old ad SDK's listener (an outside ad service that is not rebuilt here).
package com.google.ads;

public interface AdListener {
	void onDismissScreen(Ad ad);
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
	void onLeaveApplication(Ad ad);
	void onPresentScreen(Ad ad);
	void onReceiveAd(Ad ad);
}
