// Stand-in for the Mobile Ads AdListener (ads not served here): callbacks that never fire.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
}
