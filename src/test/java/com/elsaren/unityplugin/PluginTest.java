/*
 * Checks what Plugin hands to Unity's callback for the SMS retriever, SMS consent, location and
 * settings calls. After every Plugin call the test expects an OnResultCallback activity started
 * from Plugin.mainActivity; launchHelper builds it from that recorded intent, smsRetrieved
 * delivers the retriever broadcast to it, and Robolectric's receiveResult answers any screen it
 * opens for result. Callback values collect in the shared results list, which consent and
 * gpsEnable clear so one test can run two rounds. The main looper is idled after each step because
 * listeners and receivers run only then.
 */
package com.elsaren.unityplugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Each Plugin call as Unity makes it; the test plays the device and the user. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Reassigned by setUp for each test, so getNextStartedActivity never sees starts recorded by
     * an earlier test's activity.
     */
    private Activity unity;
    /**
     * Collects every value Plugin passes to the callback through results::add; assertions compare
     * the whole list, so a second callback value would fail the List.of checks.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(Activity.class);
        // Plugin starts its helper from this static field, so it must be set before any Plugin
        // call.
        Plugin.mainActivity = unity;
        // Play services holds the permission that the SMS receiver asks of the sender.
        shadowOf(unity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
    }

    /** Starts the helper activity that the Plugin call asked for, as the system does. */
    private ActivityController<OnResultCallback> launchHelper() {
        // Takes the oldest start recorded on the Unity activity's shadow, so each launchHelper
        // must follow the one Plugin call whose intent it consumes.
        Intent intent = shadowOf(unity).getNextStartedActivity();
        // Building from the recorded intent hands the helper exactly what the Plugin call sent;
        // setup runs create, start and resume, so the helper has begun its work before the test
        // sends a broadcast or answers a screen.
        ActivityController<OnResultCallback> helper = Robolectric.buildActivity(OnResultCallback.class, intent).setup();
        // Runs listeners the helper's startup posted to the main looper, such as the one behind
        // the success log that retrieverGivesTheMessageText checks.
        idle();
        return helper;
    }

    private static void idle() {
        // Robolectric holds main-looper work until the test idles it, so broadcasts, task
        // listeners and result handlers take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void smsRetrieved(int statusCode, Intent broadcast) {
        // The status code travels in EXTRA_STATUS beside the caller's extras, so the same helper
        // sees success with a message, success with a consent intent, or TIMEOUT with no extras.
        unity.sendBroadcast(broadcast.setAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode)));
        idle();
    }

    @Test
    public void retrieverGivesTheMessageText() {
        // The first argument false takes the retriever path, where the message reaches the
        // callback directly; consent passes true and goes through a screen.
        Plugin.getInstance().SMSVerification(false, "", false, results::add);
        OnResultCallback helper = launchHelper().get();
        assertTrue(ShadowLog.getLogsForTag(OnResultCallback.LOGTAG).stream()
                .anyMatch(log -> log.msg.equals("API Started Successfully")));
        smsRetrieved(CommonStatusCodes.SUCCESS, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 4711"));

        assertEquals(List.of("Code 4711"), results);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void retrieverTimeoutGivesTimeoutAndToast() {
        // The third argument is true here, and this test expects a toast on timeout as well as the
        // string.
        Plugin.getInstance().SMSVerification(false, "", true, results::add);
        OnResultCallback helper = launchHelper().get();
        smsRetrieved(CommonStatusCodes.TIMEOUT, new Intent());

        assertEquals(List.of("timeout"), results);
        assertEquals("Timeout Please resend OtpRequest", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());
    }

    /**
     * Runs one consent round and returns its first callback value; results is cleared first so a
     * test can call it twice.
     */
    private Object consent(int resultCode, Intent data) {
        results.clear();
        Plugin.getInstance().SMSVerification(true, "", false, results::add);
        ActivityController<OnResultCallback> helper = launchHelper();
        // Unlike the retriever path, this broadcast holds a consent intent instead of text, which
        // the helper must launch for result.
        smsRetrieved(CommonStatusCodes.SUCCESS,
                new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")));

        IntentForResult dialog = shadowOf(helper.get()).getNextStartedActivityForResult();
        assertEquals("consent", dialog.intent.getAction());
        assertEquals(2014, dialog.requestCode);
        // Feeds the user's answer to the helper's onActivityResult; on RESULT_OK the message text
        // comes from this data, not from the broadcast.
        shadowOf(helper.get()).receiveResult(dialog.intent, resultCode, data);
        helper.destroy();
        // Throws IndexOutOfBoundsException if the answer produced no callback, which fails the
        // test.
        return results.get(0);
    }

    @Test
    public void consentGivesTheMessageOrConsentCancelled() {
        assertEquals("Code 4711", consent(RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 4711")));
        // A cancelled screen with null data must still yield a value, the fixed string here.
        assertEquals("Consent Cancelled", consent(RESULT_CANCELED, null));
    }

    /**
     * A screen opens only while GPS is off, so callers switch the provider off first; the helper
     * launches the settings resolution for result.
     */
    private Object gpsEnable(int userAnswer) {
        results.clear();
        Plugin.getInstance().GpsEnable(results::add);
        OnResultCallback helper = launchHelper().get();

        IntentForResult dialog = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, dialog.intent.getAction());
        assertEquals(100, dialog.requestCode);
        shadowOf(helper).receiveResult(dialog.intent, userAnswer, null);
        assertTrue(helper.isFinishing());
        return results.get(0);
    }

    @Test
    public void locationOffAsksTheUserAndGivesTheAnswer() {
        // With GPS off, ShadowLocationServices fails the settings check with a resolvable error
        // whose resolution opens the location settings screen.
        shadowOf(unity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // RESULT_OK from that screen maps to true and RESULT_CANCELED to false, each in a fresh
        // round.
        assertEquals(true, gpsEnable(RESULT_OK));
        assertEquals(false, gpsEnable(RESULT_CANCELED));
    }

    @Test
    public void locationOnGivesTrue() {
        // The GPS provider is left at its default here, so the settings check succeeds and true
        // arrives without any screen being opened.
        Plugin.getInstance().GpsEnable(results::add);
        OnResultCallback helper = launchHelper().get();

        assertEquals(List.of(true), results);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void settingsOpensTheAppDetailsAndCancelFinishes() {
        // OpenSettings takes no callback; the test checks only the screen it opens and that the
        // helper closes afterwards.
        Plugin.getInstance().OpenSettings();
        OnResultCallback helper = launchHelper().get();

        IntentForResult screen = shadowOf(helper).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.getAction());
        assertEquals(Uri.parse("package:taxi.u.client"), screen.intent.getData());
        assertEquals(1991, screen.requestCode);
        // Cancel is the only answer tried, and the helper must finish on it.
        shadowOf(helper).receiveResult(screen.intent, RESULT_CANCELED, null);
        assertTrue(helper.isFinishing());
    }
}
