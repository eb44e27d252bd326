/*
 * Draws a closed four-sided outline over the view, or a padded rectangle when it has no valid four
 * points. setPoints puts the corners in order (top-left, top-right, bottom-right, bottom-left)
 * through orderTLTRBRBL. It then stores separate deep copies in points, currentPoints,
 * targetPoints and lastStablePoints and asks for a redraw, and onDraw joins points in list order.
 * clear and setPoints with bad input null all four lists and cancel a running animator. Helpers
 * for frame-by-frame interpolation and for matching corner order against another quad live
 * alongside and share the same point lists.
 */
package com.sydalio.iscan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class QuadDrawingView extends View {
    private Paint paint;
    private Path path;
    /**
     * The list onDraw connects. Null or any size other than four makes it draw the fallback
     * rectangle; setPoints gives it its own copy, while updateAnimationFrame makes it share the
     * currentPoints list.
     */
    private List<Point> points;

    public QuadDrawingView(Context context) {
        super(context);
        init();
    }

    public QuadDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuadDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor ends here, so paint and path exist before the first onDraw; the same
        // 8-pixel cyan stroke draws both the quad and the fallback rectangle.
        paint = new Paint();
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        path = new Path();
    }
    // 提取公共方法：深拷贝单个点（Point -> new Point）
    private Point copyPoint(Point point) {
        return new Point(point.x, point.y);
    }
    // 提取公共方法：深拷贝点列表
    private List<Point> deepCopyPoints(List<Point> srcPoints) {
        // A null source gives an empty list, never null, so callers always get a fresh list they
        // can change without touching the source.
        List<Point> copyList = new ArrayList<>();
        if (srcPoints != null) {
            for (Point p : srcPoints) {
                copyList.add(copyPoint(p));
            }
        }
        return copyList;
    }

    /** 控制线框动画的总帧数 */
    private static final int ANIMATION_DURATION = 25;
    /** 是否启用动画效果（false则直接更新顶点，无过渡） */
    private static final boolean USE_ANIMATION = false; // 默认关闭
    /** 动画补间管理器（处理插值+动画执行） */
    private ValueAnimator animator;
    /** 动画当前顶点 */
    private List<Point> currentPoints;
    /** 动画目标顶点 */
    private List<Point> targetPoints;
    /** 最近一次稳定的顶点 */
    private List<Point> lastStablePoints;

    /**
     * 按“左上(TL) → 右上(TR) → 右下(BR) → 左下(BL)”的标准填充
     */
    private List<Point> orderTLTRBRBL(List<Point> pts) {
        // Works on a copy so the caller's list stays unchanged; a list that is not exactly four
        // points comes back as an unsorted copy.
        List<Point> result = deepCopyPoints(pts);
        if (result == null || result.size() != 4) return result;

        // 1. 计算中心点
        double sumX = 0, sumY = 0;
        for (Point p : result) {
            sumX += p.x;
            sumY += p.y;
        }
        double centerX = sumX / 4.0;
        double centerY = sumY / 4.0;

        // 2. 按顺时针角度排序顶点
        result.sort((p1, p2) -> {
            // With y growing downward, ascending atan2 runs left, top, right, bottom, which is
            // clockwise on screen. Example: square (0,0),(10,0),(10,10),(0,10) has center (5,5)
            // and angles -3π/4, -π/4, π/4, 3π/4, so the order stays TL, TR, BR, BL.
            double angle1 = Math.atan2(p1.y - centerY, p1.x - centerX);
            double angle2 = Math.atan2(p2.y - centerY, p2.x - centerX);
            if (angle1 < angle2) return -1;
            if (angle1 > angle2) return 1;

            // 角度相同时，按距离排序（保证稳定）
            double dist1 = (p1.x - centerX) * (p1.x - centerX) + (p1.y - centerY) * (p1.y - centerY);
            double dist2 = (p2.x - centerX) * (p2.x - centerX) + (p2.y - centerY) * (p2.y - centerY);
            return Double.compare(dist1, dist2);
        });

        // 3. 找到左上角顶点（y 最小 → x 最小）
        int topLeftIndex = 0;
        // The start corner is the smallest y, ties broken by smaller x. For a tilted quad this is
        // the topmost point, not always the leftmost one; in the square example (0,0) beats (10,0)
        // on x.
        for (int i = 1; i < 4; i++) {
            Point current = result.get(i);
            Point topLeft = result.get(topLeftIndex);
            if (current.y < topLeft.y || (current.y == topLeft.y && current.x < topLeft.x)) {
                topLeftIndex = i;
            }
        }

        // 4. 重新排列：从左上角开始
        List<Point> ordered = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            // Rotates the clockwise list so it starts at the chosen corner while keeping
            // direction, e.g. topLeftIndex 2 gives indices 2, 3, 0, 1.
            ordered.add(copyPoint(result.get((topLeftIndex + i) % 4)));
        }

        return ordered;
    }

    /**
     * 动画每帧回调：按插值比例从起始顶点向目标顶点更新当前顶点并重绘
     */
    private void updateAnimationFrame(List<Point> startPoints, ValueAnimator animation) {
        // The animator must produce Float values. Each coordinate moves linearly, e.g. start x 0,
        // target x 100 and fraction 0.25 give x 25. startPoints, targetPoints and currentPoints
        // all need four entries.
        float fraction = (Float) animation.getAnimatedValue();
        for (int i = 0; i < 4; i++) {
            Point start = startPoints.get(i);
            Point target = targetPoints.get(i);
            int x = Math.round((target.x - start.x) * fraction + start.x);
            int y = Math.round((target.y - start.y) * fraction + start.y);
            currentPoints.get(i).x = x;
            currentPoints.get(i).y = y;
        }
        // points now aliases currentPoints, so later frames, which change currentPoints in place,
        // are what onDraw sees.
        points = currentPoints;
        invalidate();
    }

    /**
     * 递归生成索引数组的全排列，每得到一个完整排列时回调
     */
    private void permute(int[] perm, int k, List<Point> src, List<Point> dst, PermutationCallback callback) {
        // A full permutation is reached once every slot is fixed; for a four-element array the
        // callback fires 4! = 24 times.
        if (k == perm.length) {
            callback.onPermutation();
            return;
        }
        for (int i = k; i < perm.length; i++) {
            swap(perm, k, i);
            permute(perm, k + 1, src, dst, callback);
            // Swapping back restores the array so the next i at this depth starts from the same
            // order.
            swap(perm, k, i);
        }
    }

    /**
     * 尝试正向与反向的所有旋转，选总距离和最小的那个
     */
    private List<Point> permuteToMinimizeDistance(List<Point> src, List<Point> dst) {
        // Bad input is returned as the same list object, not a copy.
        if (src == null || dst == null || src.size() != 4 || dst.size() != 4)
            return src;

        // 尝试所有旋转（4种）
        double bestDist = Double.MAX_VALUE;
        int bestRot = 0;
        for (int rot = 0; rot < 4; rot++) {
            double dist = 0;
            for (int i = 0; i < 4; i++) {
                Point a = src.get((i + rot) % 4);
                Point b = dst.get(i);
                // The cast to double comes before the multiply, so large coordinate differences
                // cannot overflow int.
                dist += (double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y);
            }
            if (dist < bestDist) {
                bestDist = dist;
                bestRot = rot;
            }
        }

        // 尝试反向旋转（逆时针）：[0,3,2,1]
        int[] revOrder = {0, 3, 2, 1};
        double bestDistRev = Double.MAX_VALUE;
        int bestRotRev = 0;
        for (int rot = 0; rot < 4; rot++) {
            double dist = 0;
            for (int i = 0; i < 4; i++) {
                Point a = src.get(revOrder[(i + rot) % 4]);
                Point b = dst.get(i);
                dist += (double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y);
            }
            if (dist < bestDistRev) {
                bestDistRev = dist;
                bestRotRev = rot;
            }
        }

        // 选择更优的方向
        boolean useReverse = bestDistRev < bestDist;
        bestRot = useReverse ? bestRotRev : bestRot;

        // 构建结果
        List<Point> result = new ArrayList<>(4);
        if (!useReverse) {
            for (int i = 0; i < 4; i++) {
                result.add(copyPoint(src.get((i + bestRot) % 4)));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                result.add(copyPoint(src.get(revOrder[(i + bestRot) % 4])));
            }
        }
        return result;
    }

    private void swap(int[] arr, int i, int j) {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }


    private double totalSquaredDistance(List<Point> src, List<Point> dst, int[] perm) {
        // Pairs dst[i] with src[perm[i]] for the first four slots, e.g. perm {1,2,3,0} pairs
        // src[1] with dst[0]; perm needs four valid indices into src.
        double dist = 0;
        for (int i = 0; i < 4; i++) {
            Point a = src.get(perm[i]); // 使用 perm[i] 索引
            Point b = dst.get(i);
            dist += (double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y);
        }
        return dist;
    }

    /**
     * 清空所有绘制内容（外部调用）
     */
    public void clear() {
        // With points null, the next onDraw falls back to the padded rectangle.
        points = null;
        currentPoints = null;
        targetPoints = null;
        lastStablePoints = null;
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Points are joined in stored order, so the TL-TR-BR-BL ordering from setPoints keeps the
        // edges from crossing.
        if (points != null && points.size() == 4) {
            // 绘制四点连线的四边形
            path.reset();
            path.moveTo(points.get(0).x, points.get(0).y);
            path.lineTo(points.get(1).x, points.get(1).y);
            path.lineTo(points.get(2).x, points.get(2).y);
            path.lineTo(points.get(3).x, points.get(3).y);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // 如果没有点，绘制一个默认的矩形
            if (getWidth() > 0 && getHeight() > 0) {
                // The fallback rectangle is inset 10 pixels on every side and drawn only once the
                // view has a nonzero size.
                float padding = 10;
                canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding, paint);
            }
        }
    }

    public void setPoints(List<Point> srcPoints) {
        // Only a non-null list of exactly four points is accepted; null, three or five points all
        // go to the reset branch.
        if (srcPoints != null && srcPoints.size() == 4) {
                // 1. 标准化顶点顺序（TL-TR-BR-BL）
                List<Point> normalizedPoints = orderTLTRBRBL(srcPoints);
                // 2. 直接初始化所有核心列表，无动画逻辑
                currentPoints = deepCopyPoints(normalizedPoints);
                // Each field gets its own copy, so changing currentPoints in place never shifts
                // targetPoints or lastStablePoints.
                targetPoints = deepCopyPoints(normalizedPoints);
                points = deepCopyPoints(normalizedPoints);
                lastStablePoints = deepCopyPoints(normalizedPoints);
                invalidate();
        } else {
            // 无效输入时，清空所有状态并取消动画
            points = null;
            currentPoints = null;
            targetPoints = null;
            lastStablePoints = null;
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            invalidate();
        }
    }

}
