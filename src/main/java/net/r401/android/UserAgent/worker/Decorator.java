/*
 * Wraps an HTML fragment in a full page with a viewport meta tag, an inline stylesheet built from
 * the current settings, and a title header holding the title, author and date. The fluent setters
 * only store values, and nothing is rendered until decorate runs. decorate calls updateStyles
 * first because buildStyle reads the padding and margin strings that updateStyles derives from
 * margin, so a changed margin takes effect on the next decorate call.
 */
package net.r401.android.UserAgent.worker;

import android.annotation.SuppressLint;

import net.r401.android.UserAgent.model.ColorSet;

public class Decorator {
    /**
     * Set by updateStyles as fixed body padding, with a large bottom gap below the content.
     */
    protected String paddingStyle;
    protected String title;
    protected String author;
    protected String date;
    /**
     * Derived by updateStyles from margin and used as padding on the #aanovel container, not as a
     * CSS margin.
     */
    protected String marginStyle;
    protected Boolean selectDisabled = false;
    protected int fontSizePercent = 100;
    protected int margin = 20;
    protected int fontSize = 16;
    protected float lineHeight = 1.6f;
    protected String fontFamily  = "sans-serif";
    /**
     * Supplies the body background and text colours and the header border colour, so WHITE gives
     * background #fefefe and text #333333.
     */
    protected ColorSet colorSet = ColorSet.WHITE;

    /**
     * Inject the given HTML into a template
     * @param html build target html
     * @return decorated html for end-user
     */
    public String decorate(String html) {

        // Must come before buildStyle, which embeds paddingStyle and marginStyle; without it both
        // would be null on the first call.
        updateStyles();

        String deco  = "<html>" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                "<style type='text/css'><!--" +
                this.buildStyle() +
                "--></style>" +
                "</head>" +
                this.buildHeader() +
                "<div id=\"aanovel\">" +
                html +
                "</div>" +
                "</body>" +
                "</html>";

        return  deco;

    }

    public Decorator setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return  this;
    }

    /**
     * Used as the html font-size and -webkit-text-size-adjust percentages; 100 leaves text unscaled.
     */
    public Decorator setFontSizePercent(int fontSizePercent) {
        this.fontSizePercent = fontSizePercent;
        return this;
    }

    public Decorator setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    /**
     * Values are concatenated without escaping, so any markup in the title, author or date is
     * rendered as HTML.
     */
    protected String buildHeader() {
        return "<header id=\"title\">" +
                "<h1>" + this.title + "</h1>" +
                "<ul>" +
                "<li>" + this.author + "</li>" +
                "<li style=\"font-size:0.7em; padding-left: 0.3em;\">" + this.date + "</li>" +
                "</ul>" +
                "</header>";
    }

    public Decorator setDisableSelect(Boolean disableSelect) {
        this.selectDisabled = disableSelect;
        return this;
    }

    public Decorator setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        return this;
    }

    protected String buildStyle() {
        String gen = " html { font-size: " + this.fontSizePercent + "%;}" +
                "  " + "@font-face { font-family: AAfont; src:url(\"file:///android_asset/fonts/monapo.ttf\"); }" +
                "  " + "body { margin:0; " + this.paddingStyle + " font-family: " + this.fontFamily + ";  " +
                "background-color: #" + colorSet.getBackgroundColor() + "; " +
                "color: #" + colorSet.getTextColor() + "; " +
                " -webkit-text-size-adjust: " + this.fontSizePercent + "%; } ";

        // Header text is two pixels smaller than the body, so the default fontSize of 16 gives
        // 14px, while the h1 uses the full 16px.
        String header = " " + "header { border: solid 1px #" + colorSet.getTextColor() + "; margin: 0.5em; padding: 0.5em;  font-family:" + this.fontFamily + "; " +
                "line-height:" + this.lineHeight + "; " +
                "font-size:" + (this.fontSize -2) + "px; }" +
                "  " + "header>h1    { margin:0; font-size:" + fontSize + "px;}" +
                "  " + "header>ul    { margin:0; padding: 0;}" +
                "  " + "header>ul>li { list-style-type: none; word-wrap: break-word}";

        // Body text uses the same lineHeight and fontFamily as the header; images are capped at
        // the container width.
        String body = "  #aanovel { " + this.marginStyle +
                " line-height:" + this.lineHeight + "; font-family: " + this.fontFamily + ";  " +
                "  font-size:" + fontSize + "px; " +
                "word-wrap: break-word; " +
                " }" +
                " img {max-width:100%; height: auto;} " +
                " #aanovel h1, #aanovel h2, #aanovel h3 { font-size: 1.2em; }" +
                "  #aanovel dl, #aanovel dd { margin: 0; padding: 0; }" +
                "  #aanovel dt  { margin: 1em 0;  }" +
                "  #aanovel dd  { margin: 1em 0;  }" +
                "  #aanovel ul  { list-style-type: none;}" +
                "  #aanovel div { margin: 1em 0; padding: 0;  }" +
                "  #aanovel blockquote { margin: 1em; padding: 0em; } ";

        // The rule blocking text selection and the touch callout is appended only when
        // selectDisabled is true.
        String selection = (this.selectDisabled) ? "\n * { -webkit-user-select: none; -webkit-touch-callout: none; }" : "";

        return (gen + header + body + selection);
    }

    public Decorator setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    @SuppressLint("DefaultLocale")
    protected void updateStyles() {
        this.paddingStyle = " padding: 8px 0 150px 0em; ";
        // With the default margin of 20 this yields " padding: 20px 20px 20px 20px; ".
        this.marginStyle = String.format(" padding: %spx %spx %spx %spx; ", this.margin , this.margin, this.margin, this.margin);
    }

    public Decorator setAuthor(String author) {
        this.author = author;
        return this;
    }

    public Decorator setTitle(String title) {
        this.title = title;
        return this;
    }

    public Decorator setDate(String date) {
        this.date = date;
        return this;
    }
}
