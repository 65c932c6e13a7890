/*
 * Cuts a page down with Jsoup: the whole document is parsed, and the inner HTML of the elements
 * matching the configured CSS selector is returned. Building a parser sends local broadcast status
 * 101 and sets the white colour theme. setSelector must be called before parseHtml, while setHost
 * and setLimit only store values for use elsewhere.
 */
package net.r401.android.UserAgent.worker;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.UserAgent.model.ColorSet;
import net.r401.android.common.LocalBroadCast;
import net.r401.android.common.Logger;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class Parser {
    private static final String TAG = Parser.class.getSimpleName();

    protected int limit;

    protected String selector;
    protected String host;

    protected ColorSet colorSet;
    protected LocalBroadCast broadcast;

    public Parser(Context context) {
        broadcast = new LocalBroadCast(context);
        broadcast.sendStatus(101);

        colorSet = ColorSet.WHITE;
    }

    /**
     * 指定されたセレクタのルールで加工済みHTML断片
     *
     * @param original 加工対象となるHTML断片テキスト
     * @return 加工済みHTML断片テキスト
     */
    public String parseHtml(String original)
    {
        // Jsoup's Elements.html() joins the inner HTML of all matches with newlines, so the
        // matched elements' own tags are dropped; no match gives an empty string.
        return  selectElements(original).html();
    }

    /**
     * 要素を選択
     */
    protected Elements selectElements(String original) {
        return Jsoup.parse(original).select(this.selector);
    }

    /**
     * 目印となる要素を指定
     */
    public Parser setSelector(String selector) {
        this.selector = selector;
        return this;
    }

    /**
     * 取得対象を制限
     */
    public Parser setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public Parser setHost(String targetUrl) {
        // The host is the text between the scheme and the first slash, port included; when the URL
        // does not match, the previous host value is kept.
        Pattern pattern = Pattern.compile("https?://([^/]*)");
        Matcher matcher = pattern.matcher(targetUrl);
        if (matcher.find()) {
            this.host = matcher.group(1);
        }
        Logger.info(TAG, "QQ URL: " + this.host);

        return this;
    }
}
