/*
 * Turns fetched article HTML into a trimmed fragment for display. parseHtml picks out the elements
 * matched by the inherited selector, removeUnwantedElements deletes scripts, forms, ads and other
 * noise from them, and stripMarkup removes inline formatting with regular expressions. The extra
 * patterns that stripMarkup applies depend on the inherited limit value, and several of its cases
 * rewrite site-specific markers into t_h divs that the stylesheet colors. Progress goes out
 * through broadcast: status 105 once selection is done, and 101 after each removal or pattern
 * pass.
 */
package net.r401.ss2ch.viewer.article.UserAgent.worker;

import android.content.Context;

import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Arrays;

import net.r401.android.UserAgent.worker.Parser;
import net.r401.android.common.Logger;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DenbunParser extends Parser {

    private static final String TAG = DenbunParser.class.getSimpleName();

    public DenbunParser(Context context) {
        super(context);
    }

    private String removeUnwantedElements(Elements es) {
        String[] parser_part_list;

        parser_part_list = new String[]{"script", "noscript", "style", "iframe", "form", "input",
                "textarea", "header", "div.AdContainer", ".fc2_text_ad", "#fc2_text_ad", ".fc2_footer", ".relate_dl", ".relate_dd",
                ".recommended-articles", "aside", "h1", "h2", "img", "a"};

        ArrayList<String> remove_tags = new ArrayList<>(Arrays.asList(parser_part_list));

        // Images and links are kept only when their URL matches an FC2 or livedoor image host, or
        // the inherited host when it is not empty; it is added unescaped as an extra regex
        // alternative. A src on livedoor.blogimg.jp survives, while one on an unrelated domain is
        // removed.
        Pattern p = Pattern.compile("(blog-imgs[^/]*?fc2.com|livedoor\\.blogimg\\.jp)" + (!host.isEmpty() ? "|" + host : ""));

        for (String s : remove_tags) {
            Logger.info(TAG, "PARSER remove tags: " + s);
            // Matching links keep their content but lose their href; every other anchor is removed
            // along with its content.
            if (s.equals("a")) {
                for (Element e : es.select(s)) {
                    if (e.attr("href") == null || !p.matcher(e.attr("href")).find()) {
                        e.remove();
                    } else {
                        e.removeAttr("href");
                    }
                }
            } else if (s.equals("img")) {
                // Images whose src matches p stay with the src intact; the rest are removed.
                for (Element e : es.select(s)) {
                    if (e.attr("src") == null || !p.matcher(e.attr("src")).find()) {
                        e.remove();
                    }
                }
            } else {
                es.select(s).remove();
            }

            // Sent once per selector in the list, which makes twenty times per call.
            broadcast.sendStatus(101);
        }
        // Gives the combined inner HTML of the selected elements after these in-place removals, as
        // a string for the regex pass.
        return es.html();
    }

    private String stripMarkup(String text) {
        String temp = text;

        String[] markup_part_list;

        String remove_divs = "";
        // limit chooses the site-specific cleanup: some cases add patterns to delete later, some
        // set an opening tag to rewrite, and unlisted values add nothing beyond the general list.
        switch (limit) {
            case 3:
                markup_part_list = new String[]{"<ul class=\"info clearfix\".*?</ul>", "<div align=\"right\".*$", "<br /><br /><br /><br />"};
                break;
            case 4:
                markup_part_list = new String[]{"<div class=\"horazon.*$"};
                break;
            case 8:
                markup_part_list = new String[]{"<div class=\"title_table\">.*?</div>"};
                break;
            case 29:
                markup_part_list = new String[]{"<div id=\"entry-title\">.*?</div>"};
                break;
            case 72:
                markup_part_list = new String[]{"<hr class=\"ently_hr_style.*$"};
                break;
            case 88:
                markup_part_list = new String[]{};
                remove_divs = "<div id=.*? style=\"font-size:smaller\">";
                break;
            case 22:
            case 100:
                markup_part_list = new String[]{};
                remove_divs = "<div style=\"font-size:smaller\">";
                break;
            case 30:
                markup_part_list = new String[]{};
                remove_divs = "<p class=\"dt\">(.*)</p>";
                // Cases 30 and 31 rewrite their marker right away and keep the captured inner
                // text, so <p class="dt">X</p> becomes <div class="t_h">X</div>. remove_divs is
                // then cleared so the shared rewrite below is skipped.
                temp = Pattern.compile(remove_divs).matcher(temp).replaceAll("<div class=\"t_h\">$1</div>");
                remove_divs = "";
                break;
            case 101:
                markup_part_list = new String[]{};
                remove_divs = "<div class=\"bar\">";
                break;
            case 31:
                markup_part_list = new String[]{};
                remove_divs = "<font size=\"2\">(.*)</font>";
                temp = Pattern.compile(remove_divs).matcher(temp).replaceAll("<div class=\"t_h\">$1</div>");
                remove_divs = "";
                break;
            default:
                markup_part_list = new String[]{};
                break;
        }

        // This runs only for cases 88, 22, 100 and 101. The matched opening tag is replaced
        // with a t_h div.
        if (!remove_divs.isEmpty()) {
            temp = Pattern.compile(remove_divs).matcher(temp).replaceAll("<div class=\"t_h\">");
        }

        // Newlines go first, so every later pattern, including the case-specific ones appended
        // after these, sees the fragment as one line, and a trailing .*$ removes everything to the
        // end of the fragment.
        String[] general_parts = {"\n|\r", "<b>", "<b .*?>", "</b>", "<strong.*?>", "</strong>", "<label.*?>", "</label>", "<ins .*?</ins>",
                "<em.*?>", "</em>", "<i>", "<i .*?>", "</i>", "<font .*?>", "</font>", "<span .*?>", "</span>",
                "style=\".*?\"", "<br /> ・"};

        ArrayList<String> under_parts = new ArrayList<>(Arrays.asList(general_parts));
        for (String s : markup_part_list) {
            under_parts.add(s);
        }

        // Each pattern is deleted everywhere in turn, in list order, with a 101 status sent after
        // each pass.
        for (String s : under_parts) {
            temp = Pattern.compile(s).matcher(temp).replaceAll("");
            broadcast.sendStatus(101);
        }
        return temp;
    }

    @Override
    public String parseHtml(String text) {
        // The matched elements are edited in place by removeUnwantedElements before they are
        // serialized.
        Elements es = selectElements(text).select(selector);

        broadcast.sendStatus(105);

        String content = removeUnwantedElements(es);

        // Strip misc. markups
        content = stripMarkup(content);
        return content;
    }
}
