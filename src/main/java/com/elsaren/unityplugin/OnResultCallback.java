/*
 * Runs as a short-lived activity that carries out one request named by the "FunctionName" extra.
 * The request is one of three: waiting for an SMS through the SMS Retriever or SMS User Consent
 * API, asking the user to turn on high-accuracy location, or opening this app's details screen in
 * system Settings. Plugin stores a callback in one of the static fields below before starting the
 * activity. The result arrives later from a broadcast receiver or from onActivityResult, matched
 * by request code. myFinish and GpsFinish call the stored callback once, clear it and close the
 * activity, and onDestroy unregisters the SMS receiver if one was registered.
 */
package com.elsaren.unityplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class OnResultCallback extends Activity {
    public static final String LOGTAG = "UnityResult";

    /**
     * Request codes that tell results apart in onActivityResult; the location dialog uses the
     * literal 100 instead of a named constant.
     */
    private final static int OpenSettingsRequest = 1991; // request code for the app details settings screen
    private final static int SMS_CONSENT_REQUEST = 2014; // request code for the SMS consent dialog

    /**
     * Static so Plugin can hand a callback over before the activity exists; each is set to null
     * after its single call, so any later result for the same request is dropped.
     */
    public static Plugin.SmsCallback SmsConsentCallback;
    public static Plugin.GpsCallback GpsCallback;
    public static Plugin.UpiCallback UpiCallback;

    /**
     * Holds the last SMS text read, from either the broadcast or the consent dialog, and stays set
     * after the activity finishes.
     */
    public static String OtpMessage;

    /**
     * Copied from the launch extras in onCreate and read later by SmsConsent and by the receiver
     * callback.
     */
    boolean UseSmsConsent, EnableToast;
    String ReceiverNumber;

    // Upi Variables

    String UpiAmount,UpiNote,UpiId,UpiName;

    // Gps Variables

    Activity GpsActivity;
    /**
     * Set to true only when the settings screen returns RESULT_OK.
     */
    boolean AppSettings = false;
    final Activity activity = null;

    LocationRequest locationRequest;

    /**
     * Reports the message, clears the callback and finishes; with no callback stored it neither
     * reports nor finishes, so callers that must close the activity call finish() themselves.
     */
    void myFinish(String message) {
        if (SmsConsentCallback != null) {
            SmsConsentCallback.SmsComplete(message);
            Log.i(LOGTAG, "SmsReceived" + message);
            SmsConsentCallback = null;
            finish();
        }
    }
     /**
      * Same pattern as myFinish for the location request: true means location settings are
      * satisfied, false that they stayed off or could not be changed.
      */
     void GpsFinish(boolean enabled)
     {
         if (GpsCallback != null) {
             GpsCallback.GpsComplete(enabled);
             Log.i(LOGTAG, "GpsReceived" + enabled);
             GpsCallback = null;
             finish();
         }
     }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreateBundle");
        Intent intent = this.getIntent();
        // getExtras() is used without a null check, so the activity must be started with extras;
        // for the location and settings requests the SMS keys are absent and read as false and
        // null.
        final Boolean smsVerification = this.getIntent().getExtras().getBoolean("SmsConsent");
        final String phoneNumber = this.getIntent().getExtras().getString("PhoneNumber");
        final String FunctionName = this.getIntent().getExtras().getString("FunctionName");
        final Boolean EnableToast = this.getIntent().getExtras().getBoolean("EnableToast");
        this.UseSmsConsent = smsVerification;
        this.ReceiverNumber = phoneNumber;
        this.EnableToast = EnableToast;

        Log.i(LOGTAG, "SmsConsent Value " + smsVerification);

        if (intent != null) {
            // FunctionName must be present, since equals is called on it; a name matching none of
            // the three branches starts nothing and leaves the activity open.
            if (FunctionName.equals("GetSmsConsent")) {
                SmsConsent();
            } else if (FunctionName.equals("GpsEnable")) {
                // Kept so the completion listener in GpsEnable can launch the resolution dialog
                // against this activity.
                GpsActivity = this;
                GpsEnable();
            } else if (FunctionName.equals("Settings")) {
                OpenSettings();
            }
        } else {
            myFinish("1");
        }
    }

    /**
     * Null until SmsConsent runs; onDestroy relies on that to skip unregistering.
     */
    private BroadcastReceiver smsVerificationReceiver;

    /**
     * Starts either the user-consent flow, which later shows a dialog before the text is released,
     * or the retriever flow, which delivers the text directly; both end in an SMS_RETRIEVED_ACTION
     * broadcast handled by the receiver registered at the end.
     */
    public void SmsConsent() {
        if (UseSmsConsent) {
            // An empty number becomes null so the consent API accepts a message from any sender.
            if ("".equals(ReceiverNumber)) {
                ReceiverNumber = null;
            }
            // Start success and failure are only logged; no callback is answered from these
            // listeners.
            Task<Void> task = SmsRetriever.getClient(this).startSmsUserConsent(ReceiverNumber);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                    Log.d(LOGTAG, "API Started Successfully");
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Fail to start API
                    Log.d(LOGTAG, "API Failed to Start");
                }
            });
        } else {
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                    Log.d(LOGTAG, "API Started Successfully");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Fail to start API
                    Log.d(LOGTAG, "API Failed to Start");
                }
            });
        }

        // One receiver serves both modes; UseSmsConsent decides whether SUCCESS carries the text or
        // a consent intent.
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    // The status code decides the branch below; only SUCCESS and TIMEOUT are
                    // handled, and other codes leave the activity waiting.
                    Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    switch (smsRetrieverStatus.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            if (!UseSmsConsent) {
                                OtpMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                Log.d(LOGTAG, "OtpMessage " + OtpMessage);
                                myFinish(OtpMessage);

                            } else {
                                // Get consent intent
                                Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                                // The dialog's answer comes back in onActivityResult under
                                // SMS_CONSENT_REQUEST.
                                try {
                                    // Start activity to show consent dialog to user
                                    startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                            break;
                        case CommonStatusCodes.TIMEOUT:
                            // Waiting for SMS timed out
                            if (EnableToast)
                                Toast.makeText(context, "Timeout Please resend OtpRequest", Toast.LENGTH_SHORT).show();
                            // Reports "timeout"; the finish() after it closes the activity even
                            // when no callback was stored.
                            myFinish("timeout");
                            finish();
                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only broadcasters holding SmsRetriever.SEND_PERMISSION can deliver to this receiver, and
        // the null handler makes onReceive run on the main thread.
        registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        Log.d(LOGTAG, "Registered Receiver");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (smsVerificationReceiver != null) {
            // Unregistered only when SmsConsent registered it, because unregistering a receiver
            // that was never registered throws.
            unregisterReceiver(smsVerificationReceiver);
            Log.d(LOGTAG, "UnRegistered Receiver");
        }
    }

    /**
     * Asks the settings client whether a high-accuracy location request can be met. If so,
     * GpsFinish(true) runs at once; if the user can fix it, a system dialog is shown with request
     * code 100; otherwise GpsFinish(false) runs.
     */
    public void GpsEnable() {

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Intervals are in milliseconds: 30 * 1000 is 30000 ms between updates, and 5 * 1000 is
        // 5000 ms at the fastest.
        locationRequest.setInterval(30 * 1000);

        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()

                .addLocationRequest(locationRequest);


        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // When settings are already satisfied GpsCallback is answered here; otherwise
                    // from the dialog result in onActivityResult.
                    task.getResult(ApiException.class);
                    GpsFinish(true);


                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // RESOLUTION_REQUIRED is the only code answered through a dialog; the
                        // literal 100 passed below must match the first case in onActivityResult.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog

                            try {
                                // Cast to a resolvable exception
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult()
                                resolvable.startResolutionForResult(GpsActivity, 100);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error
                            }
                            break;
                        default:
                            // Settings can't be changed here, so location stays off.
                            GpsFinish(false);
                    }
                }
            }
        });
    }

    /**
     * Opens this app's details screen through a "package:" URI built from getPackageName(); no
     * callback is involved, and the outcome only sets AppSettings or finishes.
     */
    void OpenSettings() {
        try {
            Uri packageUri = Uri.fromParts("package", getPackageName(), null);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Log.d(LOGTAG, "PackageName " + getPackageName());
            intent.setData(packageUri);
            startActivityForResult(intent, OpenSettingsRequest);
        } catch (ActivityNotFoundException e) {
            Log.d(LOGTAG, "PackageName " + e.getMessage());
        }
    }

    /**
     * Routes each returned result by the request code that started it: 100 for the location
     * dialog, OpenSettingsRequest for the settings screen, SMS_CONSENT_REQUEST for the consent
     * dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 100:

                // Any result other than RESULT_OK, such as the user declining or backing out, is
                // reported as false; these toasts show regardless of EnableToast.
                if (resultCode==RESULT_OK){
                    Log.d(LOGTAG, "Gps Enabled" + resultCode);
                    Toast.makeText(this, "Location Service Enabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(true);
                } else {
                    Log.d(LOGTAG, "Gps Disabled");
                    Toast.makeText(this, "Location Service Disabled", Toast.LENGTH_SHORT).show();
                    GpsFinish(false);
                }
                break;

                   case OpenSettingsRequest:
                Log.d(LOGTAG, "Opened App Settings" + resultCode);
                // On RESULT_OK the activity stays open with AppSettings set; any other result
                // closes it.
                if (resultCode==RESULT_OK){
                    Log.d(LOGTAG, "Opened App Settings" + resultCode);
                    AppSettings = true;
                } else {
                    Log.d(LOGTAG,"AppSettings closed");
                    finish();
                }
                break;
            case SMS_CONSENT_REQUEST:
                // Only on RESULT_OK does data carry the message text; a refusal is reported as the
                // string "Consent Cancelled".
                if (resultCode == RESULT_OK) {
                    // Get SMS message content
                    OtpMessage = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d(LOGTAG, "Message Received" + OtpMessage);
                    myFinish(OtpMessage);
                } else {
                    // Consent canceled, handle the error.
                    Log.d(LOGTAG, "Consent Cancelled" + resultCode);
                    myFinish("Consent Cancelled");
                }

        }
    }
}
