/*
 * Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK, which is not on this
 * build's classpath: initDebug loads the bundled opencv_java4 library and reports success.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
