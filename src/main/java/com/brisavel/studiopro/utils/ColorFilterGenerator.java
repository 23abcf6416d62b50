package com.brisavel.studiopro.utils;

import android.graphics.ColorMatrix;

/**
 * Adds brightness and contrast changes to a ColorMatrix, for a ColorMatrixColorFilter.
 */
public class ColorFilterGenerator {

    /**
     * value from -100 (black) to 100 (white), 0 leaves the colours as they are: each colour
     * channel is moved by value percent of its full range.
     */
    public static void adjustBrightness(ColorMatrix cm, int value) {
        float offset = clamp(value, -100, 100) * 255f / 100f;
        cm.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0 }));
    }

    /**
     * value from -100 (flat grey) to 100 (double contrast), 0 leaves the colours as they are: the
     * channels are stretched away from (or pulled towards) mid-grey 128.
     */
    public static void adjustContrast(ColorMatrix cm, int value) {
        float scale = 1f + clamp(value, -100, 100) / 100f;
        float translate = (1f - scale) * 128f;
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 }));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
