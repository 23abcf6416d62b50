/*
 * Serializable per-photo edit state for a face image and an overlaid wig. The face transform is
 * kept as nine raw matrix values. The wig transform is kept as a scale delta plus a translation
 * expressed as fractions of wig size, both relative to a base matrix. setWigMatrix records that
 * delta and getWigMatrix replays it onto another matrix; hasWigMatrix reports whether a delta was
 * recorded.
 */
package com.brisavel.studiopro.model;

import android.graphics.Matrix;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoBoothImageObject implements Serializable
{

	private boolean hasMatrix = false;
	public final float[] wigOffset = new float[2];
	public final float[] faceOffset = new float[2];
	public float wigMatrixScale;
	private float wigTranX;
	private float wigTranY;
	public float wigTranXRatio;
	public float wigTranYRatio;
	private float[] faceMatrixValues = null;
	public float wigSaveScale = 1;
	public float faceSaveScale = 1;
	public int[] brightnessContrastFace =
	{ 50, 0 };
	public int[] brightnessContrastWig =
	{ 50, 0 };
	public float[] bitmapFitToScreenDim = new float[2];
	public float[] cachedWigDimenions;
	private File cachedBmpFile;
	public int[] originalBitmapDim = new int[2];
	private boolean hasWig = true;
	public List<HaircutControlPointObject.HaircutControlPoint> haircutControlPoints = new ArrayList<HaircutControlPointObject.HaircutControlPoint>();

	public void setHasWig(boolean hasWig) {
		this.hasWig = hasWig;
	}

	public boolean hasWig() {
		return hasWig;
	}

	/**
	 * Builds a fresh Matrix from the stored values on each call, or returns null if setFaceMatrix
	 * was never called.
	 */
	public Matrix getFaceMatrix()
	{
		Matrix result = null;

		if (faceMatrixValues != null)
		{
			result = new Matrix();
			result.setValues(faceMatrixValues);
		}

		return result;
	}

	public void setFaceMatrix(Matrix faceMatrix)
	{
		faceMatrixValues = new float[9];
		faceMatrix.getValues(faceMatrixValues);
	}

	public boolean hasWigMatrix()
	{
		return hasMatrix;
	}

	/**
	 * Alters and returns the passed matrix itself. With wigMatrixScale 0.2, wigTranXRatio 0.1 and
	 * wigWidth 600, a scale of 1 becomes 1.2 and an X translation of 40 becomes 100.
	 */
	public Matrix getWigMatrix(float wigWidth, float wigHeight, Matrix currentWigMatrix)
	{
		float[] matrixValues = new float[9];
		currentWigMatrix.getValues(matrixValues);

		// Adds the stored delta to the X and Y scale, and below to the X and Y translation.
		matrixValues[Matrix.MSCALE_X] += wigMatrixScale;
		matrixValues[Matrix.MSCALE_Y] += wigMatrixScale;

		float deltaX = wigTranXRatio * wigWidth;
		float deltaY = wigTranYRatio * wigHeight;

		matrixValues[Matrix.MTRANS_X] += deltaX;

		matrixValues[Matrix.MTRANS_Y] += deltaY;

		matrixValues[Matrix.MPERSP_2] = 1;
		currentWigMatrix.setValues(matrixValues);

		return currentWigMatrix;
	}

	public void setWigMatrix(Matrix wigMatrix, float wigWidth, float wigHeight, float[] originalMatrixValues)
	{
		float[] matrixValues = new float[9];
		wigMatrix.getValues(matrixValues);

		// Only the X scale delta is kept; getWigMatrix adds it to both axes.
		wigMatrixScale = matrixValues[Matrix.MSCALE_X] - originalMatrixValues[Matrix.MSCALE_X];
		wigTranX = matrixValues[Matrix.MTRANS_X] - originalMatrixValues[Matrix.MTRANS_X];
		wigTranY = matrixValues[Matrix.MTRANS_Y] - originalMatrixValues[Matrix.MTRANS_Y];

		// A 30 pixel shift on a 300 wide wig is stored as 0.1; a zero width or height gives
		// infinity or NaN.
		wigTranXRatio = (wigTranX / wigWidth);
		wigTranYRatio = (wigTranY / wigHeight);

		hasMatrix = true;
	}

	public void setCachedBmpFile(File cachedBmpFile, float[] cachedWigDimensions)
	{
		this.cachedWigDimenions = cachedWigDimensions;
		this.cachedBmpFile = cachedBmpFile;
	}

	public File getCachedBmpFile()
	{
		return cachedBmpFile;
	}

}
