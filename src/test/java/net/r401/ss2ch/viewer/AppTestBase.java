/*
 * Base for the app's Robolectric tests. startApi starts the local API server only while the static
 * field is null, and freshState drops the DatabaseHelper and LocalBroadcastManager singletons
 * before every test, so no test sees an earlier one's database or receivers. start marks the app
 * as installed and launches MainActivity through launch, which waits for the first list. The
 * helpers then find the list and story by their tags, read rows and titles from the adapter, and
 * tap, long-press or click as a user would, idling the main looper after each action.
 */
package net.r401.ss2ch.viewer;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import net.r401.android.common.Util;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.fragment.article.ArticleFragment;
import net.r401.ss2ch.viewer.fragment.index.IndexFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the API stand-in once, gives each test a fresh database helper, and drives MainActivity
 * as a user would, waiting for the loads that run off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer api;
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startApi() throws Exception {
        // Later calls find the field set and reuse the same server.
        if (api == null) api = ApiServer.start();
    }

    @Before
    public void freshState() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The helper is a private static field; closing it before nulling it releases the previous
        // test's database, so DatabaseHelper.getInstance cannot return the old one.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((DatabaseHelper) instance.get(null)).close();
        instance.set(null, null);
        // Robolectric does not reset this singleton, so earlier tests' screens would still hear it.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Marks the installed version as already started, so no first-start message shows. */
    protected void installed() {
        // commit, not apply, so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(UserConfigParam.SP1_INIT_VERSION.key, Util.getVersionCode(context)).commit();
    }

    protected void setPref(UserConfigParam key, String value) {
        // Writes a string preference synchronously under the parameter's key field.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key.key, value).commit();
    }

    protected MainActivity start() {
        installed();
        return launch(null);
    }

    protected MainActivity launch(Intent intent) {
        // setup runs create, start and resume and makes the activity visible, so the list wait
        // sees a live screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitForList();
        return activity;
    }

    protected void idle() {
        // Runs the tasks already posted to the main looper, such as results delivered from
        // background loads.
        ShadowLooper.idleMainLooper();
    }

    protected void waitUntil(BooleanSupplier condition) {
        // Polls up to 500 times, 10 ms apart, about five seconds plus idle time; the final assert
        // reports the timeout if the condition never held.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the list shown has finished loading: rows or a status message. */
    protected void waitForList() {
        // No list fragment counts as done, as when a story or message is shown instead; otherwise
        // the list's view must exist and its progress view be gone. The extra idle then lets work
        // posted by the finished load run.
        waitUntil(() -> index() == null || (index().getView() != null
                && index().requireView().findViewById(R.id.progress).getVisibility() == View.GONE));
        idle();
    }

    protected IndexFragment index() {
        return (IndexFragment) activity.getSupportFragmentManager().findFragmentByTag("index");
    }

    protected ArticleFragment article() {
        return (ArticleFragment) activity.getSupportFragmentManager().findFragmentByTag("article");
    }

    protected ListView list() {
        return index().requireView().findViewById(R.id.list);
    }

    protected List<Item> rows() {
        List<Item> items = new ArrayList<>();
        ListView list = list();
        // The adapter is checked on every pass, and rows that are not Items are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Item) items.add((Item) row);
        }
        return items;
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Item item : rows()) titles.add(item.title);
        return titles;
    }

    protected String listTitle() {
        return ((TextView) index().requireView().findViewById(R.id.list_title)).getText().toString();
    }

    /** Taps row n of the list as a user would. */
    protected void tapRow(int n) {
        ListView list = list();
        // The click goes through performItemClick with a view the adapter builds, so the listener
        // runs even for rows not laid out; position and id are both n.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        idle();
    }

    protected void longPressRow(int n) {
        ListView list = list();
        // Calls the long-click listener directly, with the laid-out child at n as the view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(n), n, n);
        idle();
    }

    protected View rowView(int n) {
        ListView list = list();
        // A new view from the adapter rather than the one on screen, so it shows the row's data
        // even when the row is not laid out.
        return list.getAdapter().getView(n, null, list);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        // Fails the test when the view is missing or not shown, rather than clicking a hidden
        // view.
        assertTrue("view shown", view != null && view.isShown());
        view.performClick();
        idle();
    }

    protected String statusTitle(View root) {
        // Reads the message title found under the given root, such as a status view of the list.
        return ((TextView) root.findViewById(R.id.message_title)).getText().toString();
    }
}
