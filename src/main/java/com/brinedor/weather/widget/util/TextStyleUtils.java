/*
 * Returns the light sans-serif family in normal style, looked up by name.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

/**
 * 温度文字的字体
 */
public class TextStyleUtils {

    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
