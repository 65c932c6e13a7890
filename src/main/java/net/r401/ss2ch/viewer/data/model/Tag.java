package net.r401.ss2ch.viewer.data.model;

/**
 * A row of the tag table: its jid, the tag id and the label.
 */
public class Tag {
    public int jid = 0;
    public int id = 0;
    public String label = "";
}
