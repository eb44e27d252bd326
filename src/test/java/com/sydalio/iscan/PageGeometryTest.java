package com.sydalio.iscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageGeometryTest {

    @BeforeClass
    public static void loadOpenCv() {
        ImageUtilsTest.loadOpenCv();
    }

    private static int luminance(int c) {
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    private static Bitmap uniform(int color) {
        Bitmap bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(color);
        return bmp;
    }

    @Test
    public void findQuadLocatesDrawnPageAndHoldsItThroughShortMisses() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap empty = uniform(Color.rgb(60, 60, 60));
        // Six misses in a row clear any tracked window, after which "not found" is null.
        List<android.graphics.Point> miss = null;
        for (int i = 0; i < 6; i++) miss = QuadFinder.FindQuad(empty, context);
        assertNull(miss);

        int[][] drawn = {{150, 90}, {650, 110}, {690, 520}, {120, 500}};
        Bitmap bmp = uniform(Color.rgb(60, 60, 60));
        Path path = new Path();
        path.moveTo(drawn[0][0], drawn[0][1]);
        for (int i = 1; i < 4; i++) path.lineTo(drawn[i][0], drawn[i][1]);
        path.close();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(225, 225, 220));
        new Canvas(bmp).drawPath(path, paint);

        List<android.graphics.Point> quad = QuadFinder.FindQuad(bmp, context);
        assertNotNull(quad);
        assertEquals(4, quad.size());
        // Returned in TL, TR, BR, BL order, the same order as drawn.
        for (int i = 0; i < 4; i++) {
            android.graphics.Point p = quad.get(i);
            double d = Math.hypot(p.x - drawn[i][0], p.y - drawn[i][1]);
            assertTrue("corner " + i + " at " + p + " is " + d + " px off", d <= 8);
        }
        // A following miss keeps returning the last window.
        assertSame(quad, QuadFinder.FindQuad(empty, context));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bSplineFitFollowsNoisySmoothCurve() {
        Random rnd = new Random(7);
        ArrayList<Point> pts = new ArrayList<>();
        for (int x = 0; x <= 400; x += 5) {
            pts.add(new Point(x, 100 + 20 * Math.sin(x / 50.0) + (rnd.nextDouble() - 0.5) * 3));
        }
        BSplineCurve curve = new BSplineCurve(pts, 9);
        curve.fit();
        ArrayList<Point> samples = curve.sample(50);
        assertEquals(50, samples.size());
        for (Point p : samples) {
            double expected = 100 + 20 * Math.sin(p.x / 50.0);
            assertTrue("sample " + p + " vs " + expected, Math.abs(p.y - expected) < 2.5);
        }
        assertTrue(samples.get(0).x < 5 && samples.get(49).x > 380);
        // A cubic needs four control points; a request for three still gives a curve on the data.
        BSplineCurve three = new BSplineCurve(pts, 3);
        three.fit();
        samples = three.sample(10);
        for (Point p : samples) {
            assertTrue("sample " + p, Math.abs(p.y - (100 + 20 * Math.sin(p.x / 50.0))) < 2.5);
        }

        // No points at all cannot be parametrised; callers guard with a minimum point count.
        try {
            new BSplineCurve(new ArrayList<Point>(), 5);
            throw new AssertionError("empty point list accepted");
        } catch (NegativeArraySizeException expected) {
            // as documented by the constructor
        }
    }

    private static double topEdge(double x) {
        return 75 - 25 * Math.sin(Math.PI * x / 800);
    }

    private static double bottomEdge(double x) {
        return 525 + 25 * Math.sin(Math.PI * x / 800);
    }

    @Test
    public void curvedPageIsTracedAndFlattened() {
        Bitmap bmp = uniform(Color.rgb(50, 50, 50));
        Canvas canvas = new Canvas(bmp);
        Path page = new Path();
        page.moveTo(60, (float) topEdge(60));
        for (int x = 60; x <= 740; x += 10) page.lineTo(x, (float) topEdge(x));
        for (int x = 740; x >= 60; x -= 10) page.lineTo(x, (float) bottomEdge(x));
        page.close();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(230, 230, 225));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        // Text lines bend with the page: the upper ones like its top edge, the lower like its bottom.
        for (int k = 0; k < 7; k++) {
            for (int x = 150; x < 650; x += 4) {
                double y = k < 4 ? topEdge(x) + 110 + 30 * k : bottomEdge(x) - 110 - 30 * (6 - k);
                canvas.drawRect(x, (float) y, x + 4, (float) y + 10, paint);
            }
        }

        List<Point> top = PageCurves.topCurve(bmp);
        List<Point> bottom = PageCurves.bottomCurve(bmp);
        assertNotNull(top);
        assertNotNull(bottom);
        // The detector traces the content border: both curves span the whole width and lie between
        // the drawn page edge and the first/last text line (its rays start 20% in, below this
        // page's top edge, so they do not reach the paper edge itself).
        assertTrue(top.get(0).x <= 0 && top.get(top.size() - 1).x >= 799);
        assertTrue(bottom.get(0).x <= 0 && bottom.get(bottom.size() - 1).x >= 799);
        for (Point p : top) {
            if (p.x < 150 || p.x > 650) continue;
            assertTrue("top " + p, p.y > topEdge(p.x) && p.y < topEdge(p.x) + 110);
        }
        for (Point p : bottom) {
            if (p.x < 150 || p.x > 650) continue;
            assertTrue("bottom " + p, p.y < bottomEdge(p.x) && p.y > bottomEdge(p.x) - 100);
        }

        // Flattening between the drawn edges levels both edges of the page.
        top = new ArrayList<>();
        bottom = new ArrayList<>();
        for (int x = 0; x <= 800; x += 20) {
            top.add(new Point(x, topEdge(x)));
            bottom.add(new Point(x, bottomEdge(x)));
        }
        Bitmap flat = PageFlattener.flatten(bmp, top, bottom);
        assertEquals(bmp.getWidth(), flat.getWidth());
        assertEquals(bmp.getHeight(), flat.getHeight());
        // The first light row per column was 50..75 in the input; after flattening it is level.
        int minTop = Integer.MAX_VALUE, maxTop = Integer.MIN_VALUE;
        int minBottom = Integer.MAX_VALUE, maxBottom = Integer.MIN_VALUE;
        for (int x = 120; x <= 680; x += 40) {
            // Rows shifted from outside the picture are filled white, so scan from inside that band.
            int y = 20;
            while (y < 300 && luminance(flat.getPixel(x, y)) < 140) y++;
            minTop = Math.min(minTop, y);
            maxTop = Math.max(maxTop, y);
            y = 579;
            while (y > 300 && luminance(flat.getPixel(x, y)) < 140) y--;
            minBottom = Math.min(minBottom, y);
            maxBottom = Math.max(maxBottom, y);
        }
        assertTrue("top spread " + minTop + ".." + maxTop, maxTop - minTop <= 6);
        assertTrue("bottom spread " + minBottom + ".." + maxBottom, maxBottom - minBottom <= 6);
    }

    @Test
    public void largestQuadrilateralOfARectanglesEdges() {
        // Rows as find_lines gives them: top, bottom, left and right edge of a 300x200 rectangle.
        Mat lines = new Mat(4, 1, CvType.CV_32SC4);
        lines.put(0, 0, 100, 100, 400, 100);
        lines.put(1, 0, 100, 300, 400, 300);
        lines.put(2, 0, 100, 100, 100, 300);
        lines.put(3, 0, 400, 100, 400, 300);
        List<Point> quad = OpenCVUtil.find_largest_quadrilateral(lines);
        assertEquals(4, quad.size());
        double area = 0;
        for (int i = 0; i < 4; i++) {
            Point a = quad.get(i), b = quad.get((i + 1) % 4);
            area += a.x * b.y - b.x * a.y;
        }
        assertEquals(60000, Math.abs(area) / 2, 1);
    }

    @Test
    public void pageBordersLeaveLikeMarginsAboveAndBelowTheText() {
        Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        // A one-line page has no side borders and so no corners: it comes back as it is.
        canvas.drawRect(100, 100, 500, 114, paint);
        assertSame(bmp, PageBorderDetector.processPageBitmap(bmp));

        bmp.eraseColor(Color.WHITE);
        for (int y = 120; y < 700; y += 40) canvas.drawRect(100, y, 500, y + 14, paint);
        double top = PageCurves.topCurve(bmp).get(10).y;
        double bottom = PageCurves.bottomCurve(bmp).get(10).y;
        // Text runs from y 120 to 694.
        assertTrue("top " + top + ", bottom " + bottom, Math.abs((120 - top) - (bottom - 694)) <= 2);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sideBorderOfALandscapePageStaysAtItsOwnX() {
        Bitmap bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (int y = 100; y < 500; y += 40) canvas.drawRect(100, y, 700, y + 14, paint);
        List<Point> right = (List<Point>) PageBorderDetector.detectPageBorders(bmp, false).fourth;
        assertTrue(right.size() > 2);
        for (Point p : right) assertTrue("right " + p, p.x >= 690);
    }
}
