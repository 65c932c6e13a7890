/*
 * A popup for an archive item that offers to block its author ID, author trip, site or tag.
 * onCreateView inflates the layout, keeps the option rows and wires their clicks.
 * onActivityCreated then reads the Item and fills only the rows whose data is present. It relies
 * on the fragment lifecycle running onCreateView first. Each block click stores a filter, sets the
 * activity's pendingIndexReload flag, shows a message and closes the popup.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.adapter.SiteFilterHash;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.data.model.Tag;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

public class ContextBlockMenuFragment extends BaseFragment {

    public final static String TAG = ContextBlockMenuFragment.class.getSimpleName();

    private TextView titleView;
    private TextView authorIdText;
    private TextView authorTripText;
    private TextView siteText;
    private TextView tagText;
    private LinearLayout authorIdLayout;
    private LinearLayout authorTripLayout;
    private LinearLayout siteLayout;
    private LinearLayout tagLayout;

    private DatabaseHelper databaseHelper;
    /**
     * Set only in onActivityCreated from the "item" argument; every block handler reads it.
     */
    private Item item;

    /**
     * Stores the item under the "item" key, which is the same key onActivityCreated reads back.
     */
    public static ContextBlockMenuFragment newInstance(Item item) {
        ContextBlockMenuFragment fragment = new ContextBlockMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.info(TAG, "onActivityCreated");

        Context context = requireContext();

        databaseHelper = DatabaseHelper.getInstance(context);

        Bundle args = getArguments();
        if( args != null ) {
            item = args.getParcelable("item");
        }

        // A missing item or a non-ARCHIVE item leaves every row as it was inflated, with no text
        // or visibility changes.
        if( item == null ) return;

        if( item.type != ListType.ARCHIVE ) {
            return;
        }

        if (titleView != null) titleView.setText(item.title);
        // Each row is made visible only when its key value is present: a non-empty userId, a
        // non-empty authorName, a non-zero siteId or a non-zero tagId. The label next to it is
        // filled from the matching name, so a site row can show with siteId 5 but an empty
        // siteName and no label text.
        if ((null != this.authorIdLayout) && ((!item.userId.isEmpty()))) this.authorIdLayout.setVisibility(View.VISIBLE);
        if ((null != this.authorIdText) && ((!item.userId.isEmpty()))) this.authorIdText.setText(String.format("%s : %s", context.getString(R.string.context_menu_block_by_author_id), item.userId));
        if ((null != this.authorTripLayout) && ((!item.authorName.isEmpty()))) this.authorTripLayout.setVisibility(View.VISIBLE);
        if ((null != this.authorTripText) && ((!item.authorName.isEmpty()))) this.authorTripText.setText(String.format("%s : %s", context.getString(R.string.context_menu_block_by_author_trip), item.authorName));
        if ((null != this.siteLayout) && ((item.siteId != 0))) this.siteLayout.setVisibility(View.VISIBLE);
        if ((null != this.siteText) && ((!item.siteName.isEmpty()))) this.siteText.setText(String.format("%s : %s", context.getString(R.string.context_menu_block_by_site), item.siteName));
        if ((null != this.tagLayout) && ((item.tagId !=0))) this.tagLayout.setVisibility(View.VISIBLE);
        if ((null != this.tagText) && ((!item.tagName.isEmpty()))) this.tagText.setText(String.format("%s : %s", context.getString(R.string.context_menu_block_by_tag), item.tagName));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_context_block_menu,
                container, false);

        titleView = v.findViewById(R.id.context_menu_block);

        RelativeLayout outer = v.findViewById(R.id.design_outer);
        // Tapping the surrounding area closes the popup without blocking anything.
        outer.setOnClickListener(this::onCloseClick);

        authorIdText = v.findViewById(R.id.context_menu_block_by_author_id_text);
        authorIdLayout = v.findViewById(R.id.context_menu_block_by_author_id);
        authorIdLayout.setOnClickListener(this::onBlockAuthorIdClick);

        authorTripText = v.findViewById(R.id.context_menu_block_by_author_trip_text);
        authorTripLayout = v.findViewById(R.id.context_menu_block_by_author_trip);
        authorTripLayout.setOnClickListener(this::onBlockAuthorTripClick);

        siteText = v.findViewById(R.id.context_menu_block_by_site_text);
        siteLayout = v.findViewById(R.id.context_menu_block_by_site);
        siteLayout.setOnClickListener(this::onBlockSiteClick);

        tagText = v.findViewById(R.id.context_menu_block_by_tag_text);
        tagLayout = v.findViewById(R.id.context_menu_block_by_tag);
        tagLayout.setOnClickListener(this::onBlockTagClick);

        LinearLayout inner = v.findViewById(R.id.design_inner);
        // An empty listener on the inner panel consumes taps, so taps inside the panel do not
        // reach the outer close listener.
        inner.setOnClickListener(view -> {
        });

        return v;
    }

    /**
     * Site blocks are stored through SiteFilterHash rather than DatabaseHelper, keyed only by
     * siteId.
     */
    private void blockSite(int siteId) {
        SiteFilterHash siteFilterHash = new SiteFilterHash(getContext());
        siteFilterHash.setFiltered(siteId, true);

    }

    /**
     * Saves the item's tag id and name as a tag record through DatabaseHelper.
     */
    private void blockTag(Item item) {
        Tag tag = new Tag();
        tag.id = item.tagId;
        tag.label = item.tagName;

        databaseHelper.saveTag(tag);
    }

    /**
     * Type 0 records an author by authorId and authorName (the trip).
     */
    private void blockAuthorTrip(Item item) {
        Author author = new Author();
        author.id = item.authorId;
        author.name = item.authorName;
        author.type = 0;

        databaseHelper.saveAuthor(author);
    }

    /**
     * Type 1 records an author by uid alone, leaving id and name unset, which separates it from
     * the trip form.
     */
    private void blockAuthorId(Item item) {
        Author author = new Author();
        author.uid = item.userId;
        author.type = 1;

        databaseHelper.saveAuthor(author);

    }

    private void onBlockSiteClick(View view) {
        Logger.info(TAG, "context menu block site:");

        blockSite(item.siteId);
        // The flag is set before the popup closes, so the activity can refresh the index with the
        // new filter.
        activity.pendingIndexReload = true;
        activity.showMessage(getString(R.string.filterd));

        closeFragment();
    }

    private void onBlockTagClick(View view) {
        Logger.info(TAG, "context menu block tag:");

        blockTag(item);
        activity.pendingIndexReload = true;
        activity.showMessage(getString(R.string.filterd));
        closeFragment();
    }

    private void onCloseClick(View view) {
        Logger.info(TAG, "close : outer fragment");

        closeFragment();
    }

    private void onBlockAuthorIdClick(View view) {
        Logger.info(TAG, "context menu block author id:");

        blockAuthorId(item);
        activity.pendingIndexReload = true;
        activity.showMessage(getString(R.string.filterd));

        closeFragment();
    }

    private void onBlockAuthorTripClick(View view) {
        Logger.info(TAG, "context menu block author trip:");

        blockAuthorTrip(item);
        activity.pendingIndexReload = true;
        activity.showMessage(getString(R.string.filterd));

        closeFragment();
    }
}
