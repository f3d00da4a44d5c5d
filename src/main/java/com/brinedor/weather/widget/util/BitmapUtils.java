/*
 * Bitmap helpers: load a file, box-blur a bitmap into a new ARGB_8888 bitmap, and draw a string
 * into a bitmap just big enough for it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 图片处理: 读取, 模糊, 文字转图片
 */
public class BitmapUtils {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 均值模糊: 每个像素取其周围(2*radius+1)²范围内(边缘处裁剪)各通道(含alpha)的平均值
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A row-major copy indexed y*width+x; it is only read during the blur, so every average
        // uses original pixels.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                long a = 0, r = 0, g = 0, b = 0;
                int count = 0;
                // After clipping, count is the number of pixels actually summed; radius must be 0
                // or more, since a negative one leaves count at 0 and the division throws
                // ArithmeticException.
                for (int j = Math.max(0, y - radius); j <= Math.min(height - 1, y + radius); j++) {
                    for (int i = Math.max(0, x - radius); i <= Math.min(width - 1, x + radius); i++) {
                        int pixel = pixels[j * width + i];
                        // An unsigned shift, so an alpha of 0xFF adds 255, not -1.
                        a += pixel >>> 24;
                        r += (pixel >> 16) & 0xFF;
                        g += (pixel >> 8) & 0xFF;
                        b += pixel & 0xFF;
                        count++;
                    }
                }
                // Averages truncate: 8 opaque red and 4 opaque blue pixels give red 2040/12=170
                // and blue 1020/12=85, so 0xFFAA0055; no channel exceeds 255, so the shifted parts
                // never overlap.
                blurred[y * width + x] = (int) (a / count) << 24 | (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
            }
        }
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 把文字画进刚好容纳它的透明图片
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface,
                                          int textSizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text));
        // ascent is negative, so descent minus ascent is the full line height.
        int height = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // An empty string measures 0 wide and createBitmap throws on a zero dimension, hence at
        // least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
                Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the top of the tallest glyph on the bitmap's top edge.
        new Canvas(bitmap).drawText(text, 0, -fontMetrics.ascent, paint);
        return bitmap;
    }
}
