/*
 * Two per-item events, more and mark, which IndexFragment handles by opening the context menu or
 * saving a mark.
 */
package net.r401.ss2ch.viewer.fragment.index;

import net.r401.ss2ch.viewer.data.model.Item;

/**
 * リスト項目からのイベント通知用
 */
public interface ItemCallback {
    void onItemMore(Item item);
    void onItemMark(Item item);
}
