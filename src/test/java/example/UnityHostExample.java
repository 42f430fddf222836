/*
 * Runs each plug-in call once, in the order a game would, and prints every callback value and the
 * resulting window state instead of asserting. All calls share the player activity: a Plugin call
 * records a started helper intent on it, helper() builds that helper, and smsArrives or
 * userAnswers supplies the broadcast or screen result the helper waits for. Because helper() takes
 * the next recorded intent, each Plugin call must be followed by its own helper() before the next
 * call. The SMS send permission and GPS-off state are set first so the broadcasts are allowed
 * through and GpsEnable goes through its screen.
 */
package example;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;

import com.elsaren.unityplugin.OnResultCallback;
import com.elsaren.unityplugin.Plugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;
import com.welvanix.WindowIncetsController.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Does what Unity and the game's C# side do, with Robolectric as the Android host, and plays the
 * phone and its user where a call waits for them. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The single host activity for the whole run; every Plugin call starts its helper from it.
     */
    private Activity player;

    @Test
    public void run() {
        // Unity's player activity, handed to the plug-in as Unity and the C# side do.
        player = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = player;
        // UnityBridge reads UnityPlayer.currentActivity and Plugin reads mainActivity, so both
        // point at the player before any call.
        Plugin.mainActivity = player;
        // The phone: Play services may send the SMS broadcast, and location is off.
        shadowOf(player.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // With GPS off, GpsEnable goes through the location settings screen instead of answering
        // at once.
        shadowOf(player.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Plugin plugin = Plugin.getInstance();

        // Each callback only prints, so the run shows every value in the order it arrives.
        plugin.SMSVerification(false, "", true, value -> print("SMSVerification (retriever) -> " + value));
        ActivityController<OnResultCallback> helper = helper();
        smsArrives(new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 4711"));
        // Ends the finished retriever helper before the consent call starts the next one.
        helper.pause().stop().destroy();

        plugin.SMSVerification(true, "", true, value -> print("SMSVerification (consent) -> " + value));
        helper = helper();
        smsArrives(new Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")));
        // The consent text printed comes from this result data, not from the broadcast, which
        // carried only the consent intent.
        userAnswers(helper, RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 4712"));

        plugin.GpsEnable(value -> print("GpsEnable -> " + value));
        // RESULT_OK from the settings screen prints true, as
        // locationOffAsksTheUserAndGivesTheAnswer expects.
        userAnswers(helper(), RESULT_OK, null);

        plugin.OpenSettings();
        helper = helper();
        userAnswers(helper, RESULT_CANCELED, null);
        // OpenSettings has no callback, so whether the helper finished after the cancel is the
        // only visible outcome.
        print("OpenSettings -> helper finished: " + helper.get().isFinishing());

        UnityBridge bridge = UnityBridge.instance();
        // With the same scaling that turned alpha 0.5 into 127 in UnityBridgeTest, 0.2, 0.4 and
        // 0.6 give 51, 102 and 153, so the status colour prints as ff336699 and the navigation
        // colour as 7f000000.
        bridge.init(true, false, true, false, true, false, false,
                new float[] {0.2f, 0.4f, 0.6f, 1f}, new float[] {0f, 0f, 0f, 0.5f}, 0, 0, 0);
        // A setter re-applies the whole stored state, so the printout shows init's values together
        // with the light navigation bar.
        bridge.setLightNavigationBarEnabled(true);
        idle();
        Window window = player.getWindow();
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        print("Bars: status shown " + insets.isVisible(WindowInsets.Type.statusBars())
                + ", navigation shown " + insets.isVisible(WindowInsets.Type.navigationBars())
                + ", appearance " + window.getInsetsController().getSystemBarsAppearance()
                + ", behaviour " + window.getInsetsController().getSystemBarsBehavior());
        print("Colours: status #" + Integer.toHexString(window.getStatusBarColor())
                + ", navigation #" + Integer.toHexString(window.getNavigationBarColor()));
        print("Flags: window 0x" + Integer.toHexString(window.getAttributes().flags)
                + ", system UI 0x" + Integer.toHexString(window.getDecorView().getSystemUiVisibility()));
        print("Heights: status " + bridge.getStatusBarHeight() + ", navigation " + bridge.getNavigationBarHeight()
                + ", navigation bar size " + bridge.getNavigationBarSize(player)
                + ", usable " + bridge.getAppUsableScreenSize(player) + ", real " + bridge.getRealScreenSize(player)
                + ", SDK " + bridge.getAndroidSDKVersion());
    }

    /**
     * The prefix picks these lines out of Maven's own test output.
     */
    private static void print(String line) {
        System.out.println(">> " + line);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system starts the helper activity that the plug-in asked for. */
    private ActivityController<OnResultCallback> helper() {
        // Pops the next started intent, so this builds the helper of the most recent Plugin call
        // only if nothing else was started since.
        ActivityController<OnResultCallback> helper = Robolectric.buildActivity(
                OnResultCallback.class, shadowOf(player).getNextStartedActivity()).setup();
        // Lets listeners posted during startup, such as the retriever's start result, run before
        // the SMS arrives.
        idle();
        return helper;
    }

    /** Play services broadcasts the SMS it retrieved. */
    private void smsArrives(Intent broadcast) {
        // The status is always SUCCESS here; the timeout path runs only in PluginTest.
        player.sendBroadcast(broadcast.setAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS)));
        idle();
    }

    /** The user answers the screen that the helper opened, and the helper closes when done. */
    private void userAnswers(ActivityController<OnResultCallback> helper, int resultCode, Intent data) {
        IntentForResult screen = shadowOf(helper.get()).getNextStartedActivityForResult();
        // toUri(0) shows the screen's action and data, so the log names which screen each call
        // opened.
        print("screen opened: " + screen.intent.toUri(0) + " (request " + screen.requestCode + ")");
        shadowOf(helper.get()).receiveResult(screen.intent, resultCode, data);
        idle();
        // A helper still running after the answer is left as it is.
        if (helper.get().isFinishing()) {
            helper.pause().stop().destroy();
        }
    }
}
