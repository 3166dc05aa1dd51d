// Stand-in for Google Play services' fused location API. There is no fused provider: the location is
// the one the device's LocationManager knows (GPS provider, else network provider), and a request
// for updates delivers that location once on the main thread, or, when there is none yet, the next
// fix the GPS provider reports. Nothing is delivered after the client's disconnect().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        if (!client.isConnected()) {
            return;
        }
        final boolean[] cancelled = {false};
        Location last = getLastLocation(client);
        if (last != null) {
            client.runOnDisconnect(() -> cancelled[0] = true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!cancelled[0] && client.isConnected()) {
                    listener.onLocationChanged(last);
                }
            });
            return;
        }
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener nextFix = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                if (!cancelled[0] && client.isConnected()) {
                    cancelled[0] = true;
                    listener.onLocationChanged(location);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        client.runOnDisconnect(() -> {
            cancelled[0] = true;
            manager.removeUpdates(nextFix);
        });
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, nextFix, Looper.getMainLooper());
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
