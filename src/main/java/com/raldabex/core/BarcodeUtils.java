/*
 * Checks that an image file path is non-empty or a bitmap is non-null, then hands it to a native
 * library loaded when the class initialises. The native code reports barcodes as BarcodeResult
 * objects, each a type and a data string. A null array from native code comes back as an empty
 * array, so decode never returns null.
 */
package com.raldabex.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class BarcodeUtils {
    public static class BarcodeResult {
        public BarcodeResult(String type, String data) {
            this.type = type;
            this.data = data;
        }

        public String type;
        public String data;
    }

    static {
        // Loading here, in the static initialiser, binds both native methods before either decode
        // overload can run.
        System.loadLibrary("raldabex");
    }

    private static final String K_EMPTY_STR = "";

    private BarcodeUtils() {
    }

    static BarcodeResult[] decode(String imageFileName) throws Exception {
        if (TextUtils.isEmpty(imageFileName))
            throw new IllegalArgumentException("Image file path must be valid");

        return resultReturn(nativeDecode(imageFileName));
    }

    static BarcodeResult[] decode(Bitmap image) throws Exception {
        if (image == null)
            throw new IllegalArgumentException("Bitmap reference cannot be null");

        return resultReturn(nativeDecode(image));
    }

    private static BarcodeResult[] resultReturn(BarcodeResult[] array) {
        if (array == null)
            return new BarcodeResult[0];
        else
            return array;
    }

    private native static BarcodeResult[] nativeDecode(String imageFileName);

    private native static BarcodeResult[] nativeDecode(Bitmap image);
}
