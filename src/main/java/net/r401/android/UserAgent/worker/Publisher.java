/*
 * Fills one Article, created with the publisher and exposed through a public field, by way of
 * fluent setters for content and status code.
 */
package net.r401.android.UserAgent.worker;

import net.r401.android.UserAgent.model.Article;

/**
 * 加工後の文章を発行する
 */
public class Publisher {
    public Article article = new Article();

    public Publisher setContent(String content) {
        this.article.content = content;
        return this;
    }

    public Publisher setStatusCode(int statusCode) {
        this.article.statusCode = statusCode;
        return this;
    }
}
