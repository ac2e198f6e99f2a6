// Stand-in for the old ad SDK's type (an outside ad service that is not rebuilt here).
package com.google.ads;

public interface Ad {
}
