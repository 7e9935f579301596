// Stand-in for the chart library (not served here): colour palettes for data sets.
package com.github.mikephil.charting.utils;

/**
 * Fixed colour palettes as ARGB int arrays, plus one constant holo blue colour that getHoloBlue
 * returns.
 */
public class ColorTemplate {

    public static final int[] VORDIPLOM_COLORS = {
            0xFFA5D6A7, 0xFFFFE082, 0xFFFFAB91, 0xFF90CAF9, 0xFFCE93D8
    };
    public static final int[] JOYFUL_COLORS = {
            0xFFFF8A65, 0xFFFFD54F, 0xFF81C784, 0xFF4FC3F7, 0xFFF06292
    };
    public static final int[] COLORFUL_COLORS = {
            0xFFE57373, 0xFF64B5F6, 0xFFFFB74D, 0xFFB39DDB, 0xFF4DB6AC
    };
    public static final int[] LIBERTY_COLORS = {
            0xFFB0BEC5, 0xFFBCAAA4, 0xFFDCE775, 0xFF80DEEA, 0xFFF48FB1
    };
    public static final int[] PASTEL_COLORS = {
            0xFFFFCCBC, 0xFFD1C4E9, 0xFFC8E6C9, 0xFFFFF9C4, 0xFFB3E5FC
    };
    public static final int[] MATERIAL_COLORS = {
            0xFF4DD0E1, 0xFFFFCA28, 0xFFAED581, 0xFFFF8A80
    };

    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
