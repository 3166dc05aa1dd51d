// Stand-in for Google Play services' location-settings API: a check answers SUCCESS when the
// device's GPS or network location provider is on, else RESOLUTION_REQUIRED (whose Status opens the
// system's location settings). The answer is delivered on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final LocationSettingsResult result = new LocationSettingsResult(new Status(
                on ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
        return new PendingResult<LocationSettingsResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }
}
