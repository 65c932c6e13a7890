/*
 * Checks three pieces the index lists depend on: AppIndexConverter turning site links into list
 * types and requests, History's back stack, and ToolbarSpinner's fixed and extra tabs. All tests
 * run under Robolectric with the application context. Each one builds its inputs directly and
 * checks the results by value.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.content.Context;
import android.widget.FrameLayout;

import net.r401.ss2ch.viewer.adapter.ToolbarSpinner;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ListType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * AppIndexConverter, History and ToolbarSpinner, the rules lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void siteLinksMapToListTypes() {
        // The type is taken from the path; a query string, as in tags?s=x, does not change it.
        assertEquals(ListType.ARCHIVES, AppIndexConverter.parseListType("https://archive.example/?page=2"));
        assertEquals(ListType.C_TOP, AppIndexConverter.parseListType("http://archive.example/c_top"));
        assertEquals(ListType.TAGS, AppIndexConverter.parseListType("https://archive.example/tags?s=x"));
        assertEquals(ListType.TAG_ARCHIVES, AppIndexConverter.parseListType("https://archive.example/tags/5"));
        assertEquals(ListType.SITE_ARCHIVES, AppIndexConverter.parseListType("http://archive.example/sites/3"));
        assertEquals(ListType.AUTHOR_ARCHIVES, AppIndexConverter.parseListType("http://archive.example/authors/3"));
        assertEquals(ListType.ARCHIVE, AppIndexConverter.parseListType("http://archive.example/archives/12"));
        // A link on any other host falls back to ARCHIVES, and so does null.
        assertEquals(ListType.ARCHIVES, AppIndexConverter.parseListType("http://other.example/tags/5"));
        assertEquals(ListType.ARCHIVES, AppIndexConverter.parseListType(null));

        // The path id, the page number and the decoded s parameter fill the request.
        Base base = AppIndexConverter.toBase("https://archive.example/sites/8?s=%E7%8C%AB&page=3");
        assertEquals(List.of(8, 3, "猫", ListType.SITE_ARCHIVES), List.of(base.listId, base.page, base.filter, base.type));
        Base plain = AppIndexConverter.toBase("https://archive.example/");
        // A bare link gives id 0, page 1 and an empty filter.
        assertEquals(List.of(0, 1, ""), List.of(plain.listId, plain.page, plain.filter));
    }

    private static Base list(ListType type, int page) {
        Base base = new Base(type);
        base.page = page;
        return base;
    }

    @Test
    public void historySkipsRepeatsKeepsTwentyAndStoresTheRow() {
        History history = new History();
        // removeLast on an empty history does nothing rather than throwing.
        history.removeLast();
        history.push(list(ListType.TAGS, 1), 4);
        // A push equal to the top entry is skipped, so the first row value, 4, is kept and not
        // replaced by 9.
        history.push(list(ListType.TAGS, 1), 9);
        assertEquals(1, history.size());
        assertEquals(4, (int) history.peekLast().limit);
        for (int i = 1; i <= 25; i++) history.push(list(ListType.ARCHIVES, i), i);
        // After 26 pushes, only the newest 20 remain, so the oldest entries, the TAGS one first,
        // are dropped.
        assertEquals(20, history.size());
        assertEquals(25, (int) history.peekLast().page);
        history.removeLast();
        // Removing page 25 leaves page 24 on top.
        assertEquals(24, (int) history.peekLast().page);
        Base pushed = list(ListType.SITES, 1);
        history.push(pushed, 0);
        // push stores a copy, so later changes to the caller's Base do not reach the history.
        assertNotSame(pushed, history.peekLast());
    }

    @Test
    public void toolbarHoldsSevenTabsAndOneExtra() {
        ToolbarSpinner tabs = new ToolbarSpinner(context, false);
        tabs.createAdapter(context);
        assertEquals(7, tabs.getCount());
        // MARK sits at index 5, and a type with no tab, such as TAG, gives 0.
        assertEquals(5, tabs.indexOfType(ListType.MARK));
        assertEquals(0, tabs.indexOfType(ListType.TAG));
        assertEquals("a", tabs.getBase(5).viewMode);
        tabs.getBase(0).page = 9;
        // getBase hands out a copy, so changing its page leaves the tab at page 1. An index past
        // the end gives an ARCHIVES base.
        assertEquals(1, (int) tabs.getBase(0).page);
        assertEquals(ListType.ARCHIVES, tabs.getBase(20).type);

        // For SITES, which already has a tab, addBase returns 0, while each extra type returns 8.
        assertEquals(0, tabs.addBase(new Base(ListType.SITES), context));
        assertEquals(8, tabs.addBase(new Base(ListType.TAG, "x"), context));
        assertEquals(8, tabs.addBase(new Base(ListType.AUTHOR, "y"), context));
        // The later AUTHOR extra is the one found at index 7, the first index past the seven
        // defaults.
        assertEquals(ListType.AUTHOR, tabs.getListType(7));
        assertFalse(tabs.isBeyondDefault(6));
        assertTrue(tabs.isBeyondDefault(7));
        tabs.removeExtraItems();
        // removeExtraItems drops the extra tab and brings the count back to seven.
        assertEquals(7, tabs.getCount());
    }

    @Test
    public void darkTabsUseTheDarkIcons() {
        ToolbarSpinner tabs = new ToolbarSpinner(context, true);
        // With the dark flag set, the icon in row 5 is compared against a fixed drawable resource
        // id.
        android.view.View row = tabs.createAdapter(context).getView(5, null, new FrameLayout(context));
        android.widget.ImageView icon = row.findViewById(net.r401.ss2ch.viewer.R.id.imageViewSpinner);
        assertEquals(0x7f080090, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
