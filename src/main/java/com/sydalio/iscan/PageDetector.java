/*
 * Decides whether a bitmap shows a page edge by sampling four lines through it: the horizontal and
 * vertical centre lines and both diagonals. scanLineProfile turns each line's brightness into
 * peak, valley, contrast and slope figures. countHueSamples tallies saturated pixels into shared
 * hue bins. hasPageBorder compares the strongest contrast and slope against thresholds that rise
 * for colourful images. The static lists hold scanLineProfile's figures from its latest call that
 * had at least three samples.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class PageDetector {
    /**
     * Scratch lists overwritten by each scanLineProfile call that has enough samples: smoothed
     * sums at local extremes, and per-pixel drops from a peak to the next valley.
     */
    public static final ArrayList<Integer> peaks    = new ArrayList<>();
    public static final ArrayList<Integer> valleys  = new ArrayList<>();
    public static final ArrayList<Double>  slopes   = new ArrayList<>();

    public static boolean hasPageBorder(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), cx = w/2, cy = h/2;
        ScanLineStats h1 = scanLineProfile(bmp,0,cy,w-1,cy);
        ScanLineStats v1 = scanLineProfile(bmp,cx,0,cx,h-1);
        ScanLineStats d1 = scanLineProfile(bmp,0,0,w-1,h-1);
        ScanLineStats d2 = scanLineProfile(bmp,w-1,0,0,h-1);
        // Lines whose valley count is strictly above the mean form sel; if none are, as when all
        // four counts are equal, all four are kept.
        double avgVal = (h1.valleyCount + v1.valleyCount + d1.valleyCount + d2.valleyCount) / 4.0;
        ArrayList<ScanLineStats> sel = new ArrayList<>();
        if (h1.valleyCount > avgVal) sel.add(h1);
        if (v1.valleyCount > avgVal) sel.add(v1);
        if (d1.valleyCount > avgVal) sel.add(d1);
        if (d2.valleyCount > avgVal) sel.add(d2);
        if (sel.isEmpty()) { sel.add(h1); sel.add(v1); sel.add(d1); sel.add(d2); }
        int totalPeaks = 0;
        for (ScanLineStats s : sel) totalPeaks += s.peakCount;
        int avgPeak = sel.isEmpty() ? 0 : totalPeaks / sel.size();
        double maxContrast = Math.max(Math.max(h1.contrast, v1.contrast), Math.max(d1.contrast, d2.contrast));
        double maxSlope = Math.max(Math.max(h1.meanSlope, v1.meanSlope), Math.max(d1.meanSlope, d2.meanSlope));
        HashMap<Integer,Integer> hSamp = new HashMap<>();
        int tot = 0;
        tot += countHueSamples(hSamp,bmp,0,cy,w-1,cy);
        tot += countHueSamples(hSamp,bmp,cx,0,cx,h-1);
        tot += countHueSamples(hSamp,bmp,0,0,w-1,h-1);
        tot += countHueSamples(hSamp,bmp,w-1,0,0,h-1);
        // A bin counts if it holds at least 1% of saturated samples and at least 5: 1200 samples
        // give a floor of 12.
        int minPix = (int) Math.max(5, Math.ceil(tot * 0.01));
        int unique = 0;
        for (Map.Entry<Integer,Integer> e : hSamp.entrySet())
            if (e.getValue() >= minPix) unique++;
        // Colourful images need stronger edges to count as a page
        double hueBoost = (unique >= 3) ? 1.5 : 1.0;
        // Three or more such bins mean contrast must exceed 3.0 and mean slope 1.5; otherwise 2.0
        // and 1.0.
        return (maxContrast > 2.0 * hueBoost) && (maxSlope > hueBoost * 1.0);
    }

    public static int countHueSamples(HashMap<Integer,Integer> hSamp, Bitmap bmp, int x1, int y1, int x2, int y2) {
        int cnt = 0;
        // 512 evenly spaced samples including both ends, whatever the line length.
        int steps = Math.max(2, 512);
        for (int i=0;i<steps;i++){
            float t = (float)i/(steps-1);
            int x = Math.round(x1 + t*(x2-x1));
            int y = Math.round(y1 + t*(y2-y1));
            if (x < 0 || x >= bmp.getWidth() || y < 0 || y >= bmp.getHeight()) continue;
            int px = bmp.getPixel(x,y);
            float[] hsv = new float[3];
            Color.colorToHSV(px, hsv);
            // Low-saturation pixels have no dependable hue, so they count toward neither the bins
            // nor the total.
            if (hsv[1] < 0.3f) continue;
            // 15-degree hue bins
            int bin = (int) Math.floor(hsv[0] / 15);
            // Hue spans 0 to under 360, giving bins 0 to 23; a hue of 200 lands in bin 13.
            hSamp.put(bin, hSamp.getOrDefault(bin,0)+1);
            cnt++;
        }
        return cnt;
    }

    public static ScanLineStats scanLineProfile(Bitmap bmp, int x0,int y0,int x1,int y1){
        ArrayList<Integer> sums = new ArrayList<>();
        int dx = Math.abs(x1-x0), dy=-Math.abs(y1-y0), err=dx+dy;
        double d = Math.hypot(x1-x0, y1-y0);
        int maxSamples = 512;
        int steps = Math.max(dx, -dy);
        // Thins long lines: a 2000x1000 diagonal walks 1999 steps, giving stride 3 and about 667
        // samples.
        int stride = Math.max(1, steps / maxSamples);
        int sx = x0<x1 ? 1 : -1, sy = y0<y1 ? 1 : -1;
        int idx=0;
        // Bresenham walk, sampling the brightness of every stride-th pixel
        while(true){
            if(idx%stride==0 && x0>=0 && x0<bmp.getWidth() && y0>=0 && y0<bmp.getHeight()){
                int px = bmp.getPixel(x0, y0);
                int s = Color.red(px)+Color.green(px)+Color.blue(px);
                sums.add(s);
            }
            idx++;
            if (x0==x1 && y0==y1) break;
            int e2 = 2*err;
            if(e2 > dy){ err+=dy; x0+=sx; }
            if(e2 < dx){ err+=dx; y0+=sy; }
        }
        // Fewer than three in-bounds samples yield all-zero stats and leave the shared lists
        // untouched.
        if (sums.size() < 3) return new ScanLineStats(0,0,0,0,0);
        peaks.clear(); valleys.clear(); slopes.clear();
        ArrayList<Integer> smooth = new ArrayList<>();
        // Three-tap moving average with integer division; the end samples average two values.
        for (int i=0;i<sums.size();i++){
            int a = Math.max(0, i-1), b = Math.min(sums.size()-1, i+1);
            int acc = 0, c = 0;
            for (int j=a;j<=b;j++){ acc += sums.get(j); c++; }
            smooth.add(acc/c);
        }
        // Pixels per smoothed sample, so slopes are brightness per pixel whatever the stride.
        double step = (smooth.size() > 1) ? (d/(smooth.size()-1)) : 0.0;
        for(int i=1;i<smooth.size()-1;i++){
            int prev=smooth.get(i-1), curr=smooth.get(i), nxt=smooth.get(i+1);
            // Strict comparisons skip flat plateaus. Each peak pairs with the first later strict
            // local minimum; a peak without one adds no slope.
            if(curr>prev && curr>nxt){
                peaks.add(curr);
                for(int j=i+1;j<smooth.size()-1;j++){
                    if(smooth.get(j)<smooth.get(j-1) && smooth.get(j)<smooth.get(j+1)){
                        double slope = (double)(curr - smooth.get(j)) / Math.max((j-i)*step, 1e-6);
                        slopes.add(slope);
                        break;
                    }
                }
            }
            if(curr<prev && curr<nxt){
                valleys.add(curr);
                for(int j=i+1;j<smooth.size()-1; j++){
                    if(smooth.get(j)>smooth.get(j-1) && smooth.get(j)>smooth.get(j+1)) break;
                }
            }
        }
        double avgPeak = peaks.isEmpty() ? 0 : peaks.stream().mapToInt(Integer::intValue).average().orElse(0);
        double avgValley = valleys.isEmpty() ? 0 : valleys.stream().mapToInt(Integer::intValue).average().orElse(0);
        double contrast = (peaks.isEmpty() || valleys.isEmpty()) ? 0 : (avgPeak - avgValley);
        double meanSlope = slopes.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double highSlope = 0.0;
        if (!slopes.isEmpty()) {
            ArrayList<Double> sorted = new ArrayList<>(slopes);
            Collections.sort(sorted);
            // About the 60th percentile: five slopes give index ceil(3)-1 = 2, the third smallest.
            int qIndex = Math.max(0, (int) Math.ceil(sorted.size() * 0.6) - 1);
            highSlope = sorted.get(qIndex);
        }
        return new ScanLineStats(peaks.size(), valleys.size(), contrast, meanSlope, highSlope);
    }
}
