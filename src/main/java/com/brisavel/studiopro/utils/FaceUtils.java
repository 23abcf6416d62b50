/*
 * Detects faces in a bitmap with an OpenCV cascade classifier, then searches each face found for
 * eyes with a second cascade. Each cascade is read from app assets and written to the app's
 * external files directory, because the CascadeClassifier constructor loads from a file path. The
 * bitmap is converted once to a Mat, which both passes share. The face pass fills the faces array,
 * and each face region is then cut out as a submatrix for the eye pass.
 */
package com.brisavel.studiopro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

public class FaceUtils {
    static {
        if (!OpenCVLoader.initDebug()) {
            Log.e(FaceUtils.class.toString(), "OpenCV library not found.");
        }
    }

    /**
     * faces are in source-bitmap coordinates; eyes maps each face's index in faces to eye
     * rectangles relative to that face's top-left corner, since they are found in a submatrix.
     */
    public static class FaceAndEyeRects {
        public Rect[] faces;
        public Map<Integer, Rect[]> eyes = new HashMap<>();
    }

    public static FaceAndEyeRects getFaceRectsFor(Context context, String faceRawFilename, String eyesRawFilename, Bitmap source, float maxFaceWidth, float maxFaceHeight) {
        FaceAndEyeRects rects = new FaceAndEyeRects();

        // Copy the face cascade from assets to a file so the classifier can load it
        CascadeClassifier faceDetector;
        // Written to the app-specific external directory under the asset's name, overwriting any
        // earlier copy.
        File faceCascadeFile = new File(context.getExternalFilesDir(""), faceRawFilename);
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getAssets().open(faceRawFilename);
            fileOutputStream = new FileOutputStream(faceCascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A failed copy is only printed, so the classifier may load a missing or partial file and
        // report empty().
        faceDetector = new CascadeClassifier(faceCascadeFile.getAbsolutePath());
        if (faceDetector.empty()) {
            Log.w(FaceUtils.class.toString(), "Not loaded");
        }

        // Copy the eye cascade from assets to a file so the classifier can load it
        CascadeClassifier eyeDetector;
        File eyeCascadeFile = new File(context.getExternalFilesDir(""), eyesRawFilename);
        inputStream = null;
        fileOutputStream = null;
        try {
            inputStream = context.getAssets().open(eyesRawFilename);
            fileOutputStream = new FileOutputStream(eyeCascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        eyeDetector = new CascadeClassifier(eyeCascadeFile.getAbsolutePath());
        if (eyeDetector.empty()) {
            Log.w(FaceUtils.class.toString(), "Not loaded");
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);

        MatOfRect faceRects = new MatOfRect();
        // Scale step 1.1 enlarges the search window by 10% each pass, and 2 neighbours are
        // required; faces under 130x130 pixels or over maxFaceWidth by maxFaceHeight are skipped.
        faceDetector.detectMultiScale(mat, faceRects, 1.1, 2, Objdetect.CASCADE_FIND_BIGGEST_OBJECT | Objdetect.CASCADE_DO_ROUGH_SEARCH, new Size(130, 130), new Size(maxFaceWidth, maxFaceHeight));
        rects.faces = faceRects.toArray();

        MatOfRect eyes = new MatOfRect();
        int idx = 0;
        // A second toArray gives the same order as rects.faces, so the third face's eyes go under
        // key 2.
        for ( Rect face : faceRects.toArray() ) {
            Mat faceMat = mat.submat(face);
            // The eyes MatOfRect is reused, so it is copied out with toArray before the next face
            // overwrites it; eyes must be 30x30 to 170x170 pixels.
            eyeDetector.detectMultiScale(faceMat, eyes, 1.1, 2, 0, new Size(30, 30), new Size(170, 170));
            rects.eyes.put(idx++, eyes.toArray());
        }

        return rects;
    }
}
