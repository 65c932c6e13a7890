/*
 * Decorator variant whose decorate returns the fragment unchanged, ignoring every setting.
 */
package net.r401.android.UserAgent.worker;

/**
 * 整形なし
 */
public class NoDecorator extends Decorator {
    @Override
    public String decorate(String html) {
        return html;
    }
}
