/* Stand-in for the AdMob SDK's start: no ad server is reached here. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
