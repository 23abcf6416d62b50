/*
 * Loads the native library "hairhelper" once, when the class is first initialized, and declares
 * two native entry points. PointSortStructure pairs a point index with a distance and sorts in
 * ascending order of that distance, so an array of them passed to generateDeform can be ordered
 * with the standard sort methods.
 */
package com.brisavel.studiopro.view.photobooth;

public class NativeGl {

    public static class PointSortStructure implements Comparable<PointSortStructure> {
        public int pointIndex;
        public double distance;

        @Override
        public int compareTo(PointSortStructure another) {
            // Same order as Double.compare: NaN sorts after every number and equals another NaN,
            // equal nonzero values tie, and two zeros fall through to the sign-bit check at the
            // end.
            double d1 = distance;
            double d2 = another.distance;

            int value;
            if (d1 > d2) {
                value = 1;
            } else if (d2 > d1) {
                value = -1;
            } else if (d1 == d2 && 0.0d != d1) {
                value = 0;
            } else if (Double.isNaN(d1)) {
                value = Double.isNaN(d2) ? 0 : 1;
            } else if (Double.isNaN(d2)) {
                value = -1;
            } else {
                // both are zero: order -0.0 before +0.0 by their sign bits
                long thisBits = Double.doubleToRawLongBits(d1);
                long anotherBits = Double.doubleToRawLongBits(d2);
                value = (int) ((thisBits >> 63) - (anotherBits >> 63));
            }
            return value;
        }
    }

    public native String stringFromJni();

    public native void generateDeform(float[] deformArray, int numPoints, float forceX, float forceY, PointSortStructure[] pointSortStructures);

    static {
        System.loadLibrary("hairhelper");
    }
}
