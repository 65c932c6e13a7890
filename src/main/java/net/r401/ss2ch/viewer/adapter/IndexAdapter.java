/*
 * Builds each row of the index list from an Item, choosing a layout by list type and by the row
 * height setting, then applying font size, button visibility, mark icon and read background.
 * Settings are read once in the constructor from UserConfig. For each row, getView asks
 * DatabaseHelper.loadItem for the stored mark and read state and copies the mark onto the list's
 * Item. Taps on the mark or more icon go to the fragment through ItemCallback, the mark tap after
 * flipping the Item's mark and icon.
 */
package net.r401.ss2ch.viewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.r401.android.common.Logger;
import net.r401.android.common.Util;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.fragment.index.IndexFragment;
import net.r401.ss2ch.viewer.fragment.index.ItemCallback;

public class IndexAdapter extends ArrayAdapter<Item> {

    private static final String LOG_TAG = IndexAdapter.class.getSimpleName();

    private final LayoutInflater inflater;
    private final DatabaseHelper dbHelper;
    private final ItemCallback callback;
    /**
     * Both are read once at construction, so a changed setting shows only in a newly made adapter.
     */
    private final int fontSize, itemHeight;
    private final int normalColor, markedColor;
    private final Boolean showTitleCheck;

    public IndexAdapter(IndexFragment f, List<Item> items) {
        super(f.requireActivity(), 0, items);
        Context context = getContext();
        callback = f;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UserConfig config = new UserConfig(context);

        // 文字サイズ
        int defaultFontSize = Util.isLargeScreen(context) ? 14 : 12;
        fontSize = config.getIntFromString(UserConfigParam.SP_INDEX_FONT_SIZE, defaultFontSize);

        // タイトルチェック
        showTitleCheck = (config.getIntFromString(UserConfigParam.SP_TITLE_CHECK, 1) == 1);

        // 行の高さ
        itemHeight = config.getIntFromString(UserConfigParam.SP_INDEX_ITEM_HEIGHT, 1);

        dbHelper = DatabaseHelper.getInstance(f.getContext());
        markedColor = ContextCompat.getColor(context, R.color.listColorReed);
        normalColor = ContextCompat.getColor(context, R.color.listColorNormal);
    }

    @Override
    @SuppressLint("InflateParams")
    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // データチェック
        Item item = getItem(position);
        if (item == null) return view;

        // レイアウト作成
        View inf;
        // Site and tag rows always use the sites layout, whatever the row height setting.
        if (item.type == ListType.SITE || item.type == ListType.TAG) {
            inf = inflater.inflate(R.layout.list_item_multi_sites, null);
        }
        else {
            if (itemHeight == 1) {
                inf = this.inflater.inflate(R.layout.list_item_multi, null);
            } else {
                inf = this.inflater.inflate(R.layout.list_item_multi_mini, null);
            }
        }

        // データをセット
        TextView itemTitle = inf.findViewById(R.id.item_title);
        TextView itemLine1 = inf.findViewById(R.id.item_line1);

        if (itemTitle != null) {
            itemTitle.setText(item.title);
            itemTitle.setTextSize(fontSize);
        }
        if (itemLine1 != null) {
            itemLine1.setText(item.style.info);
            // The second line is two units smaller than the title; with the default 12 it is 10.
            itemLine1.setTextSize(fontSize - 2);
        }

        // ボタン取得とリスナ登録
        ImageView markButton = inf.findViewById(R.id.item_mark);
        ImageView moreButton = inf.findViewById(R.id.item_more);
        ImageView nextButton = inf.findViewById(R.id.item_next);

        if (markButton != null) markButton.setOnClickListener(new OnMarkClickListener(item));
        if (moreButton != null) {
            moreButton.setOnClickListener(new OnMoreClickListener(item));
            // Read moreはアーカイブ以外で非表示
            if (item.type != ListType.ARCHIVE) moreButton.setVisibility(View.GONE);
        }
        if (nextButton != null) {
            // next ボタンはアーカイブのときは非表示に
            nextButton.setVisibility(item.type == ListType.ARCHIVE ? View.GONE : View.VISIBLE);
        }

        // データベースから追加情報を取得
        Item dbItem = dbHelper.loadItem(item, showTitleCheck);

        // The row's mark is the stored one, so a tap on the icon toggles what it shows.
        item.mark = dbItem.mark;
        if (markButton != null) {
            // Any mark above 0 shows as marked.
            markButton.setImageResource(dbItem.mark > 0 ? R.drawable.icon_mark_36dp : R.drawable.icon_rmark_36dp);
        }

        inf.setBackgroundColor(dbItem.read ? markedColor : normalColor);

        return inf;
    }

    // 項目、mark押した時の処理
    private class OnMarkClickListener implements View.OnClickListener {
        /**
         * The same Item object as in the list, so the mark set here stays on the list entry until
         * the next getView overwrites it from the database.
         */
        private final Item item;

        OnMarkClickListener(Item n){item = n;}

        @Override
        public void onClick(View view) {
            ImageView iv = (ImageView)view;

            // Only a mark of exactly 1 turns off; any other value becomes 1, so a stored 2, shown
            // as marked, stays marked after a tap.
            item.mark = (item.mark == 1) ? 0 : 1;
            iv.setImageResource(item.mark != 0 ? R.drawable.icon_mark_36dp : R.drawable.icon_rmark_36dp);

            // The new value is handed to the fragment; the adapter itself writes nothing to the
            // database.
            callback.onItemMark(item);
        }
    }

    // 項目、more押した時の処理
    private class OnMoreClickListener implements View.OnClickListener {
        private final Item item;

        OnMoreClickListener(Item n){item = n;}

        @Override
        public void onClick(View view) {
            Logger.info(LOG_TAG, "ITEM CLICK:" + item.title + item.type.getKey());
            callback.onItemMore(item);
        }
    }
}
