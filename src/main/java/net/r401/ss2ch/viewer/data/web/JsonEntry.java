/*
 * Gson data classes for the viewer API's JSON replies. Each reply holds one header object under
 * the key "base", read into Stem, and a list of items read into Leaf. The list's key differs by
 * endpoint: selector, tags, sites, authors or archives. JsonQuery picks the class that matches the
 * endpoint it calls and passes the parsed object on for conversion.
 */
package net.r401.ss2ch.viewer.data.web;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JsonEntry {

    /**
     * Reply of the selector endpoint; unlike the four classes below, it does not extend Entry.
     */
    public static class Selector {
        @SerializedName("base")
        public Stem stem;

        @SerializedName("selector")
        public ArrayList<Leaf> leaves;

        public Selector(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }
    /**
     * The fields declared here hide Entry's protected fields of the same name, so the constructor
     * fills only these, and reading stem or leaves through an Entry reference gives Entry's own
     * fields instead; Sites, Authors and Archives work the same way.
     */
    public static class Tags extends Entry {
        @SerializedName("base")
        public Stem stem;

        @SerializedName("tags")
        public ArrayList<Leaf> leaves;

        public Tags(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }
    public static class Sites extends Entry {
        @SerializedName("base")
        public Stem stem;

        @SerializedName("sites")
        public ArrayList<Leaf> leaves;

        public Sites(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }
    public static class Authors extends Entry {
        @SerializedName("base")
        public Stem stem;

        @SerializedName("authors")
        public ArrayList<Leaf> leaves;

        public Authors(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }
    public static class Archives extends Entry {
        @SerializedName("base")
        public Stem stem;

        @SerializedName("archives")
        public ArrayList<Leaf> leaves;

        public Archives(Stem stem, ArrayList<Leaf> leaves) {
            this.stem = stem;
            this.leaves = leaves;
        }
    }
    /**
     * Common supertype of the four list replies, each of which declares its own stem and leaves
     * fields with JSON keys.
     */
    public static class Entry {
        protected Stem stem;
        protected ArrayList<Leaf> leaves;
    }
    /**
     * Header object read from the JSON key "base"; page and pages are boxed Integers, so a key
     * missing from the reply leaves null rather than zero.
     */
    public static class Stem {
        public Integer id;
        public String name;
        public String date;
        public String type;
        public Integer page;
        public Integer pages;

        Stem(Integer id, String name, String date, String type, Integer page, Integer pages) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.type = type;
            this.page = page;
            this.pages = pages;
        }
    }
    /**
     * One list item. A single flat shape serves every endpoint, and the site, tag and author
     * fields are named to match snake_case JSON keys directly, so any field a given reply does not
     * send stays null.
     */
    public static class Leaf {
        public Integer id;
        public String name;
        public String date;
        public String type;
        public Integer site_id;
        public String site_name;
        public Integer tag_id;
        public String tag_name;
        public String hash;
        public Integer author_id;
        public String author_name;
        public String uid;
        public String css;
        public String url;

        public Leaf(Integer id, String name, String date, String type, Integer site_id, String site_name, Integer tag_id, String tag_name, String hash, Integer author_id, String author_name, String uid, String css, String url) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.type = type;
            this.site_id = site_id;
            this.site_name = site_name;
            this.tag_id = tag_id;
            this.tag_name = tag_name;
            this.hash = hash;
            this.author_id = author_id;
            this.author_name = author_name;
            this.uid = uid;
            this.css = css;
            this.url = url;
        }
    }
}
