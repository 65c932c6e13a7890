/*
 * Base activity that turns stored user preferences into behaviour: volume-key remapping with ring
 * and notification muting, a fixed screen orientation, and the day/night theme. onCreate builds
 * the UserConfig, applies the theme, inflates activity_main and binds the toolbars and Firebase
 * Analytics. onResume runs loadSettings, then checkVersion, then applyTheme. On a first run
 * applyTheme is skipped in onCreate, and checkVersion must store the current version code before
 * applyTheme will go on. Subclasses add behaviour through empty hooks such as onVolumeUp,
 * onVolumeDown, onExit, onInit and onUpgrade.
 */
package net.r401.ss2ch.viewer;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.r401.android.common.Logger;
import net.r401.android.common.Util;

@SuppressLint("Registered")
public class MainBaseActivity extends AppCompatActivity {
    /**
     * Request codes that openUrl and shareText pass to startActivityForResult, so onActivityResult
     * can tell their results apart.
     */
    public static final int RESULT_INTENT_URI = 12;
    public static final int RESULT_SHARE_TEXT = 10;
    private static final String TAG = MainBaseActivity.class.getSimpleName();
    private CoordinatorLayout coordinator;
    protected Toolbar toolbar;
    protected Toolbar bottomToolbar;
    private AppBarLayout appBar;
    private AppBarLayout.Behavior appBarBehavior;
    /**
     * Direction of the previous flingAppBar call (true for a positive direction). flingAppBar uses
     * it to choose the sign of the next fling velocity.
     */
    private Boolean lastFlingUp = true;
    /**
     * True only during the three-second window after a first confirmExit call; the timer's
     * onFinish clears it.
     */
    private Boolean exitPending = false;
    protected UserConfig config;
    protected FirebaseAnalytics analytics;
    /**
     * Configuration captured by applyTheme. onConfigurationChanged compares its night-mode bits
     * against the new configuration.
     */
    Configuration currentConfig;
    /**
     * 音量ボタンの機能に対する設定(0:なし)
     *
     * @see UserConfigParam#SP_USE_VOLUME_BUTTON
     */
    protected int volumeKeyMode = 0;
    /**
     * 画面回転モード 0:auto, 1:縦固定, 2:横固定 3:横反転固定
     */
    protected int rotateMode = 0;
    /**
     * Written only by applyTheme, and only once the stored version matches; before that it keeps
     * its previous value.
     */
    public boolean darkMode = false;

    /**
     * 0:なし、1:バージョン更新後、2:初回起動後
     */
    public int initState = 0;

    protected void onVolumeUp() {
        // 実装はオーバーライド先に
    }

    protected void onVolumeDown() {
        // 実装はオーバーライド先に
    }

    /**
     * Any string is parsed as a URI. If no installed app handles the ACTION_VIEW intent, the
     * exception is caught and a message is shown, so the activity does not crash.
     */
    public void openUrl(String str) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
            startActivityForResult(intent, RESULT_INTENT_URI);
        } catch (ActivityNotFoundException e) {
            showMessage("URLを処理できませんでした。");
        }
    }

    /**
     * The confirmation message is shown even when the clipboard service is unavailable and nothing
     * was copied.
     */
    public void copyToClipboard(String str) {
        Context appContext = getApplicationContext();
        ClipboardManager cm = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("label", str);
        if (cm != null) {
            cm.setPrimaryClip(cd);
        }
        showMessage(getString(R.string.clipboard_copied));
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation(int mode) {
        switch (mode) {
            case 0:
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    @SuppressLint("ShowToast")
    public void showMessage(String message) {
        final CoordinatorLayout coordinator = findViewById(R.id.coordinator);
        Snackbar bar = Snackbar.make(coordinator, message, Snackbar.LENGTH_SHORT);
        bar.setTextColor(ContextCompat.getColor(this, R.color.textColor))
                .setBackgroundTint(ContextCompat.getColor(this, R.color.colorPrimary)).show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (volumeKeyMode == 0) {
            return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (volumeKeyMode == 1) {
                        onVolumeUp();
                    } else {
                        onVolumeDown();
                    }
                    // Consuming the key-down event stops the system from changing the volume while
                    // the key is remapped.
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (volumeKeyMode == 1) {
                        onVolumeDown();
                    } else {
                        onVolumeUp();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    // 3秒以内に再度呼ばれたらプログラムを終了
    protected void confirmExit() {
        if (exitPending) {
            onExit();
            finish();
        } else {
            showMessage(getString(R.string.mess_exit));
            exitPending = true;
            // The one-second ticks do nothing; only the three-second onFinish matters, and it
            // re-arms the two-press exit.
            CountDownTimer timer = new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    exitPending = false;
                }
            };
            timer.start();
        }
    }

    protected void onExit() {
        // 実装はオーバーライド先に
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, giving 0 if the theme does not
     * define it. The TypedArray is recycled before returning.
     */
    protected int getActionBarHeight() {
        TypedArray actionbarSizeTypedArray = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int height = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();
        return height;
    }

    /**
     * Runs only when checkVersion finds no stored version. The stored 0 is temporary: checkVersion
     * then calls onVersionChanged, which overwrites it with the real version code.
     */
    protected void initSettings() {
        PreferenceManager.setDefaultValues(MainBaseActivity.this, R.xml.settings, true);
        config.putInt(UserConfigParam.SP1_INIT_VERSION, 0);
        onInit();
    }

    protected void onInit() {

    }

    protected void loadSettings() {
        if (config == null) {
            config = new UserConfig(this);
        }
        // The value is stored as a string, so a non-numeric value throws NumberFormatException.
        // Any non-zero mode mutes the ring and notification streams until onPause. Mode 0 unmutes
        // them only when it replaces a non-zero mode, so the user's own muting stays.
        int lastVolumeKeyMode = volumeKeyMode;
        volumeKeyMode = config.getIntFromString(UserConfigParam.SP_USE_VOLUME_BUTTON, 0);
        if (volumeKeyMode > 0 || lastVolumeKeyMode > 0) setMuted(volumeKeyMode > 0);
        rotateMode = config.getIntFromString(UserConfigParam.SP_ROTATE_DISPLAY, 0);
        applyOrientation(rotateMode);
    }

    /**
     * When the direction has the same sign as the previous call, the velocity is 3×direction; when
     * it reverses, the velocity is −3×direction. For example, 10 after an upward fling gives 30,
     * and then −10 also gives 30. A direction of 0 gives a velocity of 0 and records the last
     * fling as downward. setupAppBar must have set appBarBehavior first.
     */
    protected void flingAppBar(int direction) {
        if (lastFlingUp && direction > 0 || !lastFlingUp && direction < 0) {
            appBarBehavior.onNestedFling(coordinator, appBar, null, 0, direction * 3, true);
        } else {
            appBarBehavior.onNestedFling(coordinator, appBar, null, 0, direction * -3, true);
        }
        lastFlingUp = direction > 0;
    }

    /**
     * The −1000 fling followed by setExpanded(true) leaves the bar fully expanded. The drag
     * callback returning false stops the user from dragging the bar directly, so it moves only
     * through flings. If the behaviour is missing, the method returns before any of this.
     */
    protected void setupAppBar() {
        coordinator = findViewById(R.id.coordinator);
        appBar = findViewById(R.id.appbar);
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        appBarBehavior = (AppBarLayout.Behavior) params.getBehavior();
        if (appBarBehavior == null) return;
        if (coordinator == null) return;
        if (appBar == null) return;
        appBarBehavior.onNestedFling(coordinator, appBar, null, 0, -1000, true);
        appBarBehavior = (AppBarLayout.Behavior) params.getBehavior();
        appBarBehavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
        appBar.setExpanded(true);
    }

    protected void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Theme index "0" forces light mode, "1" forces dark, and any other value follows the system.
     * The night bits read on entry are compared with the configuration after applyDayNight, and
     * the activity is recreated when they differ, so its views are rebuilt under the new mode.
     */
    public void applyTheme() {
        // バージョン番号が一致しない場合はまだPreferenceの設定が行われていない
        if (config.getInt(UserConfigParam.SP1_INIT_VERSION, -1) != Util.getVersionCode(this)) {
            // Before checkVersion has stored the current version code, the theme preference may
            // not hold its defaults yet, so the theme is left untouched.
            return;
        }


        // バージョン番号が一致している場合はPreferenceの設定が完了している
        int darkModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (config.getString(UserConfigParam.SP_THEME_INDEX, "0")) {
            case "0":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                darkMode = false;
                Logger.info(TAG, "darkMode : " + darkMode);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                darkMode = true;
                Logger.info(TAG, "darkMode : " + darkMode);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                darkMode = darkModeFlag == Configuration.UI_MODE_NIGHT_YES;
                Logger.info(TAG, "darkMode OS: " + darkMode);

                break;
        }
        currentConfig = getResources().getConfiguration();
        getDelegate().applyDayNight();
        if ((currentConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != darkModeFlag) {
            Logger.info(TAG, "darkMode: recreate ");
            recreate();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ダークモード変同に追従
        switch (config.getString(UserConfigParam.SP_THEME_INDEX, "0")) {
            case "10":
                int darkModeFlag = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if ((currentConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != darkModeFlag) {
                    recreate();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme 選択
        super.onCreate(savedInstanceState);
        config = new UserConfig(this);
        applyTheme();
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupBottomToolbar();
        initAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onPause() {
        if (volumeKeyMode > 0) {
            setMuted(false);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Activityが開いた場合
     */
    @Override
    protected void onResume() {
        super.onResume();
        // loadSettings runs first, and it creates config if it is missing. checkVersion may then
        // store the version code that applyTheme's guard checks.
        loadSettings();
        checkVersion();
        applyTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected void setHomeAsUp(Boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    protected void setupBottomToolbar() {
        bottomToolbar = findViewById(R.id.toolbar_bottom);
    }

    /**
     * On API 23 and later, changing the ring stream needs notification policy (Do Not Disturb)
     * access. Without that access the method returns and nothing changes. Older versions use
     * setStreamMute.
     */
    public void setMuted(Boolean flag) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!nm.isNotificationPolicyAccessGranted()) {
                return;
            }
            int ad = flag ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
            audio.adjustStreamVolume(AudioManager.STREAM_RING, ad, 0);
            audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, ad, 0);
        } else {
            audio.setStreamMute(AudioManager.STREAM_RING, flag);
            audio.setStreamMute(AudioManager.STREAM_NOTIFICATION, flag);
        }
    }

    /**
     * type is a MIME type such as "text/plain". The intent is sent without a chooser, so the
     * system decides how to pick the target app.
     */
    public void shareText(String type, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivityForResult(intent, RESULT_SHARE_TEXT);
    }

    // Log画面遷移
    public void sendScreenView(String screenName) {
        // Firebase Analytics
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * If no version is stored (−1), this calls initSettings and then onVersionChanged(true), which
     * sets initState to 2. A stored version that differs from the current one calls
     * onVersionChanged(false), which sets initState to 1. An equal version does nothing. ver_init
     * keeps its −1 even after initSettings writes 0.
     */
    protected void checkVersion() {
        int ver_init, ver_now;
        boolean isInit;
        ver_init = config.getInt(UserConfigParam.SP1_INIT_VERSION, -1);
        ver_now = Util.getVersionCode(this);
        isInit = false;
        if (ver_init == -1) { // 初期化
            initSettings();
            isInit = true;
        }
        if (ver_init != ver_now) {    // アップグレード処理
            onVersionChanged(isInit);
        }
    }

    /**
     * Stores the current version first, then re-reads the settings defaults so that keys added in
     * an upgrade get values, then runs the subclass onUpgrade hook.
     */
    protected void onVersionChanged(boolean isInit) {
        int ver_now = Util.getVersionCode(this);
        config.putInt(UserConfigParam.SP1_INIT_VERSION, ver_now);
        config.initDefaults(this);
        onUpgrade();
        this.initState = isInit ? 2 : 1;
    }

    protected void onUpgrade() {
        // バージョンアップ時の処理を記述
    }
}
