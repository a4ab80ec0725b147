// Stand-in for the ad network's listener (no ad network is rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
    public void onAdOpened() {}
}
