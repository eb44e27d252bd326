/*
 * Drives ImageProcessActivity under Robolectric. Each editor test builds a fresh activity over a
 * small generated picture stored at index 0 of the shared ImageRepository, clicks its buttons and
 * reads the resulting bitmap through the activity's static accessors. Work the editor hands to a
 * background thread is awaited by polling a button's enabled state while draining the main looper.
 * OpenCV's native library is loaded once for the class so the filters can run. The last two tests
 * call the spot-removal routines directly on hand-drawn pages, without an activity.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessActivityTest {

    @BeforeClass
    public static void loadOpenCv() {
        // OpenCV natives must be loaded before any filter runs, and the ImageUtilsTest loader is
        // reused so both classes find the library the same way.
        ImageUtilsTest.loadOpenCv();
    }

    // Writes a 40x30 colour picture to a file and puts it in the repository at index 0, then opens
    // the editor with that index as PdfCreatorActivity's adapters do.
    private ImageProcessActivity open() throws Exception {
        // Each pixel's colour comes from its coordinates, so any filter or undo that changes
        // pixels shows up; for example, pixel (5,5) is rgb(200, 45, 25).
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bmp.setPixel(x, y, Color.rgb(200, 40 + x, 10 + y * 3));
            }
        }
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        File original = new File(ctx.getCacheDir(), "orig.jpg");
        File edited = new File(ctx.getCacheDir(), "edit.jpg");
        // The same JPEG is written as both the original and the edited file, so the editor starts
        // from identical images whichever one it loads.
        for (File f : new File[] {original, edited}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        ImageRepository repo = ImageRepository.getInstance();
        // The repository is a singleton shared across tests, so it is emptied first; otherwise
        // index 0 could point at a pair left by an earlier test.
        repo.getImageUriPairs().clear();
        repo.getImageUriPairs().add(new ImageUriPair(Uri.fromFile(original), Uri.fromFile(edited)));
        Intent intent = new Intent(ctx, ImageProcessActivity.class);
        intent.putExtra("imagePosition", 0);
        ActivityController<ImageProcessActivity> c = Robolectric.buildActivity(ImageProcessActivity.class, intent);
        // setup() runs create, start and resume, so the editor's views exist before the test
        // clicks them.
        return c.setup().get();
    }

    private static Bitmap current(ImageProcessActivity a) {
        return ImageProcessActivity.getProcessedBitmap(a);
    }

    // Lets the editor's worker thread post its result and runs it, until the button is enabled.
    private static void waitUntilEnabled(View button) throws InterruptedException {
        // Polls at most 800 times at 25 ms, about 20 seconds. Each pass idles the main looper so
        // that a result posted by the worker runs and can enable the button. The assertion after
        // the loop fails the test if the button never becomes enabled.
        for (int i = 0; i < 800 && !button.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
    }

    @Test
    public void autoAfterRestoreOriginalKeepsTheOriginal() throws Exception {
        ImageProcessActivity a = open();
        // Restoring the original and then running auto processing must leave the original bitmap
        // unrecycled, so a second restore still shows the full 40-pixel width.
        a.findViewById(R.id.btn_process_original).performClick();
        a.findViewById(R.id.btn_process_auto).performClick();
        waitUntilEnabled(a.findViewById(R.id.done_button));
        assertFalse(ImageProcessActivity.getOriginalBitmap(a).isRecycled());
        a.findViewById(R.id.btn_process_original).performClick();
        assertEquals(40, current(a).getWidth());
    }

    @Test
    public void spotModeButtonsWaitForTheBackgroundRemoval() throws Exception {
        ImageProcessActivity a = open();
        // Entering spot mode starts background removal. Its three buttons therefore start
        // disabled, and the exit button becoming enabled is taken as the sign that removal
        // finished.
        a.findViewById(R.id.btn_process_remover).performClick();
        for (int id : new int[] {R.id.btn_spotsRemover_doit, R.id.btn_spotsRemover_undo, R.id.btn_spotsRemover_exit}) {
            assertFalse(a.findViewById(id).isEnabled());
        }
        waitUntilEnabled(a.findViewById(R.id.btn_spotsRemover_exit));
        assertNotNull(current(a));
    }

    @Test
    public void blackWhiteThenDoneReturnsSavedGreyJpeg() throws Exception {
        ImageProcessActivity a = open();
        a.findViewById(R.id.btn_process_bw).performClick();
        Bitmap bw = current(a);
        for (int y = 0; y < bw.getHeight(); y++) {
            for (int x = 0; x < bw.getWidth(); x++) {
                int p = bw.getPixel(x, y);
                // toBlackAndWhite draws into RGB_565, so a grey keeps 5 or 6 bits per channel.
                assertTrue(Math.abs(Color.red(p) - Color.green(p)) <= 8 && Math.abs(Color.green(p) - Color.blue(p)) <= 8);
            }
        }
        // Done saves the edit and finishes with RESULT_OK. The result carries the saved URI as a
        // string, together with the repository index the editor was opened with.
        a.findViewById(R.id.done_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        Uri saved = Uri.parse(result.getStringExtra("new_image_uri"));
        assertEquals(0, result.getIntExtra("image_position", -1));
        // The saved file is decoded again to check that it is a readable image that keeps the
        // 40-pixel width.
        try (InputStream in = a.getContentResolver().openInputStream(saved)) {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            assertNotNull(decoded);
            assertEquals(40, decoded.getWidth());
        }
    }

    @Test
    public void cropKeepsTheChosenQuadrilateral() throws Exception {
        ImageProcessActivity a = open();
        a.findViewById(R.id.btn_process_rotate).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.crop_tools_container).getVisibility());
        CropView crop = null;
        // The crop overlay is found as a CropView among the children of the big image view's
        // parent.
        android.view.ViewGroup container = (android.view.ViewGroup) ImageProcessActivity.getBigImageView(a).getParent();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CropView) crop = (CropView) container.getChildAt(i);
        }
        assertNotNull(crop);
        // The corners are set directly to a 20x10 rectangle at the top left. After confirm, the
        // image must be narrower than 40 and the crop tools hidden.
        crop.cornerPoints[0].set(0, 0);
        crop.cornerPoints[1].set(20, 0);
        crop.cornerPoints[2].set(20, 10);
        crop.cornerPoints[3].set(0, 10);
        a.findViewById(R.id.btn_crop_confirm).performClick();
        Bitmap out = current(a);
        assertTrue(out.getWidth() < 40);
        assertEquals(View.GONE, a.findViewById(R.id.crop_tools_container).getVisibility());
    }

    @Test
    public void rotateSwapsWidthAndHeight() throws Exception {
        ImageProcessActivity a = open();
        // A quarter turn of the 40x30 picture gives 30x40.
        a.findViewById(R.id.btn_rotate_left).performClick();
        assertEquals(30, current(a).getWidth());
        assertEquals(40, current(a).getHeight());
    }

    @Test
    public void undoRestoresImageBeforeFilter() throws Exception {
        ImageProcessActivity a = open();
        // The pixel at (5,5) is sampled before the black-and-white filter and compared after undo,
        // so undo must restore the exact colour.
        int before = current(a).getPixel(5, 5);
        a.findViewById(R.id.btn_process_bw).performClick();
        a.findViewById(R.id.process_undo).performClick();
        assertEquals(before, current(a).getPixel(5, 5));
    }

    @Test
    public void eraserStrokesCanBeUndoneOneByOne() throws Exception {
        ImageProcessActivity a = open();
        // Entering eraser mode pushes one initial snapshot onto the undo stack, hence the size of
        // 1 before any stroke.
        a.findViewById(R.id.btn_process_eraser).performClick();
        EraserView eraser = ImageProcessActivity.getEraserView(a);
        assertNotNull(eraser);
        assertEquals(1, ImageProcessActivity.getEraserUndoStack(a).size());
        int before = ImageProcessActivity.getTempErasedBitmap(a).getPixel(10, 10);
        Path stroke = new Path();
        stroke.moveTo(2, 10);
        stroke.lineTo(30, 10);
        // A horizontal stroke along y=10, from x 2 to 30, is fed straight to the path consumer as
        // a drawn stroke would be, and it adds a second snapshot.
        new ImageProcessPathConsumer(a, 0).onErase(stroke);
        assertEquals(2, ImageProcessActivity.getEraserUndoStack(a).size());
        a.findViewById(R.id.btn_eraser_undo).performClick();
        assertEquals(1, ImageProcessActivity.getEraserUndoStack(a).size());
        assertEquals(before, ImageProcessActivity.getTempErasedBitmap(a).getPixel(10, 10));
        // A second undo keeps the initial snapshot, so the stack stays at one entry.
        a.findViewById(R.id.btn_eraser_undo).performClick();
        assertEquals(1, ImageProcessActivity.getEraserUndoStack(a).size());
    }

    @Test
    public void spotRemovalSavesTheSpeckWhiteAndKeepsTheStroke() throws Exception {
        // The page holds a 4x4 black speck covering x and y 20..23 and a 300-pixel line at y=60,
        // all on white. With 20 passed as the size argument, the 16-pixel speck must turn white
        // while the line stays.
        Bitmap page = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int i = 0; i < 16; i++) page.setPixel(20 + i % 4, 20 + i / 4, Color.BLACK);
        for (int x = 50; x < 350; x++) page.setPixel(x, 60, Color.BLACK);
        Bitmap cleaned = OpenCVUtil.removeSmallSpotsCV3(page, 20);
        assertEquals(Color.WHITE, cleaned.getPixel(21, 21));
        // The result goes through a JPEG round trip at quality 95. After saving, the cleaned speck
        // must stay light (red above 200) and the line dark (red below 100).
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        cleaned.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertTrue(Color.red(saved.getPixel(21, 21)) > 200);
        assertTrue(Color.red(saved.getPixel(200, 60)) < 100);
    }

    @Test
    public void pixelSpotRemovalErasesTheSpeckAndKeepsALargeDarkArea() {
        Bitmap page = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // A default Paint fills black, so rows 20..99 become one 120x80 dark block. The 2x2 speck
        // at (5..6, 5..6) sits apart from it above; with 50 passed in, the speck is erased and the
        // block kept.
        new Canvas(page).drawRect(0, 20, 120, 100, new Paint());
        for (int i = 0; i < 4; i++) page.setPixel(5 + i % 2, 5 + i / 2, Color.BLACK);
        Bitmap cleaned = ImageUtils.removeSmallSpots3(page, 50);
        assertEquals(Color.WHITE, cleaned.getPixel(5, 5));
        assertEquals(Color.BLACK, cleaned.getPixel(70, 50));
    }
}
