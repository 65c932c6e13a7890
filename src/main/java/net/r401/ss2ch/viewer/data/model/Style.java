/*
 * Display strings for one Item; BIConverter sets only title and info.
 */
package net.r401.ss2ch.viewer.data.model;

public class Style {
    public String title = "";
    public String info = "";
    public String subText = "";
    public String tertiaryText = "";
}
