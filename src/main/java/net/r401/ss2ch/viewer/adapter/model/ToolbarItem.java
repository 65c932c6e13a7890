package net.r401.ss2ch.viewer.adapter.model;

import net.r401.ss2ch.viewer.data.model.Base;

/**
 * Plain mutable holder; the constructor stores icon, title and board unchecked.
 */
public class ToolbarItem {
    public int icon;
    public String title;
    public Base board;

    public ToolbarItem(int icon, String title, Base board) {
        this.icon = icon;
        this.title = title;
        this.board = board;
    }
}
