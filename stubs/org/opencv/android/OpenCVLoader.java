// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which the served Java
// package org.openpnp:opencv does not carry: it loads that package's own native library instead.
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Loads the OpenCV native library shipped in the served jar; false when it cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
