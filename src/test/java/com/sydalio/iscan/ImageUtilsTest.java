/*
 * Checks ImageUtils.autoProcessBitmap on a synthetic scan: a light grey sheet on a dark
 * background, with black bars standing for text lines in its upper half. The auto-process mode is
 * set through GlobalSettings before the call. The output must keep the input size, turn blank
 * paper near white and keep the text dark. The OpenCV loader defined here is also used by the
 * other test classes.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @BeforeClass
    public static void loadOpenCv() {
        try {
            // The system library path is tried first. If no such library is found there, the
            // OpenCV build bundled through JavaCPP is loaded instead.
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
        // Bars are 14 px tall, one every 40 px from y 120 to 480. So y 127 falls inside the first
        // bar, and y 640 is blank paper below the last one.
        for (int y = 120; y < 500; y += 40) {
            canvas.drawRect(100, y, 500, y + 14, paint);
        }
        return bmp;
    }

    /**
     * Plain mean of the three channels, in the range 0..255.
     */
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
}
