/*
 * Robolectric tests for CameraActivity that stand in for the camera hardware. start gives the
 * shadow camera service one back camera, grants every permission the screen asks for except
 * CAMERA, which the test chooses, and builds the activity through its full setup lifecycle. Since
 * nothing is bound to a real camera, capture skips ImageCapture: it writes a drawn page as a JPEG
 * and calls ImageSavedCallback.onImageSaved itself, then idles the main looper so the posted UI
 * work has run before any assertion. Frame conversion is reached through reflection on the private
 * imageProxyToBitmap, with YuvImage encoding supplied by a test shadow.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** HAL_PIXEL_FORMAT_BLOB: the internal format the framework reports as ImageFormat.JPEG. */
    private static final int JPEG_BLOB = 0x21;

    /** Gives the device a back camera with 12 MP and 1080p JPEG outputs, as a phone would have. */
    static void addBackCamera() {
        // The characteristics start empty; only the stream map and lens facing are filled in,
        // which is what this test setup relies on.
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Two JPEG output sizes of different shape let size selection choose between 4:3 and 16:9.
        shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(JPEG_BLOB, new Size(4000, 3000))
                        .addOutputSize(JPEG_BLOB, new Size(1920, 1080))
                        .build());
        // Marked as a back-facing lens so a lookup for the back camera finds it.
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registered under id "0" with the shadow CameraManager of the test application.
        shadowOf(cm).addCamera("0", ch);
    }

    /** Starts the screen the way HomeFragment's camera button does. */
    private static CameraActivity start(boolean camera) {
        addBackCamera();
        // Storage and microphone are granted in every test so that only the CAMERA grant differs
        // between cases.
        String[] rest = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest);
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        // setup() drives create, start, postCreate, resume and visible, so the screen is fully
        // laid out when returned.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /** A JPEG like the one ImageCapture writes: a light page quad on a dark desk. */
    private static File drawnPage(CameraActivity a) throws Exception {
        // The 800x600 size is the frame size that quadDetectionCropsCaptureToDetectedPage later
        // writes into the activity's recorded preview size.
        Bitmap bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Dark desk at 30 per channel against a page near 235, a contrast wide enough for both
        // edge finding and the corner brightness checks.
        c.drawColor(Color.rgb(30, 30, 30));
        Paint p = new Paint();
        p.setColor(Color.rgb(235, 235, 225));
        Path quad = new Path();
        // The four corners are uneven, so the page is a skewed quad rather than an axis-aligned
        // rectangle.
        quad.moveTo(150, 90);
        quad.lineTo(650, 110);
        quad.lineTo(690, 520);
        quad.lineTo(120, 500);
        quad.close();
        c.drawPath(quad, p);
        // A new temp file per call, so repeated captures never share a file.
        File f = File.createTempFile("img", ".jpg", a.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** What takePhoto's ImageCapture.takePicture does once the JPEG is on disk. */
    private static void capture(CameraActivity a) throws Exception {
        File f = drawnPage(a);
        // No detected quad and false for the last flag; null is passed as the saved-output
        // results.
        new ImageSavedCallback(a, f, null, false).onImageSaved(null);
        // The callback posts its UI work; idling runs it so the list and the count label are
        // updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for a TextView showing exactly this text.
     */
    private static boolean showsText(View v, String text) {
        // contentEquals compares characters, so a styled CharSequence still matches plain text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void twoCapturesAreCountedAndReturnedByDone() throws Exception {
        CameraActivity a = start(true);
        capture(a);
        capture(a);

        ArrayList<ImageUriPair> selected = CameraActivity.getSelectedImageUris(a);
        assertEquals(2, selected.size());
        // Each capture must add its own entry rather than one entry twice.
        assertNotEquals(selected.get(0), selected.get(1));
        assertEquals("2", ((TextView) a.findViewById(R.id.image_count_textview)).getText().toString());

        // Done must finish the activity with RESULT_OK and hand back the same list under
        // "image_uri_pairs".
        a.findViewById(R.id.done_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        ArrayList<ImageUriPair> returned = result.getParcelableArrayListExtra("image_uri_pairs");
        assertNotNull(returned);
        assertEquals(selected, returned);
    }

    /** Robolectric has no native YuvImage encoder; this one writes the NV21 luminance as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvEncoder {
        @RealObject private YuvImage real;

        @Implementation protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) {
            int w = real.getWidth();
            Bitmap grey = Bitmap.createBitmap(w, real.getHeight(), Bitmap.Config.ARGB_8888);
            // Reads only the first w*h bytes, indexed as rows of exactly w bytes; the halves come
            // out clean only when the array given to YuvImage has its row padding removed.
            for (int i = 0; i < w * real.getHeight(); i++) {
                // The mask turns the signed byte into 0..255, so 220, stored as -36, is read back
                // as 220.
                int l = real.getYuvData()[i] & 0xFF;
                grey.setPixel(i % w, i / w, Color.rgb(l, l, l));
            }
            return grey.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** An analysis frame whose luminance rows carry padding: left half light, right half dark. */
    @Test
    @Config(shadows = {ShadowYuvEncoder.class})
    public void analysisFrameSkipsLuminanceRowPadding() throws Exception {
        CameraActivity a = start(true);
        // A stride of 96 against a width of 64 leaves 32 padding bytes, all zero, at the end of
        // each luminance row.
        int w = 64, h = 32, stride = 96;
        byte[] y = new byte[stride * h];
        for (int r = 0; r < h; r++) {
            // Columns 0..31 are 220 and columns 32..63 are 30.
            for (int c = 0; c < w; c++) y[r * stride + c] = (byte) (c < w / 2 ? 220 : 30);
        }
        // 64*32/2 = 1024 bytes, filled with 128, the neutral chroma value, so the output is grey;
        // U and V share this one array with pixel stride 2.
        byte[] uv = new byte[w * h / 2];
        Arrays.fill(uv, (byte) 128);
        ImageProxy.PlaneProxy[] planes = {plane(y, stride, 1), plane(uv, w, 2), plane(uv, w, 2)};
        // A dynamic proxy answers the four methods the conversion is expected to call; every other
        // method returns null.
        ImageProxy frame = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getFormat": return ImageFormat.YUV_420_888;
                        case "getWidth": return w;
                        case "getHeight": return h;
                        case "getPlanes": return planes;
                        default: return null;
                    }
                });
        // imageProxyToBitmap is private, so it is reached by reflection.
        Method toBitmap = CameraActivity.class.getDeclaredMethod("imageProxyToBitmap", ImageProxy.class);
        toBitmap.setAccessible(true);
        Bitmap bmp = (Bitmap) toBitmap.invoke(a, frame);
        // Rows 2, 6, ..., 26 at columns 8 and 56. If the padding were kept, row 2 column 8 would
        // read byte 2*64+8 = 136, which is row 1 column 40, a dark byte, and the first check would
        // fail; the thresholds of 180 and 70 leave room for JPEG error.
        for (int r = 2; r < h - 2; r += 4) {
            assertTrue(Color.green(bmp.getPixel(8, r)) > 180);
            assertTrue(Color.green(bmp.getPixel(w - 8, r)) < 70);
        }
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride, int pixelStride) {
        // Any method other than the two stride getters, such as getBuffer, gets a fresh buffer
        // wrapping the data at position 0, so repeated reads all start at the beginning.
        return (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (p, m, args) ->
                        m.getName().equals("getRowStride") ? (Object) rowStride
                                : m.getName().equals("getPixelStride") ? (Object) pixelStride : ByteBuffer.wrap(data));
    }

    @Test
    public void captureWithoutCameraPermissionShowsPermissionMessage() {
        // CAMERA is denied here while the other permissions stay granted.
        CameraActivity a = start(false);
        a.findViewById(R.id.capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = a.findViewById(android.R.id.content);
        // The permission text may sit in any view under the content root, hence the tree search.
        assertTrue(showsText(content, a.getString(R.string.permission_msg_camera)));
        // A refused capture must add no image.
        assertEquals(0, CameraActivity.getSelectedImageUris(a).size());
    }

    @Test
    public void quadDetectionCropsCaptureToDetectedPage() throws Exception {
        CameraActivity a = start(true);
        // The toggle also has to persist the setting under "quad_detection_enabled" in the
        // "camera_settings" preferences.
        a.findViewById(R.id.quad_toggle_button).performClick();
        assertTrue(a.getSharedPreferences("camera_settings", 0).getBoolean("quad_detection_enabled", false));
        // 4:3 gives the preview the same shape as the 800x600 frame and photo, as on a phone
        // whose analysis frames, preview and captures share the chosen ratio.
        ((Spinner) a.findViewById(R.id.aspect_ratio_spinner)).setSelection(9);
        // Lets the posted and slightly delayed work that follows the spinner selection run before
        // the frame is analysed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        File f = drawnPage(a);
        // What the analyzer does with a frame: record its size, then run QuadFinder on it. The
        // camera is not bound under Robolectric, so the recorded size is set directly.
        Bitmap frame = BitmapFactory.decodeFile(f.getAbsolutePath());
        // The field names are used exactly as the activity declares them; the width field gets 800
        // and the other gets 600.
        for (String n : new String[]{"preImageWidth", "preImageHight"}) {
            Field fl = CameraActivity.class.getDeclaredField(n);
            fl.setAccessible(true);
            fl.setInt(a, n.endsWith("Width") ? frame.getWidth() : frame.getHeight());
        }
        // Six empty frames clear any window QuadFinder still tracks from an earlier test.
        for (int i = 0; i < 6; i++) QuadFinder.FindQuad(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), a);
        // The drawn page must yield a quad from this one frame.
        List<Point> quad = QuadFinder.FindQuad(frame, a);
        assertNotNull(quad);

        // takePhoto hands the last quad to the callback while detection is on.
        new ImageSavedCallback(a, f, quad, false).onImageSaved(null);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved;
        // The first entry's original URI holds the image as stored after cropping.
        try (InputStream in = a.getContentResolver().openInputStream(
                CameraActivity.getSelectedImageUris(a).get(0).getOriginalUri())) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The crop follows the 4:3 target ratio (the quad's own ratio is within 0.05 of it) and is
        // rescaled to maxImageSize; an uncropped capture would be kept at 800x600.
        assertEquals(CameraActivity.getMaxImageSize(a), saved.getWidth());
        // A tolerance of 10 pixels allows for rounding in the rescale.
        assertEquals(saved.getWidth() * 3 / 4, saved.getHeight(), 10);
        // The page fills the picture: near every corner it is light, where the full frame shows desk.
        int w = saved.getWidth(), h = saved.getHeight();
        // Points at 10 and 90 percent of each side, inside the page once it is cropped but on the
        // desk in the uncropped frame.
        for (int[] xy : new int[][]{{w / 10, h / 10}, {w * 9 / 10, h / 10}, {w * 9 / 10, h * 9 / 10}, {w / 10, h * 9 / 10}}) {
            // The desk's red channel is 30 and the page's is 235, so a value above 200 means page.
            assertTrue(Color.red(saved.getPixel(xy[0], xy[1])) > 200);
        }
    }
}
