/*
 * Runs DenbunParser on small hand-made pages and the two decorators on fixed input under
 * Robolectric, then checks the HTML strings they return by substring. parse wraps a fragment in a
 * page where the story div is the only part the selector keeps, so anything outside it, such as
 * the trailing paragraph, must vanish. The decorator tests look for exact CSS and header snippets,
 * so a change in the spacing of the emitted style text breaks them.
 */
package net.r401.ss2ch.viewer.article;

import android.content.Context;

import net.r401.android.UserAgent.worker.Decorator;
import net.r401.ss2ch.viewer.article.UserAgent.model.ColorSet;
import net.r401.ss2ch.viewer.article.UserAgent.worker.DenbunDecorator;
import net.r401.ss2ch.viewer.article.UserAgent.worker.DenbunParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DenbunParser's cutting and the decorators' page styles.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleRenderingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The site number goes in through setLimit and picks which per-site cutting rules apply; 0 is
     * used where only the common stripping is wanted. The host passed to setHost decides which
     * links and images count as the page's own.
     */
    private String parse(int site, String body) {
        String page = "<html><body><div class=\"story\">" + body + "</div><p>outside</p></body></html>";
        return new DenbunParser(context).setSelector("div.story").setLimit(site).setHost("http://own.example/a/1.html")
                .parseHtml(page);
    }

    @Test
    public void parserStripsChromeAndForeignLinksButKeepsOwnHostAndImageHosts() {
        String html = parse(0, "<script>x()</script><style>p{}</style><h2>title</h2><aside>more</aside>"
                + "<div class=\"AdContainer\">ad</div><p style=\"color:red\"><b>本文</b><span class=\"s\">です</span></p>"
                + "<a href=\"http://ads.example/x\">foreign</a><a href=\"http://own.example/top\">own</a>"
                + "<img src=\"http://ads.example/i.png\"><img src=\"http://own.example/i.png\">"
                + "<img src=\"http://livedoor.blogimg.jp/x/y.jpg\">");
        assertFalse(html.contains("x()") || html.contains("p{}") || html.contains("title") || html.contains("more")
                || html.contains(">ad<") || html.contains("foreign") || html.contains("ads.example") || html.contains("outside"));
        // The inline style is dropped but its leading space stays, giving "<p >", and the b and
        // span tags are unwrapped while their text is kept.
        assertTrue(html.contains("<p >本文です</p>"));
        // A link to the page's own host survives, but without its href.
        assertTrue(html.contains("<a>own</a>"));
        assertTrue(html.contains("http://own.example/i.png"));
        // This foreign image host is kept while the other foreign image is removed, so kept image
        // hosts are matched by host and not only by being the page's own.
        assertTrue(html.contains("livedoor.blogimg.jp"));
    }

    @Test
    public void perSitePatternsCutTheirOwnParts() {
        // Site 3 removes a right-aligned div, while the last assert shows site 0 keeping the same
        // div, so that cut belongs to site 3's rules only.
        assertEquals("<p>a</p>", parse(3, "<p>a</p>\n<div align=\"right\">footer</div>").trim());
        // Sites 30 and 22 rewrite their own heading markup, a p with class dt or a smaller-font
        // div, into a div with class t_h.
        assertTrue(parse(30, "<p class=\"dt\">head</p>").contains("<div class=\"t_h\">head</div>"));
        assertTrue(parse(22, "<div style=\"font-size:smaller\">x</div>").contains("<div class=\"t_h\">"));
        assertTrue(parse(0, "<div align=\"right\">footer</div>").contains("footer"));
    }

    @Test
    public void decoratorWrapsTheStoryWithHeaderAndStyles() {
        Decorator decorator = new Decorator().setTitle("題").setAuthor("作者").setDate("日付").setMargin(12).setFontSize(20);
        String page = decorator.decorate("<p>本文</p>");
        assertTrue(page.contains("<h1>題</h1><ul><li>作者</li>"));
        assertTrue(page.contains("<div id=\"aanovel\"><p>本文</p></div>"));
        // setMargin(12) becomes the same 12px padding on all four sides of the aanovel block.
        assertTrue(page.contains("#aanovel {  padding: 12px 12px 12px 12px;"));
        assertTrue(page.contains("font-size:18px;"));
        assertFalse(page.contains("-webkit-user-select: none"));
        // setDisableSelect returns the decorator, so the instance configured above is reused to
        // render an empty body with selection turned off.
        assertTrue(decorator.setDisableSelect(true).decorate("").contains("-webkit-user-select: none"));
    }

    @Test
    public void denbunDecoratorColoursByTheColorSet() {
        DenbunDecorator decorator = new DenbunDecorator();
        decorator.setColorSet(ColorSet.BLACK1);
        String page = decorator.decorate("");
        assertTrue(page.contains("background-color: #232323; color: #efefef;"));
        assertTrue(page.contains("#aanovel dt  { margin: 1em 0; color: #afafaf; }"));
        // A spec that names no known set falls back to WHITE.
        assertEquals(ColorSet.WHITE, ColorSet.fromSpec("unknown"));
        assertEquals("黒", ColorSet.BLACK1.getName(context));
    }
}
