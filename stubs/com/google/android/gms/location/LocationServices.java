/* Stand-in for Google Play services' location API: the fused provider answers the newest last
 * known location of Android's LocationManager over its providers, or null. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        @SuppressWarnings("MissingPermission")
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;

            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);

                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }

            return newest;
        }
    }
}
