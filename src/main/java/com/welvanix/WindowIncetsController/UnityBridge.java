/*
 * Controls the status and navigation bars of UnityPlayer's current activity and reports the bars'
 * heights in pixels. It sets their visibility, colour and light or dark icons, and whether content
 * draws behind them. A single instance created by instance() keeps the wanted settings in fields;
 * init sets them all, each setter changes one, and every path ends in applyChanges, which rebuilds
 * the whole window state from those fields on the UI thread. From API 30 it drives
 * WindowInsetsController, while the older system UI visibility and window flags are used below API
 * 30 or whenever forceResetFlags is set. Height getters try system resources first and fall back
 * to measured or caller-supplied values.
 */
package com.welvanix.WindowIncetsController;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class UnityBridge extends Application {
    /**
     * Set only by instance(), which constructs the object directly, so the stored object's
     * onCreate is not run by the system.
     */
    private static UnityBridge _instance;
    private static final String TAG = "UnityBridge";

    /**
     * Wanted bar settings; applyChanges reads all of them on every call, so each change reapplies
     * everything.
     */
    private boolean statusBarEnabled;
    private boolean navigationBarEnabled;
    private boolean lightStatusBarEnabled;
    private boolean lightNavigationBarEnabled;
    private boolean contentAppearBehindTheBars;
    private boolean dimTheSystemBars;
    private boolean forceResetFlags;

    /**
     * Packed ARGB colours produced by getColor.
     */
    private int statusBarColor;
    private int navigationBarColor;

    /**
     * Caller-supplied heights, returned only when the system resource and the fallback for that
     * bar both give nothing.
     */
    private int customStatusBarHeight;
    private int customNavigationBarHeight;

    /**
     * Lazily creates the single instance; UnityPlayer.currentActivity must already be set because
     * the first call posts work to its UI thread.
     */
    public static UnityBridge instance() {
        if (_instance == null) {
            _instance = new UnityBridge();

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // From API 30 this lets content draw under the system bars until applyChanges
                    // sets it from contentAppearBehindTheBars; below 30 the legacy layout flags in
                    // applyChanges do the same job.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Window window = UnityPlayer.currentActivity.getWindow();
                        if (null != window)
                            window.setDecorFitsSystemWindows(false);
                    }
                }
            });
        }

        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Tries the platform's status_bar_height dimension first, then a default in dp converted to
     * pixels, then customStatusBarHeight.
     */
    public int getStatusBarHeight() {
        int resourceId = UnityPlayer.currentActivity.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return UnityPlayer.currentActivity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);

        int defStatusBarHeight = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 24 : 25;
        // Example: 24 dp on API 23 or later at density 2.625 gives ceil(63.0) = 63 px; below API
        // 23 the default is 25 dp.
        int defStatusBarHeightInPixels = (int)Math.ceil((defStatusBarHeight * UnityPlayer.currentActivity.getApplicationContext().getResources().getDisplayMetrics().density));
        // defStatusBarHeightInPixels is only zero or less when density is zero or less, so the
        // custom height is reached only then.
        if (defStatusBarHeightInPixels > 0)
            return defStatusBarHeightInPixels;

        return customStatusBarHeight;
    }

    /**
     * Tries the platform's navigation_bar_height dimension first, then the bar measured from
     * screen sizes, then customNavigationBarHeight.
     */
    public int getNavigationBarHeight() {
        int resourceId = UnityPlayer.currentActivity.getApplicationContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            return UnityPlayer.currentActivity.getApplicationContext().getResources().getDimensionPixelSize(resourceId);

        // If a soft navigation bar is available, we can use its precise height.
        Point navigationBarSize = getNavigationBarSize(UnityPlayer.currentActivity.getApplicationContext());
        // The bar thickness is the smaller side, x for a bar on the right and y for one at the
        // bottom; y is 0 only when no bar was found.
        if (navigationBarSize.y > 0)
            return Math.min(navigationBarSize.x, navigationBarSize.y);

        return customNavigationBarHeight;
    }

    /**
     * Derives the bar from the gap between the full display size and the size available to the
     * app. Example: real 1080x2400 and usable 1080x2274 give a bottom bar Point(1080, 126).
     * Rotated, real 2400x1080 and usable 2274x1080 give Point(126, 1080), and either way the
     * smaller side, 126, is the thickness.
     */
    public Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Reads the default display through UnityPlayer's application context, not the context
     * argument; getSize leaves out the area taken by system decorations such as the navigation
     * bar.
     */
    public Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * getRealSize includes the system bars, so its difference from the usable size is the bar
     * size.
     */
    public Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Stores every setting and applies it at once; each colour array is read as red, green, blue,
     * alpha in the 0 to 1 range and needs at least four elements.
     */
    public void init(
                boolean statusBarEnabled, boolean navigationBarEnabled,
                boolean lightStatusBarEnabled, boolean lightNavigationBarEnabled,
                boolean contentAppearBehindTheBars, boolean dimTheSystemBars, boolean forceResetFlags,
                float[] statusBarColorRGBA, float[] navigationBarColorRGBA,
                long applyDelayInMilliseconds,
                int customStatusBarHeight, int customNavigationBarHeight
        ) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window lay out into a display cutout on the short edges of the
            // screen.
            UnityPlayer.currentActivity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // initialize variables
        this.statusBarEnabled = statusBarEnabled;
        this.navigationBarEnabled = navigationBarEnabled;
        this.lightStatusBarEnabled = lightStatusBarEnabled;
        this.lightNavigationBarEnabled = lightNavigationBarEnabled;
        this.contentAppearBehindTheBars = contentAppearBehindTheBars;
        this.dimTheSystemBars = dimTheSystemBars;
        this.forceResetFlags = forceResetFlags;

        statusBarColor = getColor(statusBarColorRGBA[0], statusBarColorRGBA[1], statusBarColorRGBA[2], statusBarColorRGBA[3]);
        navigationBarColor = getColor(navigationBarColorRGBA[0], navigationBarColorRGBA[1], navigationBarColorRGBA[2], navigationBarColorRGBA[3]);

        this.customStatusBarHeight = customStatusBarHeight;
        this.customNavigationBarHeight = customNavigationBarHeight;

        // apply changes
        applyChanges();

        // below API 30, apply again after 'applyDelayInMilliseconds'
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // The TimerTask runs on the timer's own thread, while applyChanges still touches the
            // window only through runOnUiThread; cancel() after the single run ends that thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run() {
                    Log.e("hihihi", "hahaulna");
                    applyChanges();
                    timer.cancel();
                }
            }, applyDelayInMilliseconds);
        }
    }

    /**
     * Each setter stores one value and calls applyChanges, which reapplies every setting, not just
     * the changed one.
     */
    public void setContentAppearBehindTheBars(boolean contentAppearBehindTheBars) {
        this.contentAppearBehindTheBars = contentAppearBehindTheBars;
        applyChanges();
    }

    public void setForceResetFlags(boolean forceResetFlags) {
        this.forceResetFlags = forceResetFlags;
        applyChanges();
    }

    public void setStatusBarEnabled(boolean statusBarEnabled) {
        this.statusBarEnabled = statusBarEnabled;
        applyChanges();
    }

    public void setNavigationBarEnabled(boolean navigationBarEnabled) {
        this.navigationBarEnabled = navigationBarEnabled;
        applyChanges();
    }

    public void setLightStatusBarEnabled(boolean lightStatusBarEnabled) {
        this.lightStatusBarEnabled = lightStatusBarEnabled;
        applyChanges();
    }

    public void setLightNavigationBarEnabled(boolean lightNavigationBarEnabled) {
        this.lightNavigationBarEnabled = lightNavigationBarEnabled;
        applyChanges();
    }

    /**
     * Scales 0 to 1 floats to 0 to 255 by truncation, alpha first as Color.argb expects; e.g. r =
     * 0.5 gives (int)127.5 = 127 and a = 1 gives 255.
     */
    int getColor(float r, float g, float b, float a) {
        return Color.argb((int)(a * 255f), (int)(r * 255f), (int)(g * 255f), (int)(b * 255f));
    }

    public void setStatusBarColor(float r, float g, float b, float a) {
        statusBarColor = getColor(r, g, b, a);
        applyChanges();
    }

    public void setNavigationBarColor(float r, float g, float b, float a) {
        navigationBarColor = getColor(r, g, b, a);
        applyChanges();
    }

    public void setDimTheSystemBars(boolean dimTheSystemBars) {
        this.dimTheSystemBars = dimTheSystemBars;
        applyChanges();
    }

    /**
     * Applies the UI changes
     */
    public void applyChanges() {
        // Everything runs inside the posted Runnable because window and decor view calls must
        // happen on the UI thread; the fields are read when it runs, not when applyChanges is
        // called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                if(null == window) {
                    Log.e(TAG, "Could not apply UI changes. UnityPlayer.currentActivity.getWindow() is null");
                    return;
                }

                // API >= 30
                WindowInsetsController insetsCtrl = null;
                // On API 30 and above a null controller ends the update; this check also keeps
                // every later insetsCtrl call, each guarded by API 30 or higher, from using null.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    insetsCtrl = UnityPlayer.currentActivity.getWindow().getInsetsController();
                    if (null == insetsCtrl) {
                        Log.e(TAG, "Could not apply UI changes. WindowInsetsController is null");
                        return;
                    }
                    // Passes true when content should stay clear of the bars, and false to let it
                    // draw behind them.
                    window.setDecorFitsSystemWindows(!contentAppearBehindTheBars);
                }

                // flags collects the legacy system UI visibility bits applied to the decor view at
                // the end; LOW_PROFILE dims the bars only when both dimTheSystemBars and
                // forceResetFlags are set.
                int flags = 0;
                if (dimTheSystemBars && forceResetFlags)
                    flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

                // Assigned in every branch below, and each value includes
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
                int windowFlags;
                if (statusBarEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.show(WindowInsets.Type.statusBars());
                    }
                    // The navigation bar branch runs later, so its behaviour call wins. For
                    // example, status bar hidden and navigation bar shown gives
                    // BEHAVIOR_SHOW_BARS_BY_SWIPE on API 31 and above. On API 30 it gives
                    // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, because there the shown branch sets
                    // no behaviour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        insetsCtrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
                    }
                    // The legacy flags are applied below API 30, or on newer APIs when
                    // forceResetFlags asks for them as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || forceResetFlags) {
                        windowFlags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    } else {
                        windowFlags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.hide(WindowInsets.Type.statusBars());
                        insetsCtrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || forceResetFlags) {
                        // FLAG_FULLSCREEN hides the status bar the legacy way, where the enabled
                        // branch uses FLAG_FORCE_NOT_FULLSCREEN to keep it.
                        windowFlags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    } else {
                        windowFlags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    }
                }

                if (navigationBarEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.show(WindowInsets.Type.navigationBars());
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        insetsCtrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || forceResetFlags) {
                        flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.hide(WindowInsets.Type.navigationBars());
                        insetsCtrl.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || forceResetFlags) {
                        // HIDE_NAVIGATION with IMMERSIVE_STICKY hides the bar and lets a swipe
                        // show it briefly without clearing the flags.
                        flags |= (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
                // The legacy layout flags are what draw content behind the bars.
                if (!contentAppearBehindTheBars)
                    flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

                // Light icons use the insets controller from API 30 and the legacy flag from API
                // 23; below that they are only logged as unsupported.
                if (lightStatusBarEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.setSystemBarsAppearance(
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        Log.e(TAG, "Light Status Bar is not supported on this API");
                    }
                } else {
                    // A zero value with the light-status mask clears that appearance bit; below
                    // API 30, leaving the legacy flag out of flags has the same effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.setSystemBarsAppearance(
                                0,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                }

                // Same three tiers as the status bar, with the legacy flag available from API 26.
                if (lightNavigationBarEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.setSystemBarsAppearance(
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        Log.e(TAG, "Light Navigation Bar is not supported on this API");
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        insetsCtrl.setSystemBarsAppearance(
                                0,
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    }
                }

                // replace all window flags and reset the system UI visibility before applying the new flags
                window.setFlags(windowFlags, -1);
                // Removing the listener keeps any previously attached handler from reacting to the
                // visibility changes made next.
                window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                window.getDecorView().setSystemUiVisibility(flags);

                // Colours are applied last and take effect because windowFlags always includes
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(navigationBarColor);
            }
        });
    }
}
