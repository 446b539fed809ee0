/*
 * Shrinks an image file toward a maximum size, can crop it to a centered square, and saves it as
 * PNG or JPEG. processImage decodes with a power-of-two sample size found from the bounds alone,
 * then crops and writes. It returns the output name and final size, or null if decoding or saving
 * fails.
 */
package com.solnetix.builder.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solnetix.builder.common.FontDownloadInfo;

import java.io.File;
import java.io.FileOutputStream;

public class ImageResizer {
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int sample = 1;

		// Example: a 4000x3000 image with 1000x1000 requested has halves of 2000x1500. At sample
		// 1, 2000 > 1000, so the sample becomes 2. Then neither 1000 nor 750 exceeds the limit, so
		// 2 is returned and decoding yields about 2000x1500.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles the sample size while either half dimension still exceeds the requested size.
			while ((halfHeight / sample) > reqHeight
				|| (halfWidth / sample) > reqWidth) {
				sample *= 2;
			}
		}

		return sample;
	}

	private static Bitmap decodeSampled(File file, int reqW, int reqH) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, so the sample size is known before
		// any pixels load.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = calculateSampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static int proportionalHeight(int width, int maxWidth, int height, int fallbackHeight) {
		// Example: width 1200, maxWidth 600 and height 900 give 600 * 0.75 = 450. A width under
		// maxWidth returns fallbackHeight.
		return width >= maxWidth ?
			(int)(maxWidth * ((float) height / width)) :
			fallbackHeight;
	}

	public static int proportionalWidth(int width, int height, int maxWidth, int maxHeight) {
		// Example: width 300, height 600 and maxHeight 400 give 300 * 400 / 600 = 200. A width at
		// or above the height returns maxWidth.
		return width < height ?
			(int)(width * ((float) maxHeight / height)) :
			maxWidth;
	}

	public static FontDownloadInfo processImage(String inPath, String outPath, int maxWidth, int maxHeight, boolean isSquare) {
		File inputFile = new File(inPath);
		// With no outPath, the result overwrites the input file.
		File outputFile = (outPath != null) ? new File(outPath) : inputFile;
		Bitmap resized = decodeSampled(inputFile, maxWidth, maxHeight);

		if (resized == null)
			return null;

		if (isSquare) {
			if (resized.getWidth() >= resized.getHeight()) {
				// Crops the center: a 1600x900 bitmap starts at x = 800 - 450 = 350 and keeps
				// 900x900.
				resized = Bitmap.createBitmap(resized, resized.getWidth() / 2 - resized.getHeight() / 2, 0, resized.getHeight(), resized.getHeight());
			} else {
				resized = Bitmap.createBitmap(resized, 0, resized.getHeight() / 2 - resized.getWidth() / 2, resized.getWidth(), resized.getWidth());
			}
		}

		if (!saveBitmap(outputFile, resized))
			return null;


		return new FontDownloadInfo(
				null,
				outputFile.getName(),
				null,
				null,
				false,
				resized.getWidth(),
				resized.getHeight()
		);
	}

	private static boolean saveBitmap(File destination, Bitmap bmp) {
		try {
			// The format depends on the file name only: a name ending in "png" gets PNG, and any
			// other name gets JPEG at quality 90.
			Bitmap.CompressFormat type = destination.getName().endsWith("png") ?
				Bitmap.CompressFormat.PNG:
				Bitmap.CompressFormat.JPEG;

			FileOutputStream out = new FileOutputStream(destination);
			boolean written = bmp.compress(type, 90, out);

			out.flush();
			out.close();
			return written;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
