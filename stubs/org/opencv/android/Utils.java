/*
 * Stand-in for org.opencv.android.Utils of the OpenCV Android SDK, whose Bitmap/Mat bridge is JNI
 * code that exists only in the Android build of OpenCV: gives and takes RGBA Mats as the SDK does.
 * ARGB_8888 bitmaps have their RGBA bytes copied as they stand, as the SDK's bridge does; other
 * configs go through getPixels/setPixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] data = new byte[w * h * 4];
        if (bmp.getConfig() == Bitmap.Config.ARGB_8888) {
            bmp.copyPixelsToBuffer(ByteBuffer.wrap(data));
        } else {
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                data[i * 4] = (byte) (px[i] >> 16);
                data[i * 4 + 1] = (byte) (px[i] >> 8);
                data[i * 4 + 2] = (byte) px[i];
                data[i * 4 + 3] = (byte) (px[i] >>> 24);
            }
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        else mat.copyTo(rgba);
        int w = rgba.cols(), h = rgba.rows();
        byte[] data = new byte[w * h * 4];
        rgba.get(0, 0, data);
        rgba.release();
        if (bmp.getConfig() == Bitmap.Config.ARGB_8888) {
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        } else {
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                px[i] = ((data[i * 4 + 3] & 0xFF) << 24) | ((data[i * 4] & 0xFF) << 16)
                        | ((data[i * 4 + 1] & 0xFF) << 8) | (data[i * 4 + 2] & 0xFF);
            }
            bmp.setPixels(px, 0, w, 0, 0, w, h);
        }
    }
}
