// Stand-in for the old ad SDK's request (an outside ad service that is not rebuilt here).
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR }
}
