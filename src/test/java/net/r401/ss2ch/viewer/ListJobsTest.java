/*
 * Checks the list screen driven from MainActivity: start() or launch() brings up the activity, and
 * helpers from AppTestBase read the index fragment's title, rows and row views. A Spinner in the
 * toolbar holds the list tabs. pickTab selects one and then waits for the list to refill, so tab
 * positions matter: 0 is updates, 1 tags, 2 sites, 3 popular, 5 marks and 6 recent, and lists
 * opened from a row go into an appended tab. Links arrive as ACTION_VIEW intents, either at launch
 * or while the app runs. Screen views are checked through the last recorded analytics event.
 */
package net.r401.ss2ch.viewer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.fragment.config.MessageFragment;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list jobs, run from MainActivity against the API stand-in.
 */
public class ListJobsTest extends AppTestBase {

    /**
     * The Spinner has no id to look up, so it is found by type among the toolbar's children; the
     * test fails if none is there.
     */
    private Spinner tabs() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) return (Spinner) toolbar.getChildAt(i);
        }
        throw new AssertionError("no tabs");
    }

    private void pickTab(int position) {
        // The selection listener runs only when the looper runs, hence idle before waiting for the
        // list.
        tabs().setSelection(position);
        idle();
        waitForList();
    }

    private String lastScreenView() {
        List<android.os.Bundle> events = FirebaseAnalytics.getInstance(context).events;
        // Takes the SCREEN_NAME of the newest recorded event; throws if nothing has been logged.
        return events.get(events.size() - 1).getString(FirebaseAnalytics.Param.SCREEN_NAME);
    }

    @Test
    public void startsOnTheArchivesListNewestFirst() {
        start();
        // The update list is paged: page 1 of 2 holds 10 rows, newest first.
        assertEquals("更新情報 1/2", listTitle());
        assertEquals(10, rows().size());
        assertEquals("店主「閉店まであと五分」", rows().get(0).title);
        assertEquals(0, tabs().getSelectedItemPosition());
        assertEquals("archives", lastScreenView());
    }

    @Test
    public void firstStartShowsTheMessageAndItsOkLoadsTheList() {
        // Launching with no intent here leaves the first-run state: the message overlays and no
        // index fragment exists until OK is tapped.
        launch(null);
        assertNull(index());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof MessageFragment);
        click(R.id.ok);
        waitForList();
        assertEquals("更新情報 1/2", listTitle());
    }

    @Test
    public void startListSettingPicksTheTab() {
        // The start-list setting "2" selects tab position 2 on launch, the sites list with 3 rows
        // on one page.
        setPref(UserConfigParam.SP_INDEX_START_BASE, "2");
        start();
        assertEquals(2, tabs().getSelectedItemPosition());
        assertEquals("まとめサイト 1/1", listTitle());
        assertEquals(3, rows().size());
    }

    @Test
    public void toolbarTabsSwitchLists() {
        start();
        pickTab(1);
        // Tab 1 lists tags as rows; tab 3 is the popular list, which leaves out a known story; tab
        // 4 holds 6 rows.
        assertTrue(listTitle().startsWith("タグ"));
        assertEquals(List.of("ホラー", "ファンタジー", "日常"), titles());
        pickTab(3);
        assertEquals("人気作品 1/1", listTitle());
        assertEquals(10, rows().size());
        assertFalse(titles().contains("少女「雨の日の図書館で」"));
        pickTab(4);
        assertEquals(6, rows().size());
        pickTab(5);
        // Marks and recent are empty in fresh data, so each shows its own empty-state title
        // instead of rows.
        assertEquals(getString(R.string.mess_title_no_item_mark), statusTitle(index().requireView()));
        pickTab(6);
        assertEquals(getString(R.string.mess_title_no_item_recent), statusTitle(index().requireView()));
    }

    private String getString(int id) {
        return context.getString(id);
    }

    @Test
    public void pagesForwardBackAndJumps() {
        start();
        // The footer is the adapter's last view, not a data row, so it is built straight from the
        // adapter to reach its next button.
        View footer = list().getAdapter().getView(list().getAdapter().getCount() - 1, null, list());
        footer.findViewById(R.id.button_next).performClick();
        waitForList();
        assertEquals("更新情報 2/2", listTitle());
        // Page 2 holds the one row left over after the first page's 10.
        assertEquals(1, rows().size());
        // Previous is reached through the bottom toolbar rather than the footer.
        activity.findViewById(R.id.toolbar_bottom_index2).findViewById(R.id.button_prev).performClick();
        waitForList();
        assertEquals("更新情報 1/2", listTitle());

        click(R.id.button_jump);
        NumberPicker picker = activity.findViewById(R.id.number_picker);
        // The jump picker's range ends at the page count, 2; setValue does not fire the listener,
        // so it is called by hand as a user turn would.
        assertEquals(2, picker.getMaxValue());
        picker.setValue(2);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        click(R.id.ok);
        waitForList();
        assertEquals("更新情報 2/2", listTitle());

        // The dialog reopens on the current page, and OK on that same page keeps page 2.
        click(R.id.button_jump);
        assertEquals(2, ((NumberPicker) activity.findViewById(R.id.number_picker)).getValue());
        click(R.id.ok);
        waitForList();
        assertEquals("更新情報 2/2", listTitle());
    }

    @Test
    public void bottomBarHidesAtTheListEndAndShowsAtItsStart() {
        start();
        View bar = activity.findViewById(R.id.toolbar_bottom_index2);
        // Position rows().size() is past the last data row, on the footer; idleFor lets the scroll
        // listener and any animation settle before the bar is checked.
        list().setSelection(rows().size());
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
        list().setSelection(0);
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void sortsByNameAscending() {
        start();
        click(R.id.button_sort);
        ((RadioButton) activity.findViewById(R.id.sort_key3)).performClick();
        click(R.id.ok);
        waitForList();
        List<String> titles = titles();
        assertEquals("先生「進路相談は手短に」", titles.get(0));
        assertTrue(titles.get(0).compareTo(titles.get(1)) < 0);

        click(R.id.button_sort);
        // The dialog reopens with the chosen key checked, and confirming it unchanged keeps the
        // same order.
        assertTrue(((RadioButton) activity.findViewById(R.id.sort_key3)).isChecked());
        click(R.id.ok);
        waitForList();
        assertEquals(titles, titles());
    }

    @Test
    public void rowOpensItsListInAnExtraTab() {
        start();
        pickTab(1);
        // A tag row opens its stories in a tab appended at position 7, giving 8 tabs.
        tapRow(titles().indexOf("ファンタジー"));
        waitForList();
        assertEquals("ファンタジー 1/1", listTitle());
        assertEquals(3, rows().size());
        assertEquals(8, tabs().getCount());
        assertEquals(7, tabs().getSelectedItemPosition());

        pickTab(0);
        // An author search from the row menu reuses that extra tab, so the count stays at 8.
        longPressRow(0);
        click(R.id.context_menu_search_by_author);
        waitForList();
        assertEquals("◆Tanuki01 1/1", listTitle());
        assertEquals(8, tabs().getCount());
    }

    @Test
    public void markIconStoresTheMarkAndTheMarkTabListsIt() {
        start();
        ImageView mark = rowView(0).findViewById(R.id.item_mark);
        // One tap stores mark 1 and swaps the drawable; a freshly built row view must show the
        // same icon.
        mark.performClick();
        assertEquals(R.drawable.icon_mark_36dp, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(1, (int) DatabaseHelper.getInstance(context).loadItem(rows().get(0), false).mark);
        ImageView redrawn = rowView(0).findViewById(R.id.item_mark);
        assertEquals(R.drawable.icon_mark_36dp, shadowOf(redrawn.getDrawable()).getCreatedFromResId());
        pickTab(5);
        // The marks tab then lists only that story.
        assertEquals(List.of("店主「閉店まであと五分」"), titles());

        pickTab(0);
        ImageView reloaded = rowView(0).findViewById(R.id.item_mark);
        // A second tap on the row after the reload clears the mark, shows the rmark drawable and
        // empties the marks list.
        reloaded.performClick();
        assertEquals(R.drawable.icon_rmark_36dp, shadowOf(reloaded.getDrawable()).getCreatedFromResId());
        pickTab(5);
        assertEquals(List.of(), titles());
    }

    @Test
    public void readStoriesListInRecentAndAreColoured() {
        start();
        // The date is kept to match the row that later appears in the recent list.
        long date = rows().get(1).date;
        tapRow(1);
        activity.onBackPressed();
        idle();
        int read = activity.getColor(R.color.listColorReed);
        // Opening and leaving row 1 colours it as read; row 0 keeps another colour.
        assertEquals(read, ((android.graphics.drawable.ColorDrawable) rowView(1).getBackground()).getColor());
        assertNotEquals(read, ((android.graphics.drawable.ColorDrawable) rowView(0).getBackground()).getColor());
        pickTab(6);
        assertEquals(List.of("旅人「最後の駅で降りる」"), titles());
        assertEquals(date, (long) rows().get(0).date);
    }

    @Test
    public void backWalksTheListHistoryThenAsksTwiceToExit() {
        start();
        tapRow(0);
        waitUntil(() -> article() != null);
        AppBarLayout appbar = activity.findViewById(R.id.appbar);
        // Collapsing without animation puts the bar's top at minus its height; back from an open
        // story must close it and expand the bar again.
        appbar.setExpanded(false, false);
        idle();
        assertEquals(-appbar.getHeight(), appbar.getTop());
        activity.onBackPressed();
        idle();
        assertEquals(0, appbar.getTop());
        // Each tab pick is a history step, so back returns to tags and then to updates.
        pickTab(1);
        pickTab(2);
        activity.onBackPressed();
        waitForList();
        assertTrue(listTitle().startsWith("タグ"));
        activity.onBackPressed();
        waitForList();
        assertEquals("更新情報 1/2", listTitle());
        // At the first list one back only warns and keeps the activity; a second back finishes it.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void siteLinkOpensTheMatchingList() {
        installed();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://archive.example/tags/2?page=1")));
        // A tag link opens that tag's list on the page given in the query.
        assertEquals("ファンタジー 1/1", listTitle());
    }

    @Test
    public void searchLinkListsMatchingStories() {
        installed();
        // The s parameter is a percent-encoded search term; the title shows it in brackets and
        // only matching stories are listed.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://archive.example/?s=%E7%8C%AB")));
        assertEquals("更新情報 [検索:猫] 1/1", listTitle());
        assertEquals(List.of("猫「今日から私が店長です」"), titles());
    }

    @Test
    public void linkWhileTheAppRunsOpensItsList() throws Exception {
        start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://archive.example/tags/2"));
        // As Android hands it over: a running singleTask activity gets it in onNewIntent, any
        // other launch mode starts a new activity with it.
        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, MainActivity.class), 0);
        // Follows the manifest's launch mode, so the test holds whichever way Android delivers the
        // link.
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // newIntent reuses the running activity, so the list reload is waited for here.
            controller.newIntent(link);
            waitForList();
        } else {
            launch(link);
        }
        assertEquals("ファンタジー 1/1", listTitle());
    }

    @Test
    public void unknownListShows404WithReload() {
        installed();
        // Tag 99 is unknown, so the list shows the error title, a description containing 404 and a
        // visible reload button.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://archive.example/tags/99")));
        View view = index().requireView();
        assertEquals(getString(R.string.mess_title_error), statusTitle(view));
        assertTrue(((TextView) view.findViewById(R.id.message_description)).getText().toString().contains("404"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.reload_button).getVisibility());
    }

    @Test
    public void offlineShowsTheNetworkStatus() {
        // With no active network the list shows the mess_data_zero title instead of rows.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        assertEquals(getString(R.string.mess_data_zero), statusTitle(index().requireView()));
    }
}
