// Stand-in for the chart library's ColorTemplate: two colour palettes for pie slices.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(63, 111, 216), Color.rgb(46, 157, 79), Color.rgb(237, 137, 54), Color.rgb(217, 59, 59)
    };
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(128, 90, 213), Color.rgb(49, 151, 149), Color.rgb(214, 158, 46),
            Color.rgb(229, 62, 62), Color.rgb(66, 153, 225)
    };
}
