/*
 * Stand-in for the image recogniser's matching engine (com.raldabex.core.MatchingUtils), a native
 * library that cannot be had here. It holds no reference images, as no sync ever brings any (the
 * licence server stand-in, Sync, always refuses), so no image ever matches.
 */
package com.raldabex.core;

import android.graphics.Bitmap;
import android.util.Log;

class MatchingUtils {

    private static final String TAG = "MatchingUtils";

    private MatchingUtils() {
    }

    /** There are no synced descriptors to load. */
    static void initialiseDescriptorCache(String dataPath, boolean reload) {
        Log.i(TAG, "No reference images in " + dataPath);
    }

    /** @return the id of the best matching reference image: none, so null */
    static String findBestMatch(Bitmap image) {
        return null;
    }

    static String findBestMatch(String imageFileName) {
        return null;
    }
}
