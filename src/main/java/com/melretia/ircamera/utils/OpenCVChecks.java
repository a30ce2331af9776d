package com.melretia.ircamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

import static com.melretia.ircamera.utils.Config.LOG_TAG;
import static com.melretia.ircamera.utils.Config.VARIANCE_THRESHOLD;

/**
 * Blur detection: a higher variance of the Laplacian means more edge detail, which means a sharper
 * image.
 */
public class OpenCVChecks {
    /**
     * Checks the image quality by calculating the variance of the decoded bitmap.
     *
     * @param file for which the quality check has to be done
     * @return the variance of the image, or 0 if the file could not be decoded
     */
    public double checkImageQuality(File file) {
        // The timestamps serve only the start and end log lines, to time the check.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());
        Log.d(LOG_TAG, "Quality check processing Started: " + format.format(new Date()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode at full size, with no downsampling.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file that cannot be decoded returns 0, which isImageBlurred treats as blurred.
        if (bitmap != null) {
            double variance = calculateVariance(bitmap);
            Log.d(LOG_TAG, "Quality check processing Ended: " + format.format(new Date()));
            Log.d(LOG_TAG, "Variance of the image: " + Double.toString(variance));
            return variance;
        } else {
            return 0;
        }
    }

    /**
     * Calculate the variance of the Laplacian of the given Bitmap
     * Using openCv
     *
     * @param src The bitmap to be calculated
     * @return The variance of the given Bitmap, or -1 on error
     */
    private double calculateVariance(final Bitmap src) {
        try {
            // bitmapToMat fills this Mat with 4-channel RGBA data at the bitmap's size.
            final Mat matSrc = new Mat(src.getWidth(), src.getHeight(), CvType.CV_8UC1);
            Utils.bitmapToMat(src, matSrc);
            final Mat matDst = new Mat();
            Mat gray = new Mat();
            // The Laplacian runs on a single grey channel.
            Imgproc.cvtColor(matSrc, gray, Imgproc.COLOR_RGBA2GRAY);
            // CV_64F keeps the negative and large second-derivative values that 8-bit output would
            // clip.
            Imgproc.Laplacian(gray, matDst, CvType.CV_64F);

            // Get mean and stddev
            final MatOfDouble median = new MatOfDouble();
            final MatOfDouble std = new MatOfDouble();

            // Only the standard deviation is used. The first output holds the mean.
            Core.meanStdDev(matDst, median, std);
            // Variance is the standard deviation squared, e.g. std 8.0 gives 64.0, which is above
            // the threshold of 50.
            final double variance = Math.pow(std.get(0, 0)[0], 2);
            // The native matrices are freed now, not left to finalization.
            matSrc.release();
            gray.release();
            matDst.release();
            median.release();
            std.release();
            return variance;
        } catch (Exception e) {
            // Any OpenCV failure falls through to -1, which isImageBlurred treats as blurred.
            Log.e(LOG_TAG, e.getMessage());
        }
        return -1;
    }


    /**
     * The filter for the blur detection,
     * based on the variance value is greater than or less than  [VARIANCE_THRESHOLD]
     *
     * @param variance The variance of the bitmap
     * @return True if the bitmap is blurred, false if the bitmap is not blurred
     */
    public boolean isImageBlurred(final double variance) {
        // The comparison is strict: exactly 50 counts as blurred, 50.01 does not. Zero and -1
        // always count as blurred.
        return (variance > VARIANCE_THRESHOLD) ? false : true;
    }
}
