/*
 * Enumerates eight color themes, each packing text, sub and background hex colors into one spec
 * string of the form color_T_1_S_2_B, which the getters take apart with regex replacements. The
 * spec is also the resource key for the display name, and fromSpec maps a stored spec back to its
 * constant, falling back to WHITE for unknown or null input.
 */
package net.r401.ss2ch.viewer.article.UserAgent.model;

import android.content.Context;

import net.r401.android.common.Util;

public enum ColorSet {
    WHITE("color_333333_1_999999_2_fefefe"),
    WHITE2("color_333333_1_333333_2_fefefe"),
    GRAY1("color_303030_1_999999_2_f3f3f3"),
    GRAY2("color_303030_1_303030_2_f3f3f3"),
    SEPIA1("color_333333_1_999999_2_fbf0d9"),
    SEPIA2("color_333333_1_333333_2_fbf0d9"),
    BLACK1("color_efefef_1_afafaf_2_232323"),
    BLACK2("color_efefef_1_efefef_2_232323");

    private final String spec;

    ColorSet(String spec) {
        this.spec = spec;
    }

    public String getName(Context context) {
        return Util.getResourceString(spec, context);
    }

    public String getSpec() {
        return spec;
    }

    public String getColorCode() {
        return spec.replace("color_", "");
    }

    public String getTextColor() {
        return getColorCode().replaceAll("_1_.*","");
    }

    /**
     * Drops the _2_ tail, then everything up to _1_: for WHITE, 333333_1_999999_2_fefefe becomes
     * 333333_1_999999 and then 999999.
     */
    public String getSubColor() {
        return getColorCode().replaceAll("_2_.*","").replaceAll(".*_1_","");
    }

    public String getBackgroundColor() {
        return getColorCode().replaceAll(".*_2_","");
    }

    public static ColorSet fromSpec(String s) {
        for (ColorSet c : ColorSet.values()) {
            if (c.getSpec().equals(s)) {
                return c;
            }
        }
        return WHITE;
    }
}
