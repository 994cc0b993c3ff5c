/*
 * Bitmap helpers for the image editor: sizing a decode, turning a decoded bitmap upright, and
 * cutting out the crop square. getCroppedImage reads the preview's matrix and scale, and leaves
 * its result in the shared static field instead of returning it. A caller must therefore read
 * croppedBitmap straight after the call, before another crop replaces it.
 */
package com.solberix.tracker.social.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.IOException;

public class UtilitiesHelper
{
	// The last crop, null when there was none; the image editor's caller reads it
	public static Bitmap croppedBitmap;

	// The largest power of two that leaves both sides at least the requested size
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int halfWidth = options.outWidth / 2;
		final int halfHeight = options.outHeight / 2;
		int inSampleSize = 1;

		// Example: 1920x1280 against 960x640 gives halves of 960x640, so the loop doubles once to
		// 2; then 480 falls short of 960, and 2 is returned.
		while( halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight )
		{
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	// Turns the bitmap upright by the file's EXIF orientation
	public static Bitmap rotateBitmapWithPath(Bitmap bitmap, String path)
	{
		if( bitmap == null )
			return null;

		final int orientation;
		try
		{
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e)
		{
			return bitmap;
		}
		final Matrix matrix = new Matrix();
		matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
		// Normal, flipped and unknown orientations leave the rotation at zero, so the same bitmap
		// object comes back.
		if( matrix.isIdentity() )
			return bitmap;
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// The part of the bitmap under the crop square (as wide as the view, centred on its height)
	public static void getCroppedImage(Bitmap bitmap, Matrix imageMatrix, int viewWidth, int viewHeight, float scale)
	{
		croppedBitmap = null;
		if( bitmap == null )
			return;

		final float[] values = new float[9];
		imageMatrix.getValues(values);
		// Top of the square in view pixels; a 10x20 view puts it at row 5.
		final int squareTop = (viewHeight - viewWidth)/2;
		// Subtracting the matrix translation and dividing by the scale maps the square's view
		// corners to bitmap pixels.
		final Rect part = new Rect(Math.round(-values[Matrix.MTRANS_X] / scale),
				Math.round((squareTop - values[Matrix.MTRANS_Y]) / scale),
				Math.round((viewWidth - values[Matrix.MTRANS_X]) / scale),
				Math.round((squareTop + viewWidth - values[Matrix.MTRANS_Y]) / scale));
		// intersect clips the rectangle to the bitmap; with no overlap it returns false and
		// croppedBitmap stays null.
		if( part.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) )
		{
			croppedBitmap = Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
		}
	}
}
