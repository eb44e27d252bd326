/*
 * Drives PdfCreatorActivity under Robolectric through whole user flows. It launches the activity
 * with picked picture URIs, then reorders, deletes, adds and edits pages in both the list and
 * stacked views, and finally creates a PDF that lands in a fake MediaStore. ShadowPdfWriter
 * replaces the native PDF writer with a small text PDF holding one MediaBox entry per finished
 * page. FakeMediaStore records each insert together with an in-memory output stream. setUp resets
 * the ImageRepository singleton and the provider's static lists before each test, because both
 * outlive a single activity. PDF creation and auto-processing are awaited by polling: sleep, idle
 * the main looper, then check the latest toast.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfCreatorActivityTest.ShadowPdfWriter.class})
public class PdfCreatorActivityTest {

    /**
     * Robolectric ships no native Skia PDF backend for PdfDocument (its natives are no-ops, so the
     * real class reports "document is closed!"). This stands in for the native writer only: pages
     * are still started and finished by the app's own code, and one page object is written for
     * each finished page.
     */
    @Implements(PdfDocument.class)
    public static class ShadowPdfWriter {
        /**
         * The shadowed PdfDocument instance; nativeWriteTo reads its page list so the output
         * reflects exactly the pages the app started and finished.
         */
        @RealObject private PdfDocument real;

        /**
         * A nonzero handle, so the real PdfDocument treats the document as open; none of the other
         * shadowed methods read the value.
         */
        @Implementation protected long nativeCreateDocument() { return 1; }
        // Each page draws on an ordinary (shadowed) raster canvas.
        @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) throws Exception {
            // Calls Canvas's private static nInitRaster reflectively with a zero handle and
            // returns the handle it produces, so each page draws on an ordinary shadowed raster
            // canvas.
            java.lang.reflect.Method init = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
            init.setAccessible(true);
            return (long) init.invoke(null, 0L);
        }
        /**
         * Finishing and closing need no native work, because the real object's page list already
         * holds every finished page.
         */
        @Implementation protected void nativeFinishPage(long doc) { }
        @Implementation protected void nativeClose(long doc) { }
        /**
         * Writes a header, one "/Type /Page" dictionary per entry of real.getPages() with that
         * page's width and height, then the end marker; for three finished pages the output has
         * three MediaBox lines, which the first test counts.
         */
        @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (PdfDocument.PageInfo p : real.getPages()) {
                pdf.append("<</Type /Page /MediaBox [0 0 ").append(p.getPageWidth()).append(' ')
                        .append(p.getPageHeight()).append("]>>\n");
            }
            // Everything written is ASCII; the test reads it back as ISO-8859-1, which maps the
            // same bytes to the same characters.
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Stands in for MediaStore: each insert keeps its values and gets a new URI whose output
     * stream is an in-memory buffer (a provider's ParcelFileDescriptor cannot be closed under
     * Robolectric on Java 17 without opening java.io).
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * rows, uris and data are parallel lists: index i holds the values, the URI and the buffer
         * of the i-th insert. They are static so tests can read them without a provider reference,
         * which is why setUp clears them.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<Uri> uris = new ArrayList<>();
        static final List<ByteArrayOutputStream> data = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The row id is the number of earlier inserts: the first insert gets id 0, the second
            // id 1, so each URI in a test is distinct and matches its list index.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            rows.add(values);
            uris.add(row);
            data.add(new ByteArrayOutputStream());
            // Registers the fresh buffer with the shadow ContentResolver, so opening an output
            // stream on this URI writes into it and the test can read the app's bytes back from
            // data.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, data.get(data.size() - 1));
            return row;
        }
        /**
         * Only insert is exercised by these flows; every other operation returns null or zero.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Records what each adapter was told, so the test can see which view was refreshed. */
    private static class Log extends RecyclerView.AdapterDataObserver {
        /**
         * Events are kept in arrival order as "all", "removed <start>" and "moved <from>><to>";
         * range inserts and range changes are not recorded.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onChanged() { events.add("all"); }
        @Override public void onItemRangeRemoved(int start, int count) { events.add("removed " + start); }
        @Override public void onItemRangeMoved(int from, int to, int count) { events.add("moved " + from + ">" + to); }
    }

    @BeforeClass
    public static void loadOpenCv() {
        // Loads OpenCV once for the class through the helper in ImageUtilsTest, before any
        // activity is built.
        ImageUtilsTest.loadOpenCv();
    }

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The repository is a process-wide singleton, so without this the pages from a previous
        // test would appear in the next activity.
        ImageRepository.getInstance().clear();
        FakeMediaStore.rows.clear();
        FakeMediaStore.uris.clear();
        FakeMediaStore.data.clear();
        // Registered under the MediaStore authority, so the app's inserts on MediaStore URIs reach
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Stores auto-process as off so pages are used as picked; the one test that wants
        // processing asks for it through intent extras instead.
        new GlobalSettings(app).setAutoProcess2Enabled(false);
    }

    // A 300x400 "page": white paper with a coloured block, saved as JPEG in the cache dir.
    private Uri page(String name, int color) throws IOException {
        // The block spans 30..270 by 40..360, leaving a white margin of 30 px at the sides and 40
        // px at the top and bottom.
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(color);
        c.drawRect(30, 40, 270, 360, p);
        // One file per name in the cache dir; reusing a name overwrites that JPEG and yields the
        // same URI.
        File f = new File(app.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    private static void idle() {
        // Runs every task that is due on the main looper, which delivers results that background
        // work has posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // As HomeFragment launches it after a gallery pick.
    private PdfCreatorActivity launchedAfterGalleryPick(Uri... pages) {
        // Pictures travel as a parcelable list under "image_uris"; setup() drives the activity
        // through create, start and resume so its views exist.
        Intent intent = new Intent(app, PdfCreatorActivity.class);
        intent.putParcelableArrayListExtra("image_uris", new ArrayList<>(Arrays.asList(pages)));
        return Robolectric.buildActivity(PdfCreatorActivity.class, intent).setup().get();
    }

    private static List<Uri> edited(PdfCreatorActivity a) {
        List<Uri> out = new ArrayList<>();
        // Edited URIs in repository order, the form every ordering assertion below compares
        // against.
        for (ImageUriPair p : PdfCreatorActivity.getImageUriPairs(a)) out.add(p.getEditedUri());
        return out;
    }

    // Each view is given its own observer, so the test can see which adapter was notified of each
    // change and how.
    @Test
    public void editPagesInBothViewsThenCreatePdfOpensIt() throws Exception {
        Uri red = page("red", Color.RED), green = page("green", Color.GREEN), blue = page("blue", Color.BLUE);
        PdfCreatorActivity a = launchedAfterGalleryPick(red, green, blue);
        RecyclerView list = a.findViewById(R.id.image_list_recycler_view);
        ViewPager2 stacked = a.findViewById(R.id.stacked_view_pager);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, stacked.getAdapter().getItemCount());
        Log listLog = new Log(), stackedLog = new Log();
        list.getAdapter().registerAdapterDataObserver(listLog);
        stacked.getAdapter().registerAdapterDataObserver(stackedLog);

        // Drag red from the top to the bottom: only the list is told, the pager catches up when shown.
        PdfCreatorActivity.getImageListAdapter(a).onItemMove(0, 2);
        // Moving index 0 to index 2 turns [red, green, blue] into [green, blue, red].
        assertEquals(Arrays.asList(green, blue, red), edited(a));
        assertEquals(Arrays.asList("moved 0>2"), listLog.events);
        assertTrue(stackedLog.events.isEmpty());
        // Switching to the stacked view sends the pager one full refresh, which is how it catches
        // up on the move it was not told about.
        a.findViewById(R.id.view_mode_stacked_button).performClick();
        assertEquals(Arrays.asList("all"), stackedLog.events);
        a.findViewById(R.id.view_mode_list_button).performClick();

        // Delete the first row with its own button: both views are told.
        list.measure(0, 0);
        // Layout creates row holders; without it findViewHolderForAdapterPosition returns null.
        // measure(0, 0) passes UNSPECIFIED specs.
        list.layout(0, 0, 1080, 2000);
        // Removing index 0 from [green, blue, red] leaves [blue, red], and both adapters get a
        // range removal at 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_button).performClick();
        assertEquals(Arrays.asList(blue, red), edited(a));
        assertTrue(listLog.events.contains("removed 0"));
        assertTrue(stackedLog.events.contains("removed 0"));

        // Add a page through the picker; it is appended and both views refresh.
        a.findViewById(R.id.add_image_button).performClick();
        // The add button starts an ACTION_PICK intent; receiveResult then feeds the picked URI
        // back as if the picker had returned it.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri yellow = page("yellow", Color.YELLOW);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(yellow));
        // With no insert marker set, the picked page is appended after the existing pages.
        assertEquals(Arrays.asList(blue, red, yellow), edited(a));
        assertEquals(3, stacked.getAdapter().getItemCount());
        // The pager's latest event is a full refresh, not a range insert.
        assertEquals("all", stackedLog.events.get(stackedLog.events.size() - 1));

        // Edit the second page: the editor opens on its index and its saved picture replaces the page.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Edit on row 1 starts ImageProcessActivity for result, carrying the row index under
        // "imagePosition".
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ImageProcessActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.intent.getIntExtra("imagePosition", -1));
        Uri cyan = page("cyan", Color.CYAN);
        // The result carries the new picture as a string under "new_image_uri" and the index under
        // "image_position", a different key from the request's. Page 1 (red) becomes cyan.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("new_image_uri", cyan.toString()).putExtra("image_position", 1));
        assertEquals(Arrays.asList(blue, cyan, yellow), edited(a));

        a.findViewById(R.id.create_pdf_button).performClick();
        // Waits up to 500 × 20 ms, about 10 s, for the first toast, idling each round so results
        // posted to the main thread get delivered.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("PDF创建成功", ShadowToast.getTextOfLatestToast());
        // Exactly one insert, the PDF itself, with its MIME type and relative folder checked next.
        assertEquals(1, FakeMediaStore.rows.size());
        assertEquals("application/pdf", FakeMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Documents/iScan", FakeMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // After saving, the activity opens the file through a chooser that wraps an ACTION_VIEW
        // intent on the inserted URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(FakeMediaStore.uris.get(0), view.getData());
        // ISO-8859-1 maps every byte to one character, so the buffer decodes without loss for the
        // text searches below.
        String pdf = new String(FakeMediaStore.data.get(0).toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        // Pages use the activity's own page size, not the 300x400 picture size.
        assertTrue(pdf.contains("/MediaBox [0 0 595 842]"));
        // The negative lookahead skips "/Type /Pages", so only page objects are counted; three
        // matches mean one page per remaining picture.
        Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(pdf);
        int pages = 0;
        while (m.find()) pages++;
        assertEquals(3, pages);
    }

    // Checks that a multi-page pick goes in before the marked row in picking order, and that
    // clearing the pages also drops the marker.
    @Test
    public void pagesPickedBeforeTheMarkedOneKeepTheirOrder() throws Exception {
        Uri a0 = page("a", Color.RED), b = page("b", Color.GREEN), c = page("c", Color.BLUE);
        PdfCreatorActivity a = launchedAfterGalleryPick(a0, b, c);
        RecyclerView list = a.findViewById(R.id.image_list_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Mark "insert before b", then pick two pages at once.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.toggle_button1).performClick();
        a.findViewById(R.id.add_image_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        Uri x = page("x", Color.YELLOW), y = page("y", Color.CYAN);
        // A ClipData with two URIs models a multi-select pick; the empty label is not inspected.
        ClipData clip = ClipData.newRawUri("", x);
        clip.addItem(new ClipData.Item(y));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        // Insertion starts at the marked index 1 and keeps the pick order, so x and y push b and c
        // back: [a0, x, y, b, c].
        assertEquals(Arrays.asList(a0, x, y, b, c), edited(a));
        // The marker follows b from index 1 to index 3, so a later pick would still land just
        // before b.
        assertEquals(3, PdfCreatorActivity.getImageListAdapter(a).getCurrentLivePosition());

        // Clear drops the marker with the pages, so the next pick is not aimed at a missing row.
        a.findViewById(R.id.clear_button).performClick();
        a.findViewById(R.id.add_image_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(x));
        // With the pages and the marker gone, the pick lands at index 0 of an empty list.
        assertEquals(Arrays.asList(x), edited(a));
    }

    @Test
    public void stackedViewStaysAloneAndEditsAPageWithoutEditedCopy() throws Exception {
        Uri red = page("red", Color.RED);
        // The page goes straight into the repository with a null edited URI, and the activity is
        // launched without "image_uris", so it shows what the repository already holds.
        ImageRepository.getInstance().addImagePair(new ImageUriPair(red, null));
        PdfCreatorActivity a = Robolectric.buildActivity(PdfCreatorActivity.class,
                new Intent(app, PdfCreatorActivity.class)).setup().get();
        // In stacked mode the list stays hidden, even after a page is added through the picker.
        a.findViewById(R.id.view_mode_stacked_button).performClick();
        a.findViewById(R.id.add_image_button).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(page("green", Color.GREEN)));
        assertEquals(View.GONE, a.findViewById(R.id.image_list_recycler_view).getVisibility());

        ViewPager2 stacked = a.findViewById(R.id.stacked_view_pager);
        // Exact measure specs give the pager a real size, so layout binds its page at position 0.
        stacked.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        stacked.layout(0, 0, 1080, 1600);
        // ViewPager2's first child is its internal RecyclerView, which holds the page holders.
        RecyclerView pages = (RecyclerView) stacked.getChildAt(0);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stacked_edit_button).performClick();
        // With no edited copy, the editor receives the original URI under "imageUri".
        assertEquals(red.toString(), shadowOf(a).getNextStartedActivity().getStringExtra("imageUri"));

        // An edit tap on a row already gone from the pager (no adapter position) does nothing.
        StackedImageViewHolder gone = new StackedImageViewHolder(
                LayoutInflater.from(a).inflate(R.layout.item_stacked_image, pages, false));
        // A holder that was inflated but never attached has no adapter position, so the dispatch
        // starts no activity.
        StackedImageAdapter.dispatchEditClick((StackedImageAdapter) stacked.getAdapter(), gone, gone.editButton);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // With no pages the create button is hidden, yet its handler still refuses, inserting nothing
    // and starting nothing.
    @Test
    public void createPdfWithNoPicturesRefuses() {
        PdfCreatorActivity a = Robolectric.buildActivity(PdfCreatorActivity.class,
                new Intent(app, PdfCreatorActivity.class)).setup().get();
        View create = a.findViewById(R.id.create_pdf_button);
        assertEquals(View.GONE, create.getVisibility());
        // performClick reaches the handler even though the hidden button is disabled.
        create.performClick();
        idle();
        // Only the refusal toast appears; the provider stays empty and no chooser is started.
        assertEquals("请至少添加一张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Checks that auto-processing replaces each picture's edited URI with a processed JPEG saved
    // to MediaStore, while the originals stay the picked files.
    @Test
    public void autoProcessSwapsEachPictureForItsProcessedCopy() throws Exception {
        Uri red = page("red", Color.RED), green = page("green", Color.GREEN);
        ArrayList<Uri> picked = new ArrayList<>(Arrays.asList(red, green));
        // As HomeFragment launches it when the auto-process setting is on.
        Intent intent = new Intent(app, PdfCreatorActivity.class);
        intent.putParcelableArrayListExtra("image_uris", picked);
        // "auto_process_images" turns processing on and "uris_to_process" lists which pictures to
        // run, here both.
        intent.putExtra("auto_process_images", true);
        intent.putParcelableArrayListExtra("uris_to_process", new ArrayList<>(picked));
        PdfCreatorActivity a = Robolectric.buildActivity(PdfCreatorActivity.class, intent).setup().get();
        // Allows up to 1500 × 20 ms, about 30 s, for the processing-finished toast.
        for (int i = 0; i < 1500 && !"图片处理完成".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("图片处理完成", ShadowToast.getTextOfLatestToast());
        List<ImageUriPair> pairs = PdfCreatorActivity.getImageUriPairs(a);
        assertEquals(red, pairs.get(0).getOriginalUri());
        assertEquals(green, pairs.get(1).getOriginalUri());
        // The edited URIs equal the inserted rows in order, so picture i's processed copy is
        // insert i.
        assertEquals(FakeMediaStore.uris, edited(a));
        assertEquals("image/jpeg", FakeMediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        byte[] jpeg = FakeMediaStore.data.get(0).toByteArray();
        // Decoding the first buffer shows that real JPEG bytes were written, not only a row.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    // Checks that insert, remove, update and replace ignore out-of-range positions, and that each
    // changes only the pair it targets.
    @Test
    public void repositoryIgnoresPositionsOutOfRange() {
        ImageRepository repo = ImageRepository.getInstance();
        Uri a = Uri.parse("file:///a.jpg"), b = Uri.parse("file:///b.jpg"), c = Uri.parse("file:///c.jpg");
        repo.insertImage(1, a);   // beyond size 0: ignored
        repo.insertImage(0, a);   // at size: appends
        repo.insertImage(1, c);   // at size: appends
        repo.insertImage(1, b);   // in between
        repo.insertImage(-1, b);
        // Trace: [] stays [] for position 1, becomes [a], then [a, c], then [a, b, c]; position -1
        // is ignored.
        assertEquals(Arrays.asList(a, b, c), repo.getImageUris());
        repo.removeImage(3);
        repo.removeImage(-1);
        repo.updateImage(3, b);
        repo.replaceImage(3, b);
        repo.replaceImagePair(-1, new ImageUriPair(b));
        // Index 3 and index -1 are both outside a list of size 3, so none of the five calls above
        // changed anything.
        assertEquals(Arrays.asList(a, b, c), repo.getImageUris());
        repo.updateImage(2, a);   // keeps the original, swaps the edited one
        assertEquals(c, repo.getImageUriPairs().get(2).getOriginalUri());
        repo.replaceImage(0, c);  // fresh pair
        // replaceImage builds a new pair from c alone, equal to ImageUriPair(c).
        assertEquals(new ImageUriPair(c), repo.getImageUriPairs().get(0));
        repo.removeImage(2);
        // Removing index 2 from three pairs leaves the first two, whose URIs are c and b.
        assertEquals(Arrays.asList(c, b), repo.getImageUris());
    }
}
