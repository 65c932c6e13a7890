package net.r401.ss2ch.viewer.data.model;

/**
 * Label with item and page totals, each zero until set.
 */
public class Tag {
    public int itemCount = 0;
    public int pageCount = 0;
    public String label = "";
}
