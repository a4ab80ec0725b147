// Stand-in for the ad network's start-up (no ad network is rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void initialize(Context context, String applicationCode) {}
}
