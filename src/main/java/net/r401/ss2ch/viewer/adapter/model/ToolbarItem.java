package net.r401.ss2ch.viewer.adapter.model;

import net.r401.ss2ch.viewer.data.model.Base;

/**
 * Plain mutable holder; the constructor stores kind, title and board unchecked.
 */
public class ToolbarItem {
    public int kind;
    public String title;
    public Base board;

    public ToolbarItem(int kind, String title, Base board) {
        this.kind = kind;
        this.title = title;
        this.board = board;
    }
}
