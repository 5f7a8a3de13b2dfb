/* Stand-in for a Google Play services API that a client adds. */
package com.google.android.gms.common.api;

public final class Api {
}
