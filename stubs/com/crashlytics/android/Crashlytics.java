/* Stand-in for the Crashlytics kit: crash reports are neither collected nor sent. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
