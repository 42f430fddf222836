/*
 * Gives the host app one shared entry point for starting OnResultCallback. Each public method
 * posts to mainActivity's UI thread and builds an explicit intent whose "FunctionName" extra picks
 * the action. It then stores the caller's callback in the matching static field of
 * OnResultCallback and starts the activity. Any exception is logged, not rethrown.
 */
package com.elsaren.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Plugin {

    protected static final String LOGTAG = "UnityResult";
    /**
     * Must be assigned by the host before any request, since every method dereferences it.
     */
    public static Activity mainActivity;
    private static final Plugin ourInstance = new Plugin();



    public static Plugin getInstance() {
        return ourInstance;
    }

    /**
     * Receives the SMS text, or "timeout", "Consent Cancelled" or "1" as OnResultCallback reports
     * them.
     */
    public interface SmsCallback {
        void SmsComplete(String value);
    }

    /**
     * Receives true when location settings are satisfied, false otherwise.
     */
    public interface GpsCallback {
        void GpsComplete(boolean value);
    }

    public interface UpiCallback {
        void UpiComplete(String value);
    }

    /**
     * SmsConsent picks the consent dialog flow over silent retrieval; an empty PhoneNumber lets
     * any sender match.
     */
    public void SMSVerification(final boolean SmsConsent, final String PhoneNumber,
                                final boolean EnableToast, final SmsCallback callback) {
        Plugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(Plugin.mainActivity, OnResultCallback.class);
                    intent.putExtra("SmsConsent", SmsConsent);
                    intent.putExtra("PhoneNumber", PhoneNumber);
                    intent.putExtra("EnableToast", EnableToast);
                    intent.putExtra("FunctionName", "GetSmsConsent");
                    // Stored before startActivity so it is in place when a result arrives; a
                    // second request before the first completes replaces the earlier callback.
                    OnResultCallback.SmsConsentCallback = callback;
                    Plugin.mainActivity.startActivity(intent);
                    Log.d(OnResultCallback.LOGTAG, "Sms Activity Started ");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(OnResultCallback.LOGTAG, "Error: " + e);
                }
            }
        });
    }

    public void GpsEnable(final GpsCallback callback) {
        Plugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(Plugin.mainActivity, OnResultCallback.class);
                    intent.putExtra("FunctionName", "GpsEnable");
                    OnResultCallback.GpsCallback = callback;
                    Plugin.mainActivity.startActivity(intent);
                    Log.d(OnResultCallback.LOGTAG, "Gps Activity Started ");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(OnResultCallback.LOGTAG, "Error: " + e);
                }
            }
        });
    }

    /**
     * Starts the settings request with no callback, so the caller gets no result.
     */
    public void OpenSettings() {
        Plugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClass(Plugin.mainActivity, OnResultCallback.class);
                    intent.putExtra("FunctionName", "Settings");
                    Plugin.mainActivity.startActivity(intent);
                    Log.d(OnResultCallback.LOGTAG, "Settings Activity Started ");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(OnResultCallback.LOGTAG, "Error: " + e);
                }
            }
        });
    }
}
