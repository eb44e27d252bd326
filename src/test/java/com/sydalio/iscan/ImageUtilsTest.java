package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageUtilsTest.ShadowOpenCvUtils.class)
public class ImageUtilsTest {

    /**
     * Test-side stand-in for the Bitmap/Mat bridge of org.opencv.android.Utils, whose JNI half
     * exists only in the Android build of OpenCV: copies pixels through getPixels/setPixels.
     */
    @Implements(Utils.class)
    public static class ShadowOpenCvUtils {
        @Implementation
        protected static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            byte[] data = new byte[w * h * 4];
            for (int i = 0; i < px.length; i++) {
                data[i * 4] = (byte) (px[i] >> 16);
                data[i * 4 + 1] = (byte) (px[i] >> 8);
                data[i * 4 + 2] = (byte) px[i];
                data[i * 4 + 3] = (byte) (px[i] >>> 24);
            }
            mat.create(h, w, CvType.CV_8UC4);
            mat.put(0, 0, data);
        }

        @Implementation
        protected static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
            Mat rgba = new Mat();
            if (mat.channels() == 1) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
            else if (mat.channels() == 3) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
            else mat.copyTo(rgba);
            int w = rgba.cols(), h = rgba.rows();
            byte[] data = new byte[w * h * 4];
            rgba.get(0, 0, data);
            rgba.release();
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                px[i] = ((data[i * 4 + 3] & 0xFF) << 24) | ((data[i * 4] & 0xFF) << 16)
                        | ((data[i * 4 + 1] & 0xFF) << 8) | (data[i * 4 + 2] & 0xFF);
            }
            bmp.setPixels(px, 0, w, 0, 0, w, h);
        }
    }

    @BeforeClass
    public static void loadOpenCv() {
        try {
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
        }
    }

    /** A light grey page on a dark desk, with black text lines in its upper part. */
    private static Bitmap drawPage() {
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(90, 90, 90));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(215, 215, 210));
        canvas.drawRect(40, 40, 560, 760, paint);
        paint.setColor(Color.BLACK);
        for (int y = 120; y < 500; y += 40) {
            canvas.drawRect(100, y, 500, y + 14, paint);
        }
        return bmp;
    }

    private static int luminance(int c) {
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    @Test
    public void autoProcessBitmapWhitensPageAndKeepsText() {
        Context context = RuntimeEnvironment.getApplication();
        new GlobalSettings(context).setAutoProcessMode("文本方式");
        Bitmap page = drawPage();

        Bitmap out = ImageUtils.autoProcessBitmap(context, page);

        assertNotNull(out);
        assertEquals(page.getWidth(), out.getWidth());
        assertEquals(page.getHeight(), out.getHeight());
        // blank paper below the text turns white, the text stays dark
        assertTrue(luminance(out.getPixel(300, 640)) >= 245);
        assertTrue(luminance(out.getPixel(300, 127)) < 128);
    }

    @Test
    public void iscanAutoExifMarkerRoundTripsOnJpeg() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "page.jpg");
        try (FileOutputStream os = new FileOutputStream(file)) {
            assertTrue(drawPage().compress(Bitmap.CompressFormat.JPEG, 90, os));
        }
        Uri uri = Uri.fromFile(file);

        assertFalse(ImageUtils.hasIscanAutoExif(context, uri));
        ImageUtils.writeIscanAutoExif(context, uri);
        assertTrue(ImageUtils.hasIscanAutoExif(context, uri));
    }
}
