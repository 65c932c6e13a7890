/*
 * Builds the CSS stylesheet for the article view by combining the font, spacing and selection
 * settings inherited from Decorator with the colors of the chosen ColorSet. setColorSet has to be
 * called before buildStyle, because buildStyle reads colorSet for the body colors, the header
 * border and the secondary text color, and the field starts out null. The result is a single
 * string: page and body rules, then header and #aanovel content rules, then an optional rule that
 * turns off text selection.
 */
package net.r401.ss2ch.viewer.article.UserAgent.worker;

import net.r401.android.UserAgent.worker.Decorator;
import net.r401.ss2ch.viewer.article.UserAgent.model.ColorSet;

public class DenbunDecorator extends Decorator {

    /**
     * Stays null until setColorSet runs, and buildStyle dereferences it without a check.
     */
    private ColorSet colorSet;

    @Override
    public String buildStyle() {
        // The root font-size percentage is also passed to -webkit-text-size-adjust, and the AA
        // font is loaded from the app's bundled assets through a file URL.
        String headStyle =
                " html { font-size: " +
                        fontSizePercent +
                        "%;}" +
                        // Embed AA font
                        "  @font-face { font-family: AAfont; src:url(\"file:///android_asset/fonts/monapo.ttf\"); }" +
                        // General settings
                        "  body { margin:0; " + paddingStyle +
                        " font-family: " + fontFamily + ";" +
                        "  background-color: #" + colorSet.getBackgroundColor() + "; color: #" + colorSet.getTextColor() + ";" +
                        "  -webkit-text-size-adjust: " + fontSizePercent + "%; } ";

        // Header text is two pixels smaller than fontSize and its h1 equals fontSize, so fontSize
        // 16 gives a 14px header with a 16px title. The dt terms and .t_h blocks take the sub
        // color, which styles the t_h divs that DenbunParser writes.
        String headerStyle =
                // Settings for the header
                " header { border: solid 1px #" + colorSet.getTextColor() + "; margin: 0.5em; padding: 0.5em; " +
                        " font-family:" + fontFamily + "; line-height:" + lineHeight + "; font-size:" + (fontSize - 2) + "px; }" +
                        "  header>h1    { margin:0; font-size:" + fontSize + "px;}" +
                        "  header>ul    { margin:0; padding: 0;}" +
                        "  header>ul>li { list-style-type: none; word-wrap: break-word}" +

                        // Override the default style
                        "  #aanovel { " + marginStyle +
                        " line-height:" + lineHeight + ";" +
                        " font-family: " + fontFamily + ";" +
                        "    font-size:" + fontSize + "px; word-wrap: break-word; " +
                        " } " +
                        "img {max-width:100%; height: auto;}" +
                        "  #aanovel h1, #aanovel h2, #aanovel h3 { font-size: 1.2em; }" +

                        // Reset default paddings/margins
                        "  #aanovel dl, #aanovel dd { margin: 0; padding: 0; }" +
                        "  #aanovel dt  { margin: 1em 0; color: #" + colorSet.getSubColor() + "; }" +
                        "  #aanovel dd  { margin: 1em 0;  }" +
                        "  #aanovel ul  { list-style-type: none;}" +
                        "  #aanovel div { margin: 1em 0; padding: 0;  }" +

                        "  #aanovel .t_h { color: #" + colorSet.getSubColor() + ";}" +
                        "  #aanovel blockquote { margin: 1em; padding: 0em; } ";

        // Starts empty, so when selection is allowed the stylesheet ends right after the content
        // rules.
        String suffix = "";
        // Prevent selection
        if (selectDisabled) {
            suffix += "\n" + " * { -webkit-user-select: none; -webkit-touch-callout: none; }";
        }

        return headStyle + headerStyle + suffix;
    }

    /**
     * Returns this so the call can be chained, but the declared type is Decorator, so only
     * base-class methods can follow it in a chain.
     */
    public Decorator setColorSet(ColorSet colorSet) {
        this.colorSet = colorSet;
        return this;
    }
}
