/*
 * Builds the settings screen from an XML preference resource and ties each button to an action on
 * the host MainActivity. onAttach resolves that activity through the Picker host, and
 * onCreatePreferences loads and styles the entries. A shared-preference listener is registered
 * only between onResume and onPause. It refreshes each changed list summary and reloads the
 * current view. Changes to the theme or index item height only set needsRecreate, and the activity
 * is recreated when the fragment detaches. Cache deletion runs here, and so do favorite backup and
 * restore, each after a confirmation dialog.
 */
package net.r401.ss2ch.viewer.fragment.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.common.Logger;
import net.r401.android.common.UserSupportMail;
import net.r401.android.common.Util;
import net.r401.ss2ch.viewer.MainActivity;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.fragment.Picker;
import net.r401.ss2ch.viewer.mark.BackupV3;

// 設定画面
public class ConfigFragment extends PreferenceFragmentCompat {
    public static final String TAG = ConfigFragment.class.getSimpleName();
    /**
     * Host activity, resolved in onAttach. Every listener and button action here goes through it,
     * so it is set before any preference is built.
     */
    protected MainActivity mainActivity;
    /**
     * The cache delete button. It is set in setupPreferences and reused by updateCacheButton to
     * rewrite its title.
     */
    private Preference deleteCachePref;
    /**
     * Set by the change listener for settings that need the views rebuilt, and read once in
     * onDetach.
     */
    private boolean needsRecreate = false;
    /**
     * Button title as loaded from XML. It is kept so that the file count is appended to the base
     * text each time, not to an earlier count.
     */
    private CharSequence cacheTitle;

    // フラグメントのインスタンスを返す
    public static ConfigFragment newInstance() {
        final ConfigFragment fragment = new ConfigFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    // コンテキストにアタッチされた
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // アクティビティ取得
        Activity activity = (Activity)context;
        // Casting to Activity throws ClassCastException if the context is not an Activity.
        bindMainActivity(activity);
    }

    // アクティビティを取得
    private void bindMainActivity(Activity activity) {
        // Only a Picker can supply the host activity, and any other activity is rejected with
        // IllegalArgumentException. The host is then cast to MainActivity, which throws
        // ClassCastException if it is some other type.
        if (!(activity instanceof Picker)) {
            throw new IllegalArgumentException();
        }

        Picker picker = (Picker)activity;
        mainActivity =  (MainActivity)picker.getHostActivity();
    }

    // 初期設定
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.info(TAG, "onCreatePrefernce");

        // This runs after onAttach, so mainActivity is already set when setupPreferences reads the
        // version name from it.
        setupPreferences();
    }

    // リスナー
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs for every key changed while the screen is resumed. The match is typed as
            // ListPreference. If no preference has this key, only the recreate check and the view
            // reload run.
            RelativeSizeSpan sizeStyle = new RelativeSizeSpan(0.8f);

            // 表面を更新
            ListPreference preference = findPreference(key);
            if (preference != null) {
                // The summary becomes the chosen entry's display text at 80% size. This matches
                // styleListPreference, but without its text color span.
                SpannableString spannableString = new SpannableString(preference.getEntry());
                spannableString.setSpan(sizeStyle, 0, spannableString.length(), 0);
                preference.setSummary(spannableString);
            }

            // Viewの再生成が必要なもの？
            if (key.contains(UserConfigParam.SP_THEME_INDEX.key) || key.contains(UserConfigParam.SP_INDEX_ITEM_HEIGHT.key)) {
                // The test uses contains, so any key that holds the theme or item-height key as a
                // substring also sets the flag. Recreating waits until onDetach, so these changes
                // take full effect only after leaving this screen.
                needsRecreate = true;
            }

            // 画面更新
            mainActivity.reloadCurrentView();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            // Gives the preference list the app's primary background color. This is skipped if the
            // base class returns no view.
            v.setBackgroundColor(getResources().getColor(R.color.backgroundPrimary));
        }

        return v;
    }

    // リスナー登録
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes are only handled while this screen is
        // in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Called on every pause, whether or not any value changed.
        mainActivity.refreshConfig();

        // リスナー削除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        super.onPause();
    }


    @Override
    public void onDetach() {
        // This flag is only checked here, so the activity is recreated once on detach, however
        // many theme or height changes were made.
        if (needsRecreate) {
            mainActivity.recreate();
        }
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // リストのスタイルを変更
    private void styleListPreference(UserConfigParam prmKey, int stringId) {
        // Sizes are relative to the default text: 0.9 for the title and 0.8 for the summary. Both
        // also get the theme text color.
        RelativeSizeSpan titleStyle = new RelativeSizeSpan(0.9f);
        RelativeSizeSpan sizeStyle = new RelativeSizeSpan(0.8f);
        int textColor = getResources().getColor(R.color.textColor);

        ListPreference preference = findPreference(prmKey.key);
        if (preference != null) {
            // With no entry selected, the title and summary are left as the XML defines them, and
            // so is the reserved icon space.
            if ((preference.getEntry() == null)) {
                return;
            }

            preference.setIconSpaceReserved(false);

            // タイトル
            SpannableString titleText = new SpannableString(getResources().getString(stringId));
            titleText.setSpan(titleStyle, 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setSpan(new ForegroundColorSpan(textColor), 0, titleText.length(), 0);
            preference.setTitle(titleText);

            // サマリー
            SpannableString summaryText = new SpannableString(preference.getEntry());
            summaryText.setSpan(sizeStyle, 0, summaryText.length(), 0);
            summaryText.setSpan(new ForegroundColorSpan(textColor), 0, summaryText.length(), 0);
            preference.setSummary(summaryText);
        }
    }

    // ボタンのスタイルを変更
    private void styleButtonTitle(String buttonKey) {
        // Rewrites the title at 80% size. It does nothing if the key is not on the screen, so
        // callers may pass a key without checking it first.
        RelativeSizeSpan titleStyle = new RelativeSizeSpan(0.8f);
        Preference preference = findPreference(buttonKey);
        if (preference != null) {
            SpannableString titleText = new SpannableString(preference.getTitle());
            titleText.setSpan(titleStyle, 0, titleText.length(), 0);
            preference.setTitle(titleText);
        }
    }

    // キャッシュ消去ボタンを適切化
    private void updateCacheButton() {
        // キャッシュクラスを作成して件数取得
        Cache cache = new Cache(mainActivity,"");
        // The title is rebuilt from cacheTitle plus the current count, so a base title T with 12
        // files gives "T (12)". A plain String drops the earlier size span, so the style is
        // applied again afterwards. deleteCachePref is not null-checked here. This is only called
        // once setupPreferences has found the button, either during setup or from that button's
        // click handler.
        int count = cache.getFileCount();

        // ボタン表面を変更
        deleteCachePref.setTitle(String.format("%s (%s)", cacheTitle, count));

        // ボタンタイトルにスタイル適用
        styleButtonTitle("delete_cache_button");
    }

    /**
     * Runs from onCreatePreferences. It inflates the XML first, and each later step looks its
     * preference up by key and skips any key the XML lacks.
     */
    private void setupPreferences() {
        // 設定ファイルを取り込む
        addPreferencesFromResource(R.xml.settings);

        // リストをカスタマイズ
        styleListPreference(UserConfigParam.SP_ROTATE_DISPLAY, R.string.config_rotate_display);
        styleListPreference(UserConfigParam.SP_THEME_INDEX, R.string.config_theme_index);
        styleListPreference(UserConfigParam.SP_INDEX_START_BASE, R.string.config_index_start_base);
        styleListPreference(UserConfigParam.SP_INDEX_FONT_SIZE, R.string.config_index_font_size);
        styleListPreference(UserConfigParam.SP_INDEX_ITEM_HEIGHT, R.string.config_index_item_height);
        styleListPreference(UserConfigParam.SP_TITLE_CHECK, R.string.config_title_check);
        styleListPreference(UserConfigParam.SP_USE_VOLUME_BUTTON, R.string.config_volume_button_scroll);
        styleListPreference(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL, R.string.config_volume_button_scroll_level);
        styleListPreference(UserConfigParam.SP_DELETE_HISTORY, R.string.config_delete_history);
        styleListPreference(UserConfigParam.SP_DELETE_CACHE, R.string.config_delete_cache);

        // アプリ名
        PreferenceCategory category = findPreference("about_app");
        if (category != null) {
            // The category title is the app name, then " v", then the version name, so a version
            // name x.y gives "<app name> vx.y".
            category.setTitle(getString(R.string.app_name) + " v" + Util.getVersionName(mainActivity));
        }

        // 閲覧板フィルターボタン
        Preference preference = findPreference("btn_site_filter");
        // Styling comes before the null check because styleButtonTitle handles a missing key
        // itself. The same pattern repeats for each button below.
        styleButtonTitle("btn_site_filter");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new siteFilterButton());
        }

        // 作者フィルターボタン
        preference = findPreference("btn_author_filter");
        styleButtonTitle("btn_author_filter");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new authorFilterButton());
        }

        // タグフィルターボタン
        preference = findPreference("btn_tag_filter");
        styleButtonTitle("btn_tag_filter");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new tagFilterButton());
        }

        // 要望/バグ報告メール
        preference = findPreference("btn_support_mail");
        styleButtonTitle("btn_support_mail");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new bugReportMail());
        }

        // サポートサイト
        preference = findPreference("btn_goto_site");
        styleButtonTitle("btn_goto_site");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new gotoSite());
        }

        // キャッシュ消去ボタン
        deleteCachePref = findPreference("delete_cache_button");
        if (deleteCachePref != null) {
            // The title is captured before the first update and before any styling, so later
            // updates start from the plain XML text.
            cacheTitle = deleteCachePref.getTitle();
            updateCacheButton();
            deleteCachePref.setOnPreferenceClickListener(new deleteCache());
        }

        // お気に入りバックアップ
        preference = findPreference("mark_export_button");
        styleButtonTitle("mark_export_button");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new exportMark3());
        }

        // お気に入り復元
        preference = findPreference("mark_import_button");
        styleButtonTitle("mark_import_button");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new importMark3());
        }
    }

    // バックアップファイルのパスを取得
    private String getBackupFilePath(int version) {
        // Joins the public Downloads directory with the backup file name from resources. Export
        // and import both call this, so they read and write the same file.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        filePath += "/" + getString(R.string.backup_file);
        return filePath;
    }

    private class siteFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.onSiteFilterRequested();
            // Returning true marks the click as handled. Opening the filter screen is left to
            // MainActivity, as in the two listeners below.
            return true;
        }
    }

    private class authorFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.onAuthorFilterRequested();
            return true;
        }
    }

    private class tagFilterButton implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.onTagFilterRequested();
            return true;
        }
    }

    private class bugReportMail implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // 要望/バグメールを送信
            UserSupportMail userSupportMail = new UserSupportMail(mainActivity.getApplicationContext());
            // The recipient and subject are fixed. UserSupportMail builds the intent from the
            // application context, and this fragment starts it.
            Intent intent = userSupportMail.setEmail("support@mail.example")
                .setSubject("でんぶんSS: 要望/不具合")
                .createEmailIntent();
            startActivity(intent);
            return true;
        }
    }

    private class gotoSite implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.openUrl("https://viewer.example/android");
            return true;
        }
    }

    private class deleteCache implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // 全キャッシュを削除
            Cache cache = new Cache(mainActivity, "");
            // After the delete, the message is shown and then the button title is recounted, so
            // the title shows whatever files remain.
            cache.deleteOlderThan(0);

            // メッセージ
            mainActivity.showMessage(getString(R.string.mess_delete_cache));

            // キャッシュ消去ボタンを更新
            updateCacheButton();

            return true;
        }
    }

    private class exportMark3 implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // アクセス許可
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Asks for write access only when it is not already granted, using request code 0.
                ActivityCompat.requestPermissions(mainActivity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }

            // ファイルのパス
            final String filePath = getBackupFilePath(3);

            // 確認ダイアログ
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
            alertDialog.setTitle("お気に入りのバックアップ");
            // The dialog names the target file and warns that it will be overwritten. The cancel
            // button has no listener, so it only closes the dialog.
            alertDialog.setMessage("バックアップファイルの場所\n\n" + filePath + "\n\nファイルは上書きされます。");
            alertDialog.setNegativeButton("キャンセル",null);
            alertDialog.setPositiveButton("作成", new DialogInterface.OnClickListener() {
                // The path is built again with getBackupFilePath instead of reusing filePath. Both
                // calls give the same string.
                @Override
                public void onClick(DialogInterface d, int which) {
                    // バックアップ
                    boolean success = new BackupV3(mainActivity, getBackupFilePath(3)).exportToFile();

                    // メッセージ
                    String message = "バックアップを作成しました。";
                    // exportToFile reports its result as a boolean. The message defaults to
                    // success and is replaced only when the result is false.
                    if(!success) {
                        message = "バックアップの作成に失敗しました。ファイルを作成できませんでした。";
                    }
                    mainActivity.showMessage(message);
                }
            });

            alertDialog.create().show();
            return true;
        }
    }

    private class importMark3 implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // アクセス許可
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The same check as the export, here for read access.
                ActivityCompat.requestPermissions(mainActivity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            // ファイルのパス
            final String filePath = getBackupFilePath(3);

            // 確認ダイアログ
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
            alertDialog.setTitle("お気に入りの復元");
            alertDialog.setMessage("バックアップファイルの場所\n\n" + filePath + "\n\n復元する場合、いまあるお気に入りに追加されます。");
            alertDialog.setNegativeButton("キャンセル",null);
            alertDialog.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // 復元
                    boolean success = new BackupV3(mainActivity, getBackupFilePath(3)).importFromFile();

                    // メッセージ
                    String message = "お気に入りを復元しました。";
                    // The boolean from importFromFile picks the message, as in the export.
                    if(!success) {
                        message = "復元に失敗しました。";
                    }
                    mainActivity.showMessage(message);
                }
            });

            alertDialog.create().show();
            return true;
        }
    }
}
