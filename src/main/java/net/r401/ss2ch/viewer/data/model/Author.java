/*
 * Carries one author-table row in public fields, defaulting to zero and empty strings.
 */
package net.r401.ss2ch.viewer.data.model;

/**
 * A row of the author table: type 0 blocks by author id and name (the trip), type 1 by uid.
 */
public class Author {
    public int jid = 0;
    public int id = 0;
    public String name = "";
    public String uid = "";
    public int type = 0;
}
