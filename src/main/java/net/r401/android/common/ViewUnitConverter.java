/*
 * Converts dp to pixels by the display density and rounds, so 10dp at density 1.5 gives 15px.
 */
package net.r401.android.common;

import android.content.Context;

public final class ViewUnitConverter {
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
