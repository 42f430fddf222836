/*
 * Checks how UnityBridge turns its init arguments and setters into window state: inset visibility,
 * bar appearance and swipe behaviour, bar colours, window and legacy system UI flags, cutout mode,
 * and the measurement getters. The bridge reaches the window through UnityPlayer.currentActivity,
 * which setUp points at a fresh activity, and every change is followed by idle before the window
 * is read. The init helper pins the other arguments so tests vary only the bars, dim and
 * forceResetFlags, while the legacy-flags test walks one window through a chain of setters, each
 * step building on the last.
 */
package com.welvanix.WindowIncetsController;

import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static android.view.WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE;
import static android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
import static android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private Activity activity;
    /**
     * Read directly after each change to compare with what the bridge applied.
     */
    private Window window;
    private UnityBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        window = activity.getWindow();
        // The bridge finds its activity through this static, so it is set before instance() and
        // any call.
        UnityPlayer.currentActivity = activity;
        bridge = UnityBridge.instance();
    }

    /**
     * Colours are RGBA floats from 0 to 1 scaled by 255: {1,0,0,1} gives Color.RED, and
     * {0,0,1,0.5} gives alpha 0.5 × 255 = 127.5, which the tests expect stored as 127.
     */
    private void init(boolean statusBar, boolean navigationBar, boolean dim, boolean forceResetFlags) {
        bridge.init(statusBar, navigationBar, true, false, true, dim, forceResetFlags,
                new float[] {1f, 0f, 0f, 1f}, new float[] {0f, 0f, 1f, 0.5f}, 0, 0, 0);
        // Bridge changes are read only after the main looper has run the work they posted.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int type) {
        // Uses the decor view's root insets, which reflect what the insets controller showed or
        // hid.
        return window.getDecorView().getRootWindowInsets().isVisible(type);
    }

    @Test
    public void initAppliesBarsAppearanceColoursAndFlags() {
        init(true, false, false, false);

        assertTrue(shown(WindowInsets.Type.statusBars()));
        assertFalse(shown(WindowInsets.Type.navigationBars()));
        // With the status bar shown and navigation hidden, the test expects light status bar icons
        // and bars that appear transiently on swipe.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.getInsetsController().getSystemBarsAppearance());
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
        assertEquals(Color.RED, window.getStatusBarColor());
        assertEquals(Color.argb(127, 0, 0, 255), window.getNavigationBarColor());
        // With forceResetFlags false only FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, and the legacy
        // system UI flags stay at zero.
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, window.getAttributes().flags);
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void setterReappliesTheWholeState() {
        init(true, false, false, false);
        // A single setter must keep everything init set: the status colour changes while the
        // navigation colour and appearance stay as before.
        bridge.setNavigationBarEnabled(true);
        bridge.setStatusBarColor(0f, 1f, 0f, 1f);
        idle();

        assertTrue(shown(WindowInsets.Type.statusBars()));
        assertTrue(shown(WindowInsets.Type.navigationBars()));
        // Showing the navigation bar switches the behaviour from transient bars on swipe to
        // BEHAVIOR_SHOW_BARS_BY_SWIPE.
        assertEquals(BEHAVIOR_SHOW_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.getInsetsController().getSystemBarsAppearance());
        assertEquals(Color.GREEN, window.getStatusBarColor());
        assertEquals(Color.argb(127, 0, 0, 255), window.getNavigationBarColor());
    }

    @Test
    public void forceResetFlagsAndContentBehindTheBarsDecideTheLegacyFlags() {
        // Both bars hidden with dim and forceResetFlags on: the test expects FLAG_FULLSCREEN for
        // the hidden status bar, plus LOW_PROFILE and the four hidden-navigation bits in the
        // legacy flags.
        init(false, false, true, true);
        assertFalse(shown(WindowInsets.Type.statusBars()));
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_FULLSCREEN | FLAG_LAYOUT_IN_SCREEN,
                window.getAttributes().flags);
        int hiddenNavigation = SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(SYSTEM_UI_FLAG_LOW_PROFILE | hiddenNavigation, window.getDecorView().getSystemUiVisibility());

        bridge.setStatusBarEnabled(true);
        idle();
        // Showing the status bar swaps FLAG_FULLSCREEN for FLAG_FORCE_NOT_FULLSCREEN and adds
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, with content still drawn behind the bars.
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_FORCE_NOT_FULLSCREEN | FLAG_LAYOUT_IN_SCREEN,
                window.getAttributes().flags);
        assertEquals(SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | hiddenNavigation,
                window.getDecorView().getSystemUiVisibility());
        assertFalse(window.decorFitsSystemWindows());

        bridge.setContentAppearBehindTheBars(false);
        idle();
        // Once content no longer goes behind the bars, the decor fits the system windows and
        // LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION drop out while LAYOUT_STABLE stays.
        assertTrue(window.decorFitsSystemWindows());
        assertEquals(SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY, window.getDecorView().getSystemUiVisibility());

        bridge.setForceResetFlags(false);
        idle();
        // Turning forceResetFlags off clears every legacy flag the earlier steps set, back to the
        // state the first test sees after init.
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, window.getAttributes().flags);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void measurementsComeFromTheFrameworkDimensAndTheDisplay() {
        // Heights are pixel sizes of the framework dimensions at Robolectric's default density,
        // and the SDK level is the one Robolectric runs here.
        assertEquals(24, bridge.getStatusBarHeight());
        assertEquals(48, bridge.getNavigationBarHeight());
        assertEquals(35, bridge.getAndroidSDKVersion());

        Point usable = bridge.getAppUsableScreenSize(activity);
        // With the display untouched the real and usable sizes match, so the navigation bar size
        // is (0, 0).
        assertEquals(usable, bridge.getRealScreenSize(activity));
        assertEquals(new Point(), bridge.getNavigationBarSize(activity));

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealHeight(usable.y + 126);
        // A real height 126 px above the usable one means a bottom bar: width stays usable.x and
        // height is the 126 px gap.
        assertEquals(new Point(usable.x, 126), bridge.getNavigationBarSize(activity));
        display.setRealWidth(usable.x + 100);
        // With both real dimensions larger the width gap wins, giving (100, usable.y), so a side
        // bar is checked before a bottom one.
        assertEquals(new Point(100, usable.y), bridge.getNavigationBarSize(activity));
    }
}
