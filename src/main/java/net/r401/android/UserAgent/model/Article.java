/*
 * Holds one fetched page; content is empty and status is 0 until set.
 */
package net.r401.android.UserAgent.model;

/**
 * A fetched page as Publisher hands it on: the processed HTML and the HTTP status code.
 */
public class Article {
    public String content = "";
    public int statusCode = 0;
}
