/*
 * Stands in for the device's PDF renderer under Robolectric, where PdfRenderer has no working
 * pdfium backend. It reads the bytes behind the ParcelFileDescriptor, counts the page objects
 * ("/Type /Page", not "/Type /Pages") and takes each page's /MediaBox as its size in points,
 * defaulting to A4 (595 x 842). Pages report that size and render nothing. A file with an
 * /Encrypt entry is refused with a SecurityException, as the device's renderer refuses a
 * password-protected PDF.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer realRenderer;
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: closing it would close the descriptor the caller still owns.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF");
        if (pdf.contains("/Encrypt")) throw new SecurityException("password required or incorrect password");
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            int start = Math.max(0, pdf.lastIndexOf(" obj", page.start()));
            int end = pdf.indexOf("endobj", page.end());
            Matcher box = MEDIA_BOX.matcher(pdf.substring(start, end < 0 ? pdf.length() : end));
            pageSizes.add(box.find()
                    ? new int[]{size(box.group(1), box.group(3)), size(box.group(2), box.group(4))}
                    : new int[]{595, 842});
        }
    }

    private static int size(String from, String to) {
        return (int) Math.round(Double.parseDouble(to) - Double.parseDouble(from));
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index, width, height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            int[] size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
            this.index = index;
            this.width = size[0];
            this.height = size[1];
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return width; }
        @Implementation protected int getHeight() { return height; }
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) { }
        @Implementation protected void close() { }
    }
}
