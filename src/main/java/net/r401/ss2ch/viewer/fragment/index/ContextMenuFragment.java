/*
 * A popup menu for an archive item. It can open the item's author, site or tag listing, copy or
 * share the title and URL, or open the block menu. The views are wired in onCreateView and filled
 * from the "item" argument in onActivityCreated, which relies on lifecycle order. The search
 * actions build a new Item of type AUTHOR, SITE or TAG, carrying the source's id and name, and
 * hand it to activity.openItem with the matching ActionID.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.ActionID;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

public class ContextMenuFragment extends BaseFragment {

    public final static String TAG = ContextMenuFragment.class.getSimpleName();

    private TextView titleView;
    private TextView authorText;
    private TextView siteText;
    private TextView tagText;
    private LinearLayout authorLayout;
    private LinearLayout siteLayout;
    private LinearLayout tagLayout;

    /**
     * Read from arguments in onActivityCreated; every click handler dereferences it.
     */
    private Item item;

    public static ContextMenuFragment newInstance(Item item) {
        ContextMenuFragment fragment = new ContextMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.info(TAG, "onActivityCreated");


        Bundle args = getArguments();
        if( args != null ) {
            item = args.getParcelable("item");
        }

        // Null or non-ARCHIVE items leave the rows as inflated.
        if( item == null ) return;

        if( item.type != ListType.ARCHIVE ) {
            return;
        }

        if (titleView != null) titleView.setText(item.title);
        // The author row appears only for authorId above 1, so ids 0 and 1 are never offered for
        // search. The site and tag rows need a non-zero id.
        if ((null != this.authorLayout) && ((item.authorId > 1))) this.authorLayout.setVisibility(View.VISIBLE);
        if ((null != this.authorText) && ((!item.authorName.isEmpty()))) this.authorText.setText(String.format("%s : %s", context.getString(R.string.context_menu_search_by_author), item.authorName));
        if ((null != this.siteLayout) && ((item.siteId != 0))) this.siteLayout.setVisibility(View.VISIBLE);
        if ((null != this.siteText) && ((!item.siteName.isEmpty()))) this.siteText.setText(String.format("%s : %s", context.getString(R.string.context_menu_search_by_site), item.siteName));
        if ((null != this.tagLayout) && ((item.tagId !=0))) this.tagLayout.setVisibility(View.VISIBLE);
        // The tag row shows the bare tag name, while the other rows add a prefixed label.
        if ((null != this.tagText) && ((!item.tagName.isEmpty()))) this.tagText.setText(item.tagName);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_context_menu,
                container, false);

        titleView = v.findViewById(R.id.context_menu_title);

        RelativeLayout outer = v.findViewById(R.id.design_outer);
        outer.setOnClickListener(this::onCloseClick);

        authorText = v.findViewById(R.id.context_menu_search_by_author_text);
        authorLayout = v.findViewById(R.id.context_menu_search_by_author);
        authorLayout.setOnClickListener(this::onSearchAuthorClick);

        siteText = v.findViewById(R.id.context_menu_search_by_site_text);
        siteLayout = v.findViewById(R.id.context_menu_search_by_site);
        siteLayout.setOnClickListener(this::onSearchSiteClick);

        tagText = v.findViewById(R.id.context_menu_search_by_tag_text);
        tagLayout = v.findViewById(R.id.context_menu_search_by_tag);
        tagLayout.setOnClickListener(this::onSearchTagClick);

        LinearLayout copyTitle = v.findViewById(R.id.context_menu_copy_title);
        copyTitle.setOnClickListener(this::onCopyTitleClick);

        LinearLayout copyUrl = v.findViewById(R.id.context_menu_copy_url);
        copyUrl.setOnClickListener(this::onCopyUrlClick);

        LinearLayout shareUrl = v.findViewById(R.id.context_menu_share_url);
        shareUrl.setOnClickListener(this::onShareUrlClick);

        LinearLayout shareTitleUrl = v.findViewById(R.id.context_menu_share_title_url);
        shareTitleUrl.setOnClickListener(this::onShareTitleUrlClick);

        LinearLayout block = v.findViewById(R.id.context_menu_block);
        block.setOnClickListener(this::onBlockClick);

        //内側をタップしても閉じずに何もしない
        LinearLayout inner = v.findViewById(R.id.design_inner);
        // Consumes taps inside the panel so only taps outside reach onCloseClick.
        inner.setOnClickListener(view -> {
        });

        return v;
    }

    /**
     * Opens the block menu but does not call closeFragment, so this menu stays open underneath.
     */
    private void onBlockClick(View view) {
        Logger.info(TAG, "context menu block:" + item.title);

        activity.showBlockMenu(item);
    }

    private void onShareUrlClick(View view) {
        activity.shareText("text/plain", item.url);
        closeFragment();
    }

    private void onShareTitleUrlClick(View view) {
        activity.shareText("text/plain", String.format("%s | %s", item.title, item.url));
        closeFragment();
    }

    private void onCopyUrlClick(View view) {
        activity.copyToClipboard(item.url);

        closeFragment();
    }

    private void onCopyTitleClick(View view) {
        activity.copyToClipboard(item.title);

        closeFragment();
    }

    private void onSearchSiteClick(View view) {
        // The site listing is identified by itemId, with the site name used as its title.
        Item siteItem = new Item(ListType.SITE);
        siteItem.itemId = item.siteId;
        siteItem.title = item.siteName;
        activity.openItem(ActionID.INDEX_SITE, siteItem);

        Logger.info(TAG, "context menu site:");
        closeFragment();
    }

    private void onSearchTagClick(View view) {
        Item tag = new Item(ListType.TAG);
        tag.itemId = item.tagId;
        tag.title = item.tagName;
        activity.openItem(ActionID.INDEX_TAG, tag);

        Logger.info(TAG, "context menu tag:");
        closeFragment();
    }

    private void onCloseClick(View view) {
        Logger.info(TAG, "close : outer fragment");

        closeFragment();
    }

    private void onSearchAuthorClick(View view) {
        Item authorItem = new Item(ListType.AUTHOR);
        authorItem.itemId = item.authorId;
        authorItem.title = item.authorName;
        activity.openItem(ActionID.INDEX_AUTHOR, authorItem);

        Logger.info(TAG, "context menu author:");
        closeFragment();
    }
}
