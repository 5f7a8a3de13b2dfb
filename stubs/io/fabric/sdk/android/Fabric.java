/* Stand-in for Fabric's SDK: it only takes the kits; no crash reporting runs here. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Empty body, so no kit ever starts.
     */
    public static void with(Context context, Kit... kits) {
    }
}
