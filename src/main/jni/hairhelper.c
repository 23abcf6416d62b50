/*
 * hairhelper: native side of com.brisavel.studiopro.view.photobooth.NativeGl.
 * generateDeform bends the wig mesh: every listed mesh point is moved by the drag force, the
 * nearest ones by all of it and the farther ones by less, down to nothing at the farthest.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_brisavel_studiopro_view_photobooth_NativeGl_stringFromJni(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "hairhelper");
}

/*
 * deformArray holds numPoints mesh points as x, y pairs. pointSortStructures lists the points
 * to move, nearest first (NativeGl.PointSortStructure: pointIndex, distance), so the last one
 * gives the reach of the bend. A point at distance d moves by force * (1 - (d/reach)^2)^2.
 */
JNIEXPORT void JNICALL
Java_com_brisavel_studiopro_view_photobooth_NativeGl_generateDeform(JNIEnv *env, jobject thiz,
        jfloatArray deformArray, jint numPoints, jfloat forceX, jfloat forceY,
        jobjectArray pointSortStructures)
{
    jsize count, i;
    jclass cls;
    jfieldID indexField, distanceField;
    jfloat *points;
    jdouble reach;
    jobject last;

    if (deformArray == NULL || pointSortStructures == NULL) {
        return;
    }
    count = (*env)->GetArrayLength(env, pointSortStructures);
    if (count == 0) {
        return;
    }
    if (numPoints > (*env)->GetArrayLength(env, deformArray) / 2) {
        numPoints = (*env)->GetArrayLength(env, deformArray) / 2;
    }
    cls = (*env)->FindClass(env, "com/brisavel/studiopro/view/photobooth/NativeGl$PointSortStructure");
    if (cls == NULL) {
        return;
    }
    indexField = (*env)->GetFieldID(env, cls, "pointIndex", "I");
    distanceField = (*env)->GetFieldID(env, cls, "distance", "D");
    if (indexField == NULL || distanceField == NULL) {
        return;
    }

    last = (*env)->GetObjectArrayElement(env, pointSortStructures, count - 1);
    reach = last == NULL ? 0 : (*env)->GetDoubleField(env, last, distanceField);

    points = (*env)->GetFloatArrayElements(env, deformArray, NULL);
    if (points == NULL) {
        return;
    }
    for (i = 0; i < count; i++) {
        jobject s = (*env)->GetObjectArrayElement(env, pointSortStructures, i);
        jint index;
        jdouble distance, t, weight;
        if (s == NULL) {
            continue;
        }
        index = (*env)->GetIntField(env, s, indexField);
        distance = (*env)->GetDoubleField(env, s, distanceField);
        (*env)->DeleteLocalRef(env, s);
        if (index < 0 || index >= numPoints) {
            continue;
        }
        t = reach > 0 ? distance / reach : 0;
        if (t < 0) {
            t = 0;
        }
        if (t > 1) {
            t = 1;
        }
        weight = (1 - t * t) * (1 - t * t);
        points[2 * index] += (jfloat) (forceX * weight);
        points[2 * index + 1] += (jfloat) (forceY * weight);
    }
    (*env)->ReleaseFloatArrayElements(env, deformArray, points, 0);
}
