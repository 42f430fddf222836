/*
 * checkLocationSettings in this stub ignores its request and tests only whether the GPS provider
 * is enabled, while the real SettingsClient checks the requested settings through Google Play
 * services.
 */
package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app, which is not on these machines: a Robolectric shadow
 * of LocationServices.getSettingsClient (registered in robolectric.properties). Its settings client
 * checks the device itself: with the GPS provider on, the high-accuracy request is satisfied;
 * otherwise it asks for a resolution that opens the location settings screen.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static SettingsClient getSettingsClient(final Activity activity) {
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                LocationManager locationManager = activity.getSystemService(LocationManager.class);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return Tasks.forResult(new LocationSettingsResponse(
                            new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                }
                PendingIntent resolution = PendingIntent.getActivity(activity, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
            }

            @Override
            public Task<Boolean> isGoogleLocationAccuracyEnabled() {
                // Throws here, while the real client returns a Task.
                throw new UnsupportedOperationException();
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
