/*
 * Runs PdfListActivity against external storage prepared on disk. setUp writes two PDFs and a text
 * file into Documents/iScan and one PDF into Download. FakeMediaStore answers queries by listing
 * both folders and filtering on the MIME type passed as the first selection argument.
 * ShadowPdfRenderer takes the place of page rendering. Each test starts the activity, waits until
 * the list holds the expected number of rows, and lays it out so rows have holders. It then taps
 * rows to rename, favourite, import, open and share, and checks the files on disk, shared
 * preferences, ImageRepository and the started intents.
 */
package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfListActivityTest {

    /** Stands in for the MediaStore index: one row per file in Documents/iScan and Download, typed by extension. */
    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows hold the file name and then the absolute path, filling the first two projected
         * columns in that order; only files whose extension-derived type equals args[0] are
         * returned.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (File dir : new File[]{docs(), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}) {
                File[] files = dir.listFiles();
                // listFiles gives null for a directory that does not exist, which is skipped.
                if (files == null) continue;
                for (File f : files) {
                    String mime = f.getName().endsWith(".pdf") ? "application/pdf" : "text/plain";
                    if (mime.equals(args[0])) c.addRow(new Object[]{f.getName(), f.getAbsolutePath()});
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File docs() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "iScan");
    }

    // One page: a catalog, a page tree with Count 1 and a single page object, enough for a page
    // count of 1.
    private static final String MINIMAL_PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    // Creates the folder when needed, writes the ASCII content and sets the modification time that
    // the list sorts on.
    private static File write(File dir, String name, String content, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        f.setLastModified(modified);
        return f;
    }

    private File older, newer;

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        // As on a device, the storage root is the parent of the public Documents folder (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Fixed modification times make the order deterministic: older < newer < notes.txt <
        // other.pdf. Only the two iScan PDFs are expected as rows, so neither later file may show
        // up.
        older = write(docs(), "iScan_20240101_100000.pdf", MINIMAL_PDF, 1_700_000_000_000L);
        newer = write(docs(), "iScan_20240202_100000.pdf", MINIMAL_PDF, 1_710_000_000_000L);
        write(docs(), "notes.txt", "not a pdf", 1_720_000_000_000L);
        write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "other.pdf", MINIMAL_PDF, 1_730_000_000_000L);
    }

    private static RecyclerView waitForRows(PdfListActivity a, int n) {
        RecyclerView rv = a.findViewById(R.id.rv_pdf_list);
        // Polls up to 250 × 20 ms, about 5 s, for the scan to post n rows. The last idle and
        // layout then create holders, and the assert reports the real count if n never arrived.
        for (int i = 0; i < 250 && rv.getAdapter().getItemCount() != n; i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 2000);
        assertEquals(n, rv.getAdapter().getItemCount());
        return rv;
    }

    private static String name(RecyclerView rv, int pos) {
        // The row must already be laid out; an unlaid position has no holder.
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tv_file_name)).getText().toString();
    }

    private static PdfListActivity start() {
        return Robolectric.buildActivity(PdfListActivity.class).setup().get();
    }

    @Test
    public void listsTheTwoPdfsOfTheIScanFolderNewestFirst() {
        RecyclerView rv = waitForRows(start(), 2);
        assertEquals(newer.getName(), name(rv, 0));
        assertEquals(older.getName(), name(rv, 1));
        // Row labels are numbered from 1, as "1. ".
        assertEquals("1. ", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_index)).getText().toString());
        // FileTypeFilter(0) rejects the text file and accepts a PDF name.
        assertFalse(new FileTypeFilter(0).accept(docs(), "notes.txt"));
        assertTrue(new FileTypeFilter(0).accept(docs(), older.getName()));
    }

    private static void rename(RecyclerView rv, int pos, String newName) {
        // Tapping the name opens an input dialog, and its positive button applies the rename.
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tv_file_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input field is reached as the first EditText in the dialog's view tree, not by id.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search in child order; returns the first EditText found, or null if there is
    // none.
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void renameChangesTheFileName() {
        PdfListActivity a = start();
        RecyclerView rv = waitForRows(a, 2);
        rename(rv, 1, "report");
        // The old file is gone and ".pdf" has been appended to the typed name.
        assertFalse(older.exists());
        assertTrue(new File(docs(), "report.pdf").exists());
        // The list reloads after a rename; waiting again lets the holders show the new names. Only
        // membership is checked, not position.
        rv = waitForRows(a, 2);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = Arrays.asList(name(rv, 0), name(rv, 1));
        assertTrue(names.contains("report.pdf"));
    }

    @Test
    public void emptyNewNameGivesDotPdf() {
        PdfListActivity a = start();
        RecyclerView rv = waitForRows(a, 2);
        rename(rv, 0, "");
        // The code has no empty-name check: the file becomes ".pdf".
        assertFalse(newer.exists());
        assertTrue(new File(docs(), ".pdf").exists());
    }

    @Test
    public void favouriteIsStoredButOrderStaysByDate() {
        PdfListActivity a = start();
        RecyclerView rv = waitForRows(a, 2);
        // Tapping the icon stores true in the "favorites" preferences, keyed by the file's
        // absolute path.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_icon).performClick();
        assertTrue(a.getSharedPreferences("favorites", 0).getBoolean(older.getAbsolutePath(), false));
        // The sort uses only the last-modified date, so a new scan keeps the favourite second.
        PdfListActivity b = start();
        RecyclerView rv2 = waitForRows(b, 2);
        assertEquals(older.getName(), name(rv2, 1));
        assertEquals(newer.getName(), name(rv2, 0));
    }

    @Test
    public void importOpensPdfCreator() {
        ImageRepository.getInstance().clear();
        PdfListActivity a = start();
        RecyclerView rv = waitForRows(a, 2);
        android.view.View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // One page, counted from MINIMAL_PDF through the renderer shadow.
        assertEquals("页数: 1", ((TextView) row.findViewById(R.id.tv_page_count)).getText().toString());
        row.findViewById(R.id.btn_import).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfCreatorActivity.class.getName(), next.getComponent().getClassName());
        // One JPEG per page of the one-page PDF, written to the cache directory.
        assertEquals(1, ImageRepository.getInstance().getImageUriPairs().size());
        // Import renders each page to a file in the cache directory and stores it as the page's
        // original URI; the file must not be empty.
        File jpeg = new File(ImageRepository.getInstance().getImageUriPairs().get(0).getOriginalUri().getPath());
        assertEquals(a.getCacheDir(), jpeg.getParentFile());
        assertTrue(jpeg.length() > 0);
    }

    @Test
    public void importOfAPasswordProtectedPdfDoesNotCrash() throws IOException {
        ImageRepository.getInstance().clear();
        // An Encrypt entry in the trailer marks the file as protected. Its later modification time
        // puts it at row 0, so three rows are expected. The test passes if the click throws
        // nothing and imports no page.
        write(docs(), "locked.pdf", MINIMAL_PDF.replace("trailer<<", "trailer<</Encrypt 4 0 R"), 1_740_000_000_000L);
        RecyclerView rv = waitForRows(start(), 3);
        assertEquals("locked.pdf", name(rv, 0));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_import).performClick();
        assertEquals(0, ImageRepository.getInstance().getImageUriPairs().size());
    }

    @Test
    public void openAndSendHandOnAContentUriOfTheProvider() {
        PdfListActivity a = start();
        RecyclerView rv = waitForRows(a, 2);
        android.view.View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.btn_open).performClick();
        // Open starts a chooser that wraps ACTION_VIEW on a content URI of the app's
        // "<package>.provider" authority rather than a file URI.
        Intent open = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals(a.getPackageName() + ".provider", open.getData().getAuthority());
        // Long-pressing the name shows an item list; item 0 leads to a share chooser, which the
        // test reads from the application's started activities.
        row.findViewById(R.id.tv_file_name).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = shadowOf(a.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(a.getPackageName() + ".provider", stream.getAuthority());
        // The URI path ends with the file name, resolved under the storage root set in setUp.
        assertTrue(stream.getPath().endsWith(newer.getName()));
    }

    @Test
    public void sortRuleIsLastModifiedDescendingWithMissingFilesLast() {
        List<PdfItem> items = new ArrayList<>(Arrays.asList(
                new PdfItem(1, "a", 1, older, false),
                new PdfItem(2, "gone", 1, new File(docs(), "gone.pdf"), true),
                new PdfItem(3, "b", 1, newer, false)));
        // Sorted by PdfLastModifiedKey, descending: newer, then older, then the missing file,
        // whose key sorts lowest.
        Collections.sort(items, Comparator.<PdfItem>comparingLong(new PdfLastModifiedKey()).reversed());
        assertEquals(Arrays.asList("b", "a", "gone"), Arrays.asList(items.get(0).name, items.get(1).name, items.get(2).name));
        assertTrue(PdfListActivity.isPdfFile(docs(), "scan.pdf"));
        // The extension check is case-sensitive, so ".PDF" is rejected.
        assertFalse(PdfListActivity.isPdfFile(docs(), "scan.PDF"));
    }
}
