/*
 * Turns a listing URL into a Base that records list id, page, search filter and list type. toBase
 * runs four independent regex or string scans over the same URL. Each scan falls back to a default
 * when its pattern is absent: id 0, page 1, filter "" and type ARCHIVES.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.net.Uri;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ListType;

@SuppressWarnings("ConstantConditions")
public class AppIndexConverter {


    public static int parseArchiveId(String url) {
        Pattern pattern = Pattern.compile("/(\\d+)");
        Matcher matcher = pattern.matcher(url);
        String itemId;
        if (matcher.find()) {
            itemId = matcher.group(1);
            Objects.requireNonNull(itemId);
            return Integer.parseInt(itemId);
        }
        return 0;
    }

    /**
     * Reads the first "page=" followed by digits anywhere in the URL, e.g. "?s=x&page=3" gives 3.
     * Without it the result is 1, so the first page is the default.
     */
    public static int parsePage(String url) {
        Pattern pattern = Pattern.compile("page=(\\d+)");
        Matcher matcher = pattern.matcher(url);
        String page;
        if (matcher.find()) {
            page = matcher.group(1);
            Objects.requireNonNull(page);
            return Integer.parseInt(page);
        }
        return 1;
    }

    public static String parseSearchWord(String url) {
        // The value after "?s=" or "&s=" up to the next "&", URL-decoded as a query value, e.g.
        // "?s=%E7%8C%AB&page=2" gives "猫". Absent means "".
        Pattern pattern = Pattern.compile("[\\?&]s=([^&]*+)");
        Matcher matcher = pattern.matcher(url);
        String searchWord;
        if (matcher.find()) {
            searchWord = matcher.group(1);
            // Uri.decode leaves '+' as it is, so pluses are turned into spaces first, as in
            // form-encoded queries.
            return Uri.decode(searchWord.replace('+', ' '));
        }
        return "";
    }

    /**
     * Classifies by path only. Exact paths are tested before prefix tests, so "/tags" gives TAGS
     * while "/tags/5" gives TAG_ARCHIVES. A trailing slash such as "/tags/" also falls into
     * TAG_ARCHIVES. Null input, or a URL that matches nothing, yields ARCHIVES.
     */
    public static ListType parseListType(String url) {
        if (url == null) return ListType.ARCHIVES;

        Pattern urlParamPattern = Pattern.compile("\\?.*+$");
        Matcher urlParamMatcher = urlParamPattern.matcher(url);
        String urlWithoutParams = urlParamMatcher.replaceAll("");

        Pattern httpsPattern = Pattern.compile("https://");
        Matcher httpsMatcher = httpsPattern.matcher(urlWithoutParams);
        // Rewrites https to http so that one set of http literals matches both schemes.
        url = httpsMatcher.replaceFirst("http://");


        ListType type = ListType.ARCHIVES;
        if( url.equals("http://archive.example/") ) type = ListType.ARCHIVES;
        else if( url.equals("http://archive.example/c_top") ) type = ListType.C_TOP;
        else if( url.equals("http://archive.example/c_100") ) type = ListType.C_100;
        else if( url.equals("http://archive.example/tags") ) type = ListType.TAGS;
        else if( url.equals("http://archive.example/sites") ) type = ListType.SITES;
        else if( url.equals("http://archive.example/authors") ) type = ListType.AUTHORS;
        else if( url.contains("http://archive.example/tags/") ) type = ListType.TAG_ARCHIVES;
        else if( url.contains("http://archive.example/sites/") ) type = ListType.SITE_ARCHIVES;
        else if( url.contains("http://archive.example/authors") ) type = ListType.AUTHOR_ARCHIVES;
        else if( url.contains("http://archive.example/archives/") ) type = ListType.ARCHIVE;
        else if( url.contains("http://archive.example/related/") ) type = ListType.ARCHIVES;


        return type;
    }

    public static Base toBase(String url){
        Base index = new Base();
        index.listId = parseArchiveId(url);
        index.page = parsePage(url);
        index.filter = parseSearchWord(url);

        //URLからlistTypeを判別する
        ListType type = parseListType(url);
        index.type = type;

        return index;
    }




}
