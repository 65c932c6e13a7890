/*
 * Holds one old-format row in plain public fields with no defaults or logic, filled field by field
 * by its reader.
 */
package net.r401.ss2ch.viewer.updater;

/**
 * A row of the v1 urlcache table, as DatabaseHelperV1 reads it.
 */
public class ItemV1 {
    public int action;
    public int id;
    public int siteId;
    public int tagId;
    public String title;
    public String siteName;
    public String tagName;
    public String url;
    public long timestamp;
    public int mark;
    public int history;
    public int saveLine;
    public String lastUrl;
}
