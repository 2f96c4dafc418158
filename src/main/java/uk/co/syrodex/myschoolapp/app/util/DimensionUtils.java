/*
 * Scales dp by screen density and rounds; for example, 10 dp at density 2.75 gives 28 px.
 */
package uk.co.syrodex.myschoolapp.app.util;

import android.content.Context;

public class DimensionUtils {

    public static int convertDpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
