/*
 * Static helpers that turn an Android Bitmap into an OpenCV Mat, run one processing pipeline and
 * return a new Bitmap or geometry. The text path runs detectTextRegions, which binarizes, joins
 * characters into line blobs and filters their bounding Rects, then passes them to
 * drawTextBoundingBoxes; detectAndDrawTextRegions and getTextQuadrilaterals reuse that ScanResult.
 * The line path feeds the Mat from find_lines into find_largest_quadrilateral, which intersects
 * the longest segments. The other methods are standalone filters: reddish-pixel masking onto
 * white, small-spot removal, darkening, difference-of-Gaussians, unsharp masking and edge
 * brightening. The class holds no fields; each call allocates its own Mats.
 */
package com.sydalio.iscan;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OpenCVUtil {
    /**
     * detect text region in pictures
     * @param bitmap picture
     * @return ScanResult item is Rect which is Region, bitmap is bitmap has boxes
     */
    public static ScanResult detectTextRegions(Bitmap bitmap) {
        // A null bitmap yields an empty item list and a null bitmap; with no bitmap there is
        // nothing to size the area limits by.
        if (bitmap == null)
            return new ScanResult(new ArrayList<>(), null);

        Mat srcMat = new Mat();
        // bitmapToMat fills a 4-channel RGBA Mat for ARGB_8888 input, so the alpha channel is
        // dropped next so that RGB2GRAY sees plain color.
        Utils.bitmapToMat(bitmap, srcMat);

        Mat colorMat = new Mat();
        if (srcMat.channels() == 4) {
            Imgproc.cvtColor(srcMat, colorMat, Imgproc.COLOR_RGBA2RGB);
        } else {
            srcMat.copyTo(colorMat);
        }
        srcMat.release();

        Mat grayMat = new Mat();
        Imgproc.cvtColor(colorMat, grayMat, Imgproc.COLOR_RGB2GRAY);

        Mat blurMat = new Mat();
        // A small 3x3 blur suppresses pixel noise before the local threshold; sigma 0 lets OpenCV
        // derive it from the kernel size.
        Imgproc.GaussianBlur(grayMat, blurMat, new Size(3, 3), 0);

        Mat binaryMat = new Mat();
        // Each pixel is compared with the Gaussian-weighted mean of its 11x11 neighborhood minus
        // 2; the inverted output makes dark ink 255 on a 0 background, the polarity findContours
        // treats as foreground.
        Imgproc.adaptiveThreshold(blurMat, binaryMat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 11, 2);

        Mat closeMat = new Mat();
        Mat kernelClose = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
        // A 3x3 closing fills pinholes and hairline breaks inside strokes so one character stays
        // one blob.
        Imgproc.morphologyEx(binaryMat, closeMat, Imgproc.MORPH_CLOSE, kernelClose);

        // a wide horizontal kernel joins characters into text lines
        Mat dilateMat = new Mat();
        Mat kernelDilate = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(25, 1));
        // Because this is a closing rather than a bare dilation, horizontal gaps narrower than the
        // 25-pixel kernel are bridged while blobs shrink back close to their outer extent, so line
        // height is barely changed.
        Imgproc.morphologyEx(closeMat, dilateMat, Imgproc.MORPH_CLOSE, kernelDilate);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outermost contours, so holes inside letters such as o or e do
        // not yield extra boxes.
        Imgproc.findContours(dilateMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint> filteredContours = new ArrayList<>();
        List<Rect> items = new ArrayList<>();

        // Limits scale with image area: for 1000x2000 (2,000,000 pixels) minArea is 200 and
        // maxArea 1,000,000. contourArea below measures the polygon, not its bounding box.
        double minArea = bitmap.getWidth() * bitmap.getHeight() * 0.0001;
        double maxArea = bitmap.getWidth() * bitmap.getHeight() * 0.5;

        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);
            Rect boundingRect = Imgproc.boundingRect(contour);

            // minimum maximum size
            if (area > minArea && area < maxArea) {
                // min clensize
                if (boundingRect.width > 10 && boundingRect.height > 5) {
                    // max clensize
                    if (boundingRect.width < bitmap.getWidth() * 0.9 &&
                            boundingRect.height < bitmap.getHeight() * 0.9) {
                        // aspect ratio
                        double aspectRatio = (double) boundingRect.width / boundingRect.height;

                        // The width/height ratio keeps wide line-shaped boxes: 300x20 gives 15 and
                        // is kept, 20x60 gives 0.33 and is rejected.
                        if (aspectRatio > 0.5 && aspectRatio < 20) {
                            filteredContours.add(contour);
                            // items keeps rectangles in the order findContours returned their
                            // contours; that order carries through to ScanResult and
                            // getTextQuadrilaterals.
                            items.add(boundingRect);
                        }
                    }
                }
            }
        }

        // When items is empty, drawTextBoundingBoxes hands back the input bitmap itself, so the
        // result may be the very same instance as the argument.
        Bitmap resultBitmap = drawTextBoundingBoxes(bitmap, items);

        //释放
        colorMat.release();
        grayMat.release();
        blurMat.release();
        binaryMat.release();
        closeMat.release();
        dilateMat.release();
        kernelClose.release();
        kernelDilate.release();
        hierarchy.release();

        return new ScanResult(items, resultBitmap);
    }

    /**
     *
     * @param bitmap old picture
     * @return new picture has border
     */
    public static Bitmap detectAndDrawTextRegions(Bitmap bitmap) {
        ScanResult scanResult = detectTextRegions(bitmap);
        Bitmap resultBitmap = scanResult.bitmap;
        // The null case arises only for null input, so callers get either an annotated copy or the
        // original bitmap object.
        return resultBitmap != null ? resultBitmap : bitmap;
    }

    /**
     * draw boxes to pictures
     */
    public static Bitmap drawTextBoundingBoxes(Bitmap bitmap, List<Rect> boundingRects) {
        // These early returns give back the same Bitmap instance, not a copy.
        if (bitmap == null || boundingRects == null || boundingRects.isEmpty()) {
            return bitmap;
        }
        // Mat
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);

        Mat colorMat = new Mat();
        srcMat.copyTo(colorMat);

        //boxes color
        Scalar color = new Scalar(0, 255, 0);
        // Line thickness grows with the shorter side: 3000x4000 gives 6, 800x600 gives 1, and
        // anything under 500 pixels would give 0, clamped to 1.
        int thickness = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 500);

        for (Rect rect : boundingRects) {
            Imgproc.rectangle(
                    colorMat,
                    new Point(rect.x, rect.y),
                    new Point(rect.x + rect.width, rect.y + rect.height),
                    color,
                    thickness
            );
        }

        // The new bitmap matches the source size and config so matToBitmap can write colorMat into
        // it.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Utils.matToBitmap(colorMat, resultBitmap);

        srcMat.release();
        colorMat.release();

        return resultBitmap;
    }


    // 转换 Android Point 到 OpenCV Point
    public static org.opencv.core.Point toCvPoint(android.graphics.Point androidPoint) {
        // Fields are copied as-is; int coordinates widen to double without loss.
        return new org.opencv.core.Point(androidPoint.x, androidPoint.y);
    }

    // 转换 OpenCV Point 到 Android Point
    public static android.graphics.Point toAndroidPoint(org.opencv.core.Point cvPoint) {
        // The int cast truncates toward zero, so 3.9 becomes 3 and -0.5 becomes 0.
        return new android.graphics.Point((int) cvPoint.x, (int) cvPoint.y);
    }

    /**
     * 阈值分割: 去除彩色图中高饱和度的偏红像素, 输出白色背景的图像
     * @param sourceBitmap sourceBitmap
     * @param blurRadius 高斯模糊的标准差
     * @return new picture
     */
    public static Bitmap removeBackgroundCV(Bitmap sourceBitmap, double blurRadius) {
        if (sourceBitmap == null) {
            return null;
        }

        Mat srcMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, srcMat);

        Mat colorMat = new Mat();
        if (srcMat.channels() == 4) {
            Imgproc.cvtColor(srcMat, colorMat, Imgproc.COLOR_RGBA2RGB);
        } else {
            // clone gives colorMat its own data, so releasing srcMat below does not affect it.
            colorMat = srcMat.clone();
        }
        srcMat.release();

        Mat grayMat = new Mat();
        Imgproc.cvtColor(colorMat, grayMat, Imgproc.COLOR_RGB2GRAY);

        // threshold
        Mat binaryMat = new Mat();
        // A fixed global threshold: gray above 128 becomes 255 (paper), the rest 0 (ink).
        Imgproc.threshold(grayMat, binaryMat, 128, 255, Imgproc.THRESH_BINARY);

        Mat blurredMat = new Mat();
        // kernel size must be odd
        int kernelSize = (int) (blurRadius * 2) + 1;
        if (kernelSize % 2 == 0) {
            kernelSize += 1;
        }
        Size ksize = new Size(kernelSize, kernelSize);

        // blurRadius also serves as sigma; 0 gives a 1x1 kernel and so no smoothing.
        Imgproc.GaussianBlur(binaryMat, blurredMat, ksize, blurRadius);

        //threshold
        Mat maskMat = new Mat();
        // After the blur, only areas far from any ink stay above 248; the inverse threshold sets
        // those to 0 and everything else, ink plus a blurred halo around it, to 255. Mask 255
        // keeps the original color, 0 turns white.
        Imgproc.threshold(blurredMat, maskMat,248, 255, Imgproc.THRESH_BINARY_INV);

        int width = colorMat.cols();
        int height = colorMat.rows();

        byte[] data = new byte[1];
        byte[] dataColor = new byte[3];

        // saturation threshould
        final double satThreshold1 = 0.65; // high saturation
        final double satThreshold2 = 0.50; // medium saturation
        final int rgbDiffThreshold = 50; // RGB difference
        // blocks size
        final int blockSize = 10;

        // blocks grid
        boolean[][] blockMask = new boolean[(width / blockSize) + 1][(height / blockSize) + 1];

        //init grid
        for (int i = 0; i < (width / blockSize) + 1; i++) {
            for (int j = 0; j < (height / blockSize) + 1; j++) {
                blockMask[i][j] = false;
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // RGB
                colorMat.get(y, x, dataColor);
                int r = dataColor[0] & 0xFF;
                int g = dataColor[1] & 0xFF;
                int b = dataColor[2] & 0xFF;

                // HSV saturation from RGB
                float max = Math.max(Math.max(r, g), b);
                float min = Math.min(Math.min(r, g), b);
                float saturation = 0;
                if (max != 0) {
                    // Example: (230, 60, 50) gives (230 - 50) / 230 = 0.78, above 0.65; with r >
                    // 200 and g, b below 180 it takes the strong branch.
                    saturation = (max - min) / max;
                }

                // rgb diff
                boolean hasGoodRgbDistribution = r > 200 && g < r - rgbDiffThreshold && b < r - rgbDiffThreshold;

                // only when the rgb diff is big, remark the block
                if ((saturation > satThreshold1) && hasGoodRgbDistribution) {

                    // only allow to remove the outside blocks
                    maskMat.get(y, x, data);
                    // Only pixels still 0 in the mask, outside the ink halo, are switched on so
                    // their color is copied into the result; their block is flagged for the weaker
                    // test below.
                    if (data[0] == 0) {
                        data[0] = (byte) 255;
                        maskMat.put(y, x, data);

                        // find the current min block
                        int blockI = x / blockSize;
                        int blockJ = y / blockSize;
                        blockMask[blockI][blockJ] = true;
                    }
                }
                // remove weak outside blocks
                else if ((saturation > satThreshold2) && (r > 238)) {
                    // 检查是否属于已标记的块
                    if (blockMask[x / blockSize][y / blockSize]) {
                        // 只允许去除外围的像素
                        maskMat.get(y, x, data);
                        if (data[0] == 0) {
                            data[0] = (byte) 255;
                            maskMat.put(y, x, data);
                        }
                    }
                }
            }
        }

        // 应用mask到原图像（白色背景）
        Mat resultMat = new Mat(colorMat.size(), colorMat.type(), new Scalar(255, 255, 255));
        // Where the mask is 255 the original color overwrites the white.
        colorMat.copyTo(resultMat, maskMat);

        Bitmap resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultMat, resultBitmap);

        colorMat.release();
        grayMat.release();
        binaryMat.release();
        blurredMat.release();
        maskMat.release();
        resultMat.release();

        return resultBitmap;
    }

    /**
     * 去除小于指定面积的连通区域（孤立小点），用白色填充
     *
     * @param sourceBitmap 源图像
     * @param minSize 最小面积
     * @return 处理后的图像
     */
    public static Bitmap removeSmallSpotsCV3(Bitmap sourceBitmap, int minSize) {
        if (sourceBitmap == null) {
            return null;
        }
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();

        //原图Mat
        Mat srcMat = new Mat(h, w, CvType.CV_8UC3);
        Utils.bitmapToMat(sourceBitmap, srcMat);
        Mat grayMat = new Mat();
        if (srcMat.channels() > 1) {
            Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGB2GRAY);
        } else {
            grayMat = srcMat.clone();
        }

        Mat binaryMat = new Mat();
        // With THRESH_OTSU the 0 threshold is ignored and chosen from the histogram; the inversion
        // makes dark spots 255 so they become labeled components.
        Imgproc.threshold(grayMat, binaryMat, 0, 255, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);

        //connectedComponentsWithStats
        Mat labels = new Mat();
        Mat stats = new Mat();
        Mat centroids = new Mat();
        // Label 0 is the background; stats has one row per label and column 4 holds the
        // component's pixel count.
        int numLabels = Imgproc.connectedComponentsWithStats(binaryMat, labels, stats, centroids);
        Mat resultMat = srcMat.clone();

        //remove small spots
        for (int i = 1; i < numLabels; i++) {
            double area = stats.get(i, 4)[0];
            // Example: with minSize 20 a 12-pixel speck is painted white while a 30-pixel stroke
            // stays.
            if (area < minSize) {
                Mat mask = new Mat();
                // mask is 255 exactly where labels equals i, so setTo whitens that one component
                // in resultMat, opaque where bitmapToMat gave four channels.
                Core.compare(labels, new Scalar(i), mask, Core.CMP_EQ);
                resultMat.setTo(new Scalar(255, 255, 255, 255), mask);
                mask.release();
            }
        }

        //转换为Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultMat, resultBitmap);

        srcMat.release();
        grayMat.release();
        binaryMat.release();
        labels.release();
        stats.release();
        centroids.release();
        resultMat.release();

        return resultBitmap;
    }

    public static Bitmap vividImage(Bitmap bmp) {
        Mat src = new Mat(); // original mat
        Mat rgb = new Mat(); // converted mat RGB
        Mat filter = new Mat(); // for bilateralFilter result

        Utils.bitmapToMat(bmp, src);
        Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB);
        // filtering (paper enhancement) the mat(image)
        Imgproc.bilateralFilter(rgb, filter, 2, 75, 75);

        // x walks rows and y columns, matching get(row, col).
        for (int x = 0; x < filter.rows(); x++) {
            for (int y = 0; y < filter.cols(); y++) {
                double rgb2[] = filter.get(x, y);
                // Formula for calculate pixel values of GRAYSCALE IMAGE
                double gray = (0.299 * rgb2[0]) + (0.587 * rgb2[1]) + (0.114 * rgb2[2]);
                if (gray < 80) {
                    rgb2[0] = 0.5 * rgb2[0];
                    rgb2[1] = 0.5 * rgb2[1];
                    rgb2[2] = 0.5 * rgb2[2];
                    filter.put(x, y, rgb2);
                }
            }
        }

        Bitmap finalImage = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Utils.matToBitmap(filter, finalImage);
        src.release();
        rgb.release();
        filter.release();
        return finalImage;
    }

    public static Bitmap vividImage2(Bitmap bmp) {
        Mat src = new Mat(); // original mat
        Mat rgb = new Mat(); // converted mat RGB

        Utils.bitmapToMat(bmp, src);
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB);
        } else {
            src.copyTo(rgb);
        }
        src.release();


        // Blur and gain scale with the longest side relative to 4096: at 4096 sigmas are 1.3 and
        // 2.5 and gain 5.0; at 2048 they are 0.65, 1.25 and 2.5.
        final int max_dim = Math.max(bmp.getWidth(), bmp.getHeight());

        // 随图像尺寸缩放的模糊参数
        final double sigma1 = 1.3 * max_dim / 4096;
        final double sigma2 = 2.5 * max_dim / 4096;

        // 第一次高斯模糊
        Mat blur1 = new Mat();
        // Size(0, 0) lets OpenCV derive the kernel size from sigma.
        Imgproc.GaussianBlur(rgb, blur1, new org.opencv.core.Size(0, 0), sigma1);

        // 第二次高斯模糊
        Mat blur2 = new Mat();
        // blur2 blurs blur1 again, so it is smoother than blur1 and their difference keeps
        // mid-scale detail.
        Imgproc.GaussianBlur(blur1, blur2, new org.opencv.core.Size(0, 0), sigma2);

        // DoG增益
        final double gain = 5.0 * max_dim / 4096;

        // 计算DoG (Difference of Gaussians)
        Mat dog = new Mat();
        // The result equals blur1 + gain * (blur1 - blur2), clamped to 0..255: with gain 5, blur1
        // 200 and blur2 190 give 250, while blur1 100 and blur2 120 give 0.
        Core.addWeighted(blur1, 1.0 + gain, blur2, -gain, 0.0, dog);


        Bitmap finalImage = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Utils.matToBitmap(dog, finalImage);
        rgb.release();
        blur1.release();
        blur2.release();
        dog.release();
        return finalImage;
    }

    public static Bitmap vividImage3(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        Mat src = new Mat(); // 原始Mat
        Mat rgb = new Mat(); // 转换Mat RGB

        Utils.bitmapToMat(bmp, src); // 将Bitmap转为Mat

        // 判断颜色格式并转换
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB); // 若是4通道（RGBA），转换为RGB
        } else {
            src.copyTo(rgb); // 若已经是3通道（RGB），直接复制
        }
        src.release(); // 释放原始Mat

        // USM锐化处理 (Unsharp Masking)
        final double sigma = 180;  // 高斯模糊的标准差，值越大，模糊程度越大
        final double amount = 2.92; // 锐化强度，值越大，图像越锐化

        // 使用OpenCV的GaussianBlur进行模糊
        Mat blur = new Mat();
        // With sigma 180 the blur approximates large-scale brightness rather than fine detail.
        Imgproc.GaussianBlur(rgb, blur, new org.opencv.core.Size(0, 0), sigma); // 高斯模糊

        // 创建锐化后的结果Mat
        Mat sharpened = new Mat();
        // The result equals rgb + 1.92 * (rgb - blur), clamped to 0..255: pixel 150 over blur 140
        // becomes 169, pixel 100 over blur 140 becomes 23.
        Core.addWeighted(rgb, amount, blur, 1.0 - amount, 0, sharpened); // USM锐化

        // 转换回Bitmap并返回处理结果
        Bitmap finalImage = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Utils.matToBitmap(sharpened, finalImage);

        rgb.release(); // 释放RGB Mat
        blur.release(); // 释放模糊后的Mat
        sharpened.release(); // 释放锐化后的Mat

        return finalImage;
    }



    public static Bitmap vividImage4(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        Mat src = new Mat(); // 原始Mat
        Mat rgb = new Mat(); // 转换Mat RGB

        // 将Bitmap转为Mat
        Utils.bitmapToMat(bmp, src);

        // 判断颜色格式并转换为RGB
        if (src.channels() == 4) {
            Imgproc.cvtColor(src, rgb, Imgproc.COLOR_RGBA2RGB); // 若是RGBA，转换为RGB
        } else {
            src.copyTo(rgb); // 若已经是RGB，直接复制
        }
        src.release(); // 释放原始Mat

        // 转为灰度图像
        Mat gray = new Mat();
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);

        // 使用Otsu二值化来分割前景和背景
        Mat mask = new Mat();
        // With the inverted Otsu threshold, pixels darker than the chosen level are 255 in mask.
        Imgproc.threshold(gray, mask, 0, 255, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);

        // 定义一个结构元素（卷积核）用于做微小边缘膨胀
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));

        // 使用膨胀操作扩展前景区域
        Mat dilatedMask = new Mat();
        Imgproc.dilate(mask, dilatedMask, kernel, new org.opencv.core.Point(-1, -1), 1); // dilation with 3x3 kernel

        // 减去原始mask，提取边缘带（只留下扩展出的边缘）
        Mat edgeMask = new Mat();
        // Dilating once with a 3x3 kernel grows the dark region by one pixel, so the difference is
        // a one-pixel ring just outside it.
        Core.subtract(dilatedMask, mask, edgeMask); // 获取扩展出的微小边缘区域

        // 遍历扩展出的边缘区域，选择颜色并应用亮化公式
        Mat nonZeroLocations = new Mat();
        // findNonZero yields one row per ring pixel, each holding its (x, y) coordinates.
        Core.findNonZero(edgeMask, nonZeroLocations); // 获取边缘区域的所有非零像素

        // 亮化系数
        double brightnessFactor = 0.3; // 控制亮度提升的比例

        // 正面背景中心的颜色（这里假设是白色）
        double[] centerColor = {255, 255, 255}; // 正面中心是白色

        // 为每个背景选择对应颜色并进行亮化
        if (!nonZeroLocations.empty()) {
            for (int i = 0; i < nonZeroLocations.rows(); i++) {
                double[] pt = nonZeroLocations.get(i, 0); // 获取每个非零点位置
                int x = (int) pt[0];
                int y = (int) pt[1];

                double[] backgroundColor = null;

                // 在3x3邻域内逐行查找第一个mask非零的像素
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;

                        // 确保坐标在范围内
                        if (nx >= 0 && nx < mask.cols() && ny >= 0 && ny < mask.rows()) {
                            // 如果Mask值非零
                            if (mask.get(ny, nx)[0] > 0) {
                                // 获取该像素颜色
                                backgroundColor = rgb.get(ny, nx);
                                break;
                            }
                        }
                    }
                    if (backgroundColor != null) {
                        break; // 一旦找到背景颜色，跳出循环
                    }
                }

                // 如果找不到合适的背景颜色，使用当前像素颜色
                if (backgroundColor == null) {
                    backgroundColor = rgb.get(y, x);
                }

                // 执行亮化增量公式：比如新颜色 = 原颜色 * (1 - brightnessFactor) + 新颜色 * brightnessFactor
                double[] newColor = new double[3];
                // Blends 70% of that color with 30% white: dark (20, 20, 20) becomes 20*0.7 +
                // 255*0.3, about 90.5, per channel.
                newColor[0] = backgroundColor[0] * (1 - brightnessFactor) + centerColor[0] * brightnessFactor;
                newColor[1] = backgroundColor[1] * (1 - brightnessFactor) + centerColor[1] * brightnessFactor;
                newColor[2] = backgroundColor[2] * (1 - brightnessFactor) + centerColor[2] * brightnessFactor;

                // 应用该颜色到当前像素
                rgb.put(y, x, newColor);
            }
        }

        // 将结果转换回Bitmap
        Bitmap finalImage = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Utils.matToBitmap(rgb, finalImage);

        // 释放所有Mat
        gray.release();
        mask.release();
        kernel.release();
        dilatedMask.release();
        edgeMask.release();
        nonZeroLocations.release();
        rgb.release();

        return finalImage;
    }
    /**
     * line detect using probabilistic hough transform
     * @param bitmap sourece bitmap
     * @return mat contains line detection result
     */
    public static Mat find_lines(Bitmap bitmap){
        if(bitmap == null)
            return new Mat();


        // 1. 将 Bitmap 转换为 Mat
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);

        // 1.1 将图片转换为灰度图
        Mat grayMat = new Mat();
        // The gray conversion accepts the 4-channel Mat that bitmapToMat produces.
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);

        // 1.2 高斯模糊去噪
        Mat blurredMat = new Mat();
        Imgproc.GaussianBlur(grayMat, blurredMat, new Size(5, 5), 0);

        // 1.3 使用 Canny 边缘检测
        Mat edges = new Mat();
        int lowThreshold = 50, highThreshold = 150; // 低阈值和高阈值
        // Gradients above 150 start edges; those between 50 and 150 are kept only when connected
        // to a strong edge.
        Imgproc.Canny(blurredMat, edges, lowThreshold, highThreshold);

        // 2. 使用霍夫变换检测直线
        int rho = 1; // 像素距离精度
        double theta = Math.PI / 180; // 角度精度
        int threshold = 50; // 阈值
        int minLineLength = 50; // 最小线长
        int maxLineGap = 10; // 最大线间隙

        Mat lines = new Mat();
        // Each row of lines holds one segment as (x1, y1, x2, y2); segments need 50 votes and 50
        // pixels of length, and gaps up to 10 pixels are bridged.
        Imgproc.HoughLinesP(edges, lines, rho, theta, threshold, minLineLength, maxLineGap);

        srcMat.release();
        grayMat.release();
        blurredMat.release();
        edges.release();

        // The caller owns the returned Mat; it is empty when the bitmap is null or no segment
        // passes.
        return lines;
    }

    /** 按线段长度从大到小比较 */
    public static int compareHypotenuse(double[] a, double[] b) {
        return lambdaCompareHypotenuse(a, b);
    }
    private static int lambdaCompareHypotenuse(double[] a, double[] b) {
        double hypotenuseA = Math.hypot(a[2] - a[0], a[3] - a[1]);
        double hypotenuseB = Math.hypot(b[2] - b[0], b[3] - b[1]);
        // 由大到小排序
        return Double.compare(hypotenuseB, hypotenuseA);
    }

    /**
     * 从最长的线段中找出交点围成的面积最大的四边形
     *
     * @param lines lines
     * @return list of points
     */
    public static List<org.opencv.core.Point> find_largest_quadrilateral(Mat lines) {
        if (lines.empty() || lines.rows() == 0) return new ArrayList<>();

        List<double[]> linesList = new ArrayList<>();

        // 将线段添加到列表中
        for (int i = 0; i < lines.rows(); i++) {
            // Each row is read as a 4-element endpoint array in the layout find_lines produces.
            linesList.add(lines.get(i, 0));
        }

        // 按照线段的长度排序（长度长的在前）
        Collections.sort(linesList, (a, b) -> compareHypotenuse(a, b));

        // 截取前10条最长的线段
        List<double[]> topLines = linesList.subList(0, Math.min(linesList.size(), 10));

        double maxArea = 0;
        org.opencv.core.Point[] bestPoints = new org.opencv.core.Point[4];
        boolean found = false;

        // 查找四边形
        if (topLines.size() < 4) {
            return new ArrayList<>();
        }


        for (int j = 0; j < topLines.size(); j++) {
            for (int k = j + 1; k < topLines.size(); k++) {
                for (int l = k + 1; l < topLines.size(); l++) {
                    for (int m = l + 1; m < topLines.size(); m++) {
                        double[][] currentLines = new double[][]{
                                topLines.get(j),
                                topLines.get(k),
                                topLines.get(l),
                                topLines.get(m)
                        };

                        List<org.opencv.core.Point> points = new ArrayList<>();
                        // 计算四边形的顶点
                        for (int i = 0; i < 4; i++) {
                            for (int j2 = i + 1; j2 < 4; j2++) {
                                // Intersections are of the infinite lines, so points may lie
                                // outside the segments or the image.
                                org.opencv.core.Point p = getIntersection(currentLines[i], currentLines[j2]);
                                if (p != null) {
                                    points.add(p);
                                }
                            }
                        }
                        // 将当前四个点组成的四边形计算面积
                        if (points.size() >= 4) {
                            MatOfPoint matOfPoints = new MatOfPoint();
                            matOfPoints.fromList(points);
                            MatOfInt hull = new MatOfInt();
                            // The hull comes back as indices into the point list; only
                            // combinations whose hull has exactly 4 vertices are considered.
                            Imgproc.convexHull(matOfPoints, hull, false);
                            if (hull.rows() == 4) {
                                // 计算面积
                                int[] hullArray = hull.toArray();
                                org.opencv.core.Point[] hullPoints = new org.opencv.core.Point[hullArray.length];
                                org.opencv.core.Point[] pointsArray = matOfPoints.toArray();
                                for (int i0 = 0; i0 < hullArray.length; i0++) {
                                    // hullPoints holds those four vertices in hull order and
                                    // becomes the returned shape.
                                    hullPoints[i0] = pointsArray[hullArray[i0]];
                                }

                                // The area is that of the four hull vertices in hull order.
                                MatOfPoint hullMat = new MatOfPoint(hullPoints);
                                double area = Imgproc.contourArea(hullMat);
                                hullMat.release();
                                if (area > maxArea) {
                                    maxArea = area;
                                    bestPoints = hullPoints;
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Arrays.asList returns a fixed-size list backed by bestPoints.
        if (found)
            return Arrays.asList(bestPoints);
        else
            return new ArrayList<>();
    }

    // 计算两条线段所在直线的交点
    private static org.opencv.core.Point getIntersection(double[] ab1, double[] ab2) {
        double x1 = ab1[0], y1 = ab1[1];
        double x2 = ab1[2], y2 = ab1[3];
        double x3 = ab2[0], y3 = ab2[1];
        double x4 = ab2[2], y4 = ab2[3];

        double denom = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // Only an exactly zero determinant counts as parallel; nearly parallel lines give very
        // distant points.
        if (denom == 0) return null; // 平行，返回null

        // t is the position along the first line, 0 at its start and 1 at its end. Example:
        // (0,0)-(2,0) and (1,-1)-(1,1) give denom 4, t = 0.5, point (1, 0).
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / denom;
        double x = x1 + t * (x2 - x1);
        double y = y1 + t * (y2 - y1);

        return new org.opencv.core.Point(x, y);
    }


    public static List<List<Point>>  getTextQuadrilaterals(Bitmap bitmap) {
        ScanResult scanResult = detectTextRegions(bitmap);

        //final output
        List<List<Point>>  quadrilaterals = new ArrayList<>();
        // A null bitmap yields no items and so an empty list.
        for (Rect rect : scanResult.items) {
            List<Point> quadrilateral = new ArrayList<>();
            // Corners go top-left, top-right, bottom-right, bottom-left: x=10, y=20, width 100,
            // height 30 gives (10,20), (110,20), (110,50), (10,50).
            quadrilateral.add(new Point(rect.x, rect.y));
            quadrilateral.add(new Point(rect.x + rect.width, rect.y));
            quadrilateral.add(new Point(rect.x + rect.width, rect.y + rect.height));
            quadrilateral.add(new Point(rect.x, rect.y + rect.height));
            quadrilaterals.add(quadrilateral);
        }
        return quadrilaterals;
    }
}
