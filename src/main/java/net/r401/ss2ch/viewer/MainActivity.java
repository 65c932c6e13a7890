/*
 * Hosts the app's screens and routes every navigation request. Lists are swapped into the
 * container with replace and remembered in a History of base and first row. Stories and filter or
 * settings screens are added over them on the fragment back stack, and menus and panels go into
 * the overlay. Back unwinds these in that order: overlay, back stack, list history, then exit. The
 * toolbar spinner follows the list type shown, and the options menu shows story actions only while
 * a story is visible. pendingIndexReload and pendingMenuRefresh are acted on when the overlay
 * closes or a load completes.
 */
package net.r401.ss2ch.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.ss2ch.viewer.adapter.ToolbarSpinner;
import net.r401.ss2ch.viewer.article.UserAgent.model.ColorSet;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.BIConverter;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.fragment.BaseFragment;
import net.r401.ss2ch.viewer.fragment.Picker;
import net.r401.ss2ch.viewer.fragment.article.ArticleFragment;
import net.r401.ss2ch.viewer.fragment.article.FontSettingFragment;
import net.r401.ss2ch.viewer.fragment.article.ModeSettingFragment;
import net.r401.ss2ch.viewer.fragment.config.AuthorFilterFragment;
import net.r401.ss2ch.viewer.fragment.config.ConfigFragment;
import net.r401.ss2ch.viewer.fragment.config.MessageFragment;
import net.r401.ss2ch.viewer.fragment.config.SiteFilterFragment;
import net.r401.ss2ch.viewer.fragment.config.TagFilterFragment;
import net.r401.ss2ch.viewer.fragment.index.AppIndexConverter;
import net.r401.ss2ch.viewer.fragment.index.ContextBlockMenuFragment;
import net.r401.ss2ch.viewer.fragment.index.ContextMenuFragment;
import net.r401.ss2ch.viewer.fragment.index.History;
import net.r401.ss2ch.viewer.fragment.index.IndexFragment;
import net.r401.ss2ch.viewer.fragment.index.PagePickerFragment;
import net.r401.ss2ch.viewer.fragment.index.SortSelectorFragment;
import net.r401.ss2ch.viewer.updater.AppUpdater;

/**
 * The app's start. Lists and stories take the container, one over the other through the back
 * stack; menus and settings panels stack over them in the overlay.
 */
public class MainActivity extends MainBaseActivity implements Picker {
    /**
     * Tags used to find the current list and story; the tests look fragments up by the same
     * strings.
     */
    private static final String INDEX = "index";
    private static final String ARTICLE = "article";

    /**
     * When true, the next onOverlayDismissed with a list shown refreshes that list and clears the
     * flag.
     */
    public boolean pendingIndexReload = false;
    /**
     * When true, the next onLoadComplete rebuilds the options menu and clears the flag.
     */
    public boolean pendingMenuRefresh = false;

    /**
     * Lists left by openList, most recent last; back returns to them once the fragment back stack
     * is empty.
     */
    private final History history = new History();
    private ToolbarSpinner toolbarSpinner;
    private Spinner spinner;
    /**
     * Spinner position of the list shown, so the selection listener ignores a re-pick of the same
     * tab and the setSelection made by selectTab.
     */
    private int selectedTab = 0;
    /**
     * Whether the story's web history can go forward or back, kept for the next
     * onPrepareOptionsMenu.
     */
    private boolean browserForward;
    private boolean browserBack;

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarSpinner = new ToolbarSpinner(this, darkMode);
        spinner = new Spinner(this);
        spinner.setAdapter(toolbarSpinner.createAdapter(this));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setSelection from selectTab also lands here, but selectedTab already equals that
                // position, so no second list opens.
                if (position == selectedTab) return;
                Base base = toolbarSpinner.getBase(position);
                openList(ActionID.fromListType(base.type), base);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        toolbar.addView(spinner);
        setupAppBar();

        // The version check runs on every creation. On a restore the fragment manager brings back
        // the screens itself, so no list is opened. With initState above 0 the message panel shows
        // first, and the list waits for onLoadStarted.
        checkVersion();
        if (savedInstanceState != null) return;
        if (initState > 0) {
            showOverlay(MessageFragment.newInstance());
        } else {
            openStartList();
        }
    }

    private void openStartList() {
        Uri uri = getIntent().getData();
        // A VIEW intent carrying data opens the list its link names; otherwise the start list is
        // taken from settings by spinner position, default 0.
        Base base = (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null)
                ? AppIndexConverter.toBase(uri.toString())
                : toolbarSpinner.getBase(config.getIntFromString(UserConfigParam.SP_INDEX_START_BASE, 0));
        openList(ActionID.fromListType(base.type), base);
    }

    /**
     * MessageFragment stops once it is closed: the start list loads then.
     */
    public void onLoadStarted() {
        // Opens the start list only if no list is shown yet, so a later call leaves the current
        // list alone.
        if (currentIndex() == null) {
            openStartList();
        }
    }

    @Override
    protected void onUpgrade() {
        new AppUpdater(this).runUpdate();
    }

    private IndexFragment currentIndex() {
        return (IndexFragment) getSupportFragmentManager().findFragmentByTag(INDEX);
    }

    private ArticleFragment currentArticle() {
        return (ArticleFragment) getSupportFragmentManager().findFragmentByTag(ARTICLE);
    }

    private void showOverlay(Fragment fragment) {
        // commitNow adds the panel before returning, and the panel is not put on the back stack,
        // so back closes it through closeFragment instead.
        getSupportFragmentManager().beginTransaction().add(R.id.overlay, fragment).commitNow();
    }

    /**
     * Covers the screen shown with another one, which back removes again.
     */
    private void showScreen(Fragment fragment, String tag, String screenName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Hiding rather than removing keeps the covered screen's state, and popping the back stack
        // shows it again.
        Fragment shown = fm.findFragmentById(R.id.container);
        if (shown != null) {
            transaction.hide(shown);
        }
        transaction.add(R.id.container, fragment, tag).addToBackStack(null).commit();
        // Runs the commit at once, so currentArticle and onPrepareOptionsMenu see the new screen
        // straight away.
        fm.executePendingTransactions();
        sendScreenView(screenName);
    }

    public void openList(ActionID action, Base base) {
        switch (action) {
            case SORT_MENU_OPEN:
                showOverlay(SortSelectorFragment.newInstance(base));
                return;
            case PAGE_MENU_OPEN:
                showOverlay(PagePickerFragment.newInstance(base));
                return;
            default:
                // Saves the list being left with its first visible row, so back can return to it;
                // the sort and page menus only open panels and record nothing.
                IndexFragment index = currentIndex();
                if (index != null) {
                    history.push(index.getBase(), index.getFirstVisibleIndex());
                }
                showIndex(base);
        }
    }

    private void showIndex(Base base) {
        selectTab(base);
        // replace is not put on the back stack, so list-to-list steps are undone by history; it
        // also removes anything else sitting in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, IndexFragment.newInstance(base), INDEX).commit();
        sendScreenView(base.type.getKey());
    }

    private void selectTab(Base base) {
        // Position 0 is taken as not listed unless the type is ARCHIVES. The base is then added,
        // and the value addBase returns less one is selected: a return of 5 selects 4.
        int position = toolbarSpinner.indexOfType(base.type);
        if (position == 0 && base.type != ListType.ARCHIVES) {
            position = toolbarSpinner.addBase(base, this) - 1;
        }
        selectedTab = position;
        // false skips the animation; the listener can still fire, and selectedTab stops it.
        spinner.setSelection(position, false);
    }

    public void openItem(ActionID action, Item item) {
        switch (action) {
            case VIEW_ARTICLE:
                // The story goes on the back stack over the list, so back returns to the list as
                // it was.
                showScreen(ArticleFragment.newInstance(item), ARTICLE, ARTICLE);
                break;
            case CONTEXT_MENU_OPEN:
                showOverlay(ContextMenuFragment.newInstance(item));
                break;
            default:
                // Any other action is treated as a list request for the base made from the item.
                openList(action, BIConverter.toBase(item));
                break;
        }
    }

    public void showBlockMenu(Item item) {
        showOverlay(ContextBlockMenuFragment.newInstance(item));
    }

    public void onOverlayDismissed() {
        // The flag stays set while no list is shown, so the reload waits for a dismissal that has
        // a list.
        if (pendingIndexReload && currentIndex() != null) {
            pendingIndexReload = false;
            currentIndex().refresh();
        }
    }

    public void onSiteFilterRequested() {
        // Filter screens get no tag, so currentIndex and currentArticle never return them; their
        // screen name is their TAG.
        showScreen(SiteFilterFragment.newInstance(), null, SiteFilterFragment.TAG);
    }

    public void onAuthorFilterRequested() {
        showScreen(AuthorFilterFragment.newInstance(), null, AuthorFilterFragment.TAG);
    }

    public void onTagFilterRequested() {
        showScreen(TagFilterFragment.newInstance(), null, TagFilterFragment.TAG);
    }

    public void refreshConfig() {
        loadSettings();
    }

    public void reloadCurrentView() {
        // A story in the container is reloaded in preference to the list under it.
        if (currentArticle() != null) {
            currentArticle().startLoading();
        } else if (currentIndex() != null) {
            currentIndex().refresh();
        }
    }

    /**
     * Builds the story's view again, so it opens in the view mode just saved.
     */
    public void recreateView() {
        ArticleFragment article = currentArticle();
        if (article != null) {
            // Detaching and attaching, each committed at once, rebuilds the view while keeping the
            // same fragment and its arguments.
            getSupportFragmentManager().beginTransaction().detach(article).commitNow();
            getSupportFragmentManager().beginTransaction().attach(article).commitNow();
        }
    }

    public void closeSettingMenu() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.overlay);
        // Only a BaseFragment in the overlay is closed; anything else there stays.
        if (top instanceof BaseFragment) {
            ((BaseFragment) top).closeFragment();
        }
    }

    public void refreshToolbar() {
        ((AppBarLayout) findViewById(R.id.appbar)).setExpanded(true);
    }

    /**
     * False while a story is in front: the list tabs rest until its list is back.
     */
    public void setIndexLoading(boolean loading) {
        // The menu is rebuilt too, since the story actions depend on what is in front.
        spinner.setEnabled(loading);
        invalidateOptionsMenu();
    }

    public void onLoadComplete() {
        if (pendingMenuRefresh) {
            pendingMenuRefresh = false;
            invalidateOptionsMenu();
        }
    }

    public void updateBrowserButtons(boolean forward, boolean back) {
        browserForward = forward;
        browserBack = back;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isVisible is false while the story is hidden under a filter or settings screen, so its
        // actions hide too.
        boolean story = currentArticle() != null && currentArticle().isVisible();
        menu.findItem(R.id.action_font).setVisible(story);
        menu.findItem(R.id.action_mode).setVisible(story);
        menu.findItem(R.id.action_reload).setVisible(story);
        // Back and forward show with the story but stay disabled until updateBrowserButtons
        // reports web history.
        menu.findItem(R.id.action_back).setVisible(story).setEnabled(browserBack);
        menu.findItem(R.id.action_forward).setVisible(story).setEnabled(browserForward);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArticleFragment article = currentArticle();
        int id = item.getItemId();
        // Settings works from any screen; every other item needs a story in the container and
        // otherwise falls to the superclass.
        if (id == R.id.action_settings) {
            showScreen(ConfigFragment.newInstance(), null, ConfigFragment.TAG);
        } else if (article == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_font) {
            showOverlay(FontSettingFragment.newInstance());
        } else if (id == R.id.action_mode) {
            // The mode panel is built with the story's current scroll percent.
            showOverlay(ModeSettingFragment.newInstance(article.getScrollPercent()));
        } else if (id == R.id.action_reload) {
            article.clearCacheAndReload();
        } else if (id == R.id.action_back) {
            article.goBack();
        } else if (id == R.id.action_forward) {
            article.goForward();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each of these panel setters reaches only a story that exists; with no story the value is
     * dropped here.
     */
    public void setViewScale(int scale) {
        if (currentArticle() != null) currentArticle().setTextZoom(scale);
    }

    public void setFontSize(int size) {
        if (currentArticle() != null) currentArticle().setFontSize(size);
    }

    public void setLineHeight(float height) {
        if (currentArticle() != null) currentArticle().setLineHeight(height);
    }

    public void setMargin(int margin) {
        if (currentArticle() != null) currentArticle().setMargin(margin);
    }

    public void setColorSet(ColorSet colorSet) {
        if (currentArticle() != null) currentArticle().setColorSet(colorSet);
    }

    public void setFontName(int fontName) {
        if (currentArticle() != null) currentArticle().setFontFamily(fontName);
    }

    public void scrollArticle(float percent) {
        if (currentArticle() != null) currentArticle().setScrollPercent(percent);
    }

    @Override
    protected void onVolumeUp() {
        // Volume up scrolls one page back (-1) and volume down one page on (1), only while a story
        // exists.
        if (currentArticle() != null) currentArticle().scrollPage(-1);
    }

    @Override
    protected void onVolumeDown() {
        if (currentArticle() != null) currentArticle().scrollPage(1);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment overlay = fm.findFragmentById(R.id.overlay);
        // An open panel closes first, then a story or screen on the back stack, then the previous
        // list from history; only when all three are empty does exit ask for confirmation.
        if (overlay instanceof BaseFragment) {
            ((BaseFragment) overlay).closeFragment();
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
            // After the pop, a pending list reload runs and the app bar opens again, since the
            // screen now shown may have been left with it collapsed.
            onOverlayDismissed();
            refreshToolbar();
        } else if (history.size() > 0) {
            // showIndex does not push, so history shrinks by one on each back step.
            Base base = history.peekLast();
            history.removeLast();
            showIndex(base);
        } else {
            confirmExit();
        }
    }

    @Override
    protected void onExit() {
        // History rows expire by one days setting (default 30) and cache files by another (default
        // 7).
        DatabaseHelper.getInstance(this).deleteExpired(config.getIntFromString(UserConfigParam.SP_DELETE_HISTORY, 30));
        new Cache(this, "").deleteOlderThan(config.getIntFromString(UserConfigParam.SP_DELETE_CACHE, 7));
    }
}
