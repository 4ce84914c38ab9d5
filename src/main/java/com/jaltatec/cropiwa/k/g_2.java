package com.jaltatec.cropiwa.k;

import android.content.Context;

public class g_2 {
    private Context a_4;

    public g_2(Context context) {
        this.a_4 = context;
    }

    public int a(int colorId) {
        return androidx.core.content.ContextCompat.getColor(a_4, colorId);
    }

    /**
     * Pixel size rounded to nearest, e.g. 12.5px gives 13.
     */
    public int b(int dimensionId) {
        return Math.round(a_4.getResources().getDimension(dimensionId));
    }

}
