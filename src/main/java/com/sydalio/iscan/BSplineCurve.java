/*
 * Fits a clamped cubic B-spline to an ordered list of OpenCV points. The constructor derives
 * normalized chord-length parameters, a knot vector and a first set of control points picked
 * evenly from the input. evaluate and sample blend those control points with basis, the recursive
 * Cox-de Boor weights. fit refines the control points with a Levenberg-Marquardt trust-region
 * solve over a least-squares problem built from a BSplineFitModel on this curve, then writes the
 * result back into controlPoints. sample therefore gives the fitted curve only after fit has run.
 */
package com.sydalio.iscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.exception.ConvergenceException;
import org.opencv.core.Point;

import org.apache.commons.math3.exception.util.LocalizedFormats;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresFactory;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem.Evaluation;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.util.FastMath;
import org.apache.commons.math3.util.Incrementor;
import org.apache.commons.math3.util.Precision;

/**
 * B样条曲线计算
 * 用于对检测到的轮廓进行平滑曲线拟合
 */
public final class BSplineCurve {
    /**
     * Number of control points, always 4 to 9 once constructed; it sets the knot-vector length
     * (controlCount + 4) and how many entries evaluate reads from its point list.
     */
    public final int controlCount;
    public final List points;
    /**
     * Per-point parameter from 0 to 1: the polyline length up to that point divided by the total
     * length.
     */
    public final double[] chordParams;
    public final double[] knots;
    /**
     * Control points, controlCount entries; they start as the same Point objects picked from
     * points and are overwritten in place by fit.
     */
    public final ArrayList<Point> controlPoints;

    /**
     * @param points        输入点集
     * @param requestedCount 期望的控制点数量 (4-9)
     */
    public BSplineCurve(List points, int requestedCount) {
        // Any count outside 4..9 falls back to 9, so both 3 and 12 give 9 control points; a cubic
        // needs at least four.
        int control = requestedCount;
        if (requestedCount < 4 || requestedCount > 9) {
            control = 9;
        }

        this.points = points;
        this.controlCount = control;

        int n = points.size();
        // Needs at least one point, since an empty list makes n - 1 negative for this allocation;
        // with one point the chord array is empty and params is just [0].
        double[] chord = new double[n - 1];
        double sum = 0.0d;
        for (int i = 0; i < n - 1; i++) {
            double dx = ((Point) points.get(i + 1)).x - ((Point) points.get(i)).x;
            double dy = ((Point) points.get(i + 1)).y - ((Point) points.get(i)).y;
            chord[i] = Math.sqrt(dx * dx + dy * dy);
            sum += chord[i];
        }

        // Running sum over total length; for (0,0), (3,4), (3,10) the chords are 5 and 6, giving
        // 0, 5/11, 1.
        double cumulative = 0.0d;
        double[] params = new double[n];
        params[0] = 0.0d;
        for (int i = 0; i < n - 1; i++) {
            cumulative += chord[i];
            params[i + 1] = cumulative / sum;
        }
        this.chordParams = params;

        // Knot vector of length control + 4: three zeros, then control - 2 values i / (control -
        // 3), then three ones. For control = 5 this is 0,0,0,0,0.5,1,1,1,1, so each end knot
        // repeats four times and the curve is clamped to the first and last control points.
        int degree = 3;
        int effectiveControl = control - degree;
        int internal = control - degree + 1;
        double[] knotVector = new double[control + degree + 1];

        int idx = 0;
        for (int i = 0; i < degree; i++) {
            knotVector[idx] = 0.0d;
            idx++;
        }
        for (int i = 0; i < internal; i++) {
            knotVector[idx] = (double) i / (double) effectiveControl;
            idx++;
        }
        for (int i = 0; i < degree; i++) {
            knotVector[idx] = 1.0d;
            idx++;
        }
        this.knots = knotVector;

        ArrayList<Point> sampled = new ArrayList<>();
        List originalPoints = this.points;
        int ptCount = originalPoints.size();
        // Picks control points spread evenly by index with Math.round; for 101 points and 9
        // controls, i = 1 gives 12.5, which rounds to 13, and i = 8 gives the last point, 100.
        for (int i = 0; i < control; i++) {
            int sampleIdx = (int) Math.round((double) i * (double) (ptCount - 1) / (double) (control - 1));
            sampled.add((Point) originalPoints.get(sampleIdx));
        }
        this.controlPoints = sampled;
    }

    /** B样条基函数 (Cox-de Boor 递推) */
    public static double basis(int i, int u, double t, double[] knots) {
        if (u == 0) {
            if (knots[i] <= t && t < knots[i + 1]) {
                return 1.0d;
            } else {
                return 0.0d;
            }
        } else {
            double denom1 = knots[i + u] - knots[i];
            double term1 = 0.0d;
            if (denom1 > 0.0d) {
                term1 = ((t - knots[i]) / denom1) * basis(i, u - 1, t, knots);
            }
            double denom2 = knots[i + u + 1] - knots[i + 1];
            double term2 = 0.0d;
            if (denom2 > 0.0d) {
                term2 = ((knots[i + u + 1] - t) / denom2) * basis(i + 1, u - 1, t, knots);
            }
            return term1 + term2;
        }
    }

    /**
     * Takes u = i / count, so count = 4 gives 0, 0.25, 0.5, 0.75 and u stays below 1.
     */
    public final ArrayList sample(int count) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < count; i++) {
            double u = (double) i / (double) count;
            result.add(evaluate(this.controlPoints, u));
        }
        return result;
    }

    /**
     * Sums pts[i] weighted by the cubic basis for each i below controlCount, so pts needs at least
     * controlCount entries; the sums are float and are rounded after each term.
     */
    public final Point evaluate(ArrayList pts, double t) {
        float px = 0.0f;
        float py = 0.0f;
        for (int i = 0; i < this.controlCount; i++) {
            double basisVal = basis(i, 3, t, this.knots);
            px = (float) ((double) px + (double) ((Point) pts.get(i)).x * basisVal);
            py = (float) ((double) py + (double) ((Point) pts.get(i)).y * basisVal);
        }
        return new Point(px, py);
    }

    /** 用 Levenberg-Marquardt 最小二乘法调整控制点的位置 */
    public final void fit() {
        int N = this.controlCount;
        // Parameters interleave coordinates as [x0, y0, x1, y1, ...], length 2 * controlCount, and
        // are read back in the same order at the end.
        double[] initialX = new double[N * 2];
        for (int i = 0; i < N; i++) {
            initialX[i * 2] = this.controlPoints.get(i).x;
            initialX[i * 2 + 1] = this.controlPoints.get(i).y;
        }
        BSplineFitModel model = new BSplineFitModel(this);
        // Zero vector with two entries per input point; its dimension is the row count irmin,
        // while the interleaved control coordinates give the column count jcount.
        double[] observedValues = new double[this.points.size() * 2];
        Arrays.fill(observedValues, 0.0d);
        ArrayRealVector start = new ArrayRealVector(initialX, false);
        ArrayRealVector observed = new ArrayRealVector(observedValues, false);
        LeastSquaresProblem problem = LeastSquaresFactory.create(model, observed, start, null, CounterConfig.EVALUATIONS, CounterConfig.ITERATIONS);
        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();

        int irmin = observed.getDimension();
        int jcount = start.getDimension();

        Incrementor iterationCounter = new Incrementor(CounterConfig.ITERATIONS);
        Incrementor evaluationCounter = new Incrementor(CounterConfig.EVALUATIONS);
        int solvedCols;
        // At most min(rows, columns) pivots can be factored; 50 input points and 9 control points
        // give 100 rows, 18 columns and solvedCols 18.
        if (irmin <= jcount) {
            solvedCols = irmin;
        } else {
            solvedCols = jcount;
        }
        // Scratch arrays shared by the QR, damping-parameter and Givens stages; their names do not
        // follow every use, e.g. constructionMatrix holds scaled steps, then a bound term, then R
        // times the step.
        double[] previousPerturbations = new double[jcount];
        double[] scalingDiagonal = new double[jcount];
        double[] permutedPerturbations = new double[jcount];
        double[] permutedDeltaU = new double[irmin];
        double[] qr_y = new double[irmin];
        double[] constructionMatrix = new double[jcount];
        double[] transposedPerturbations = new double[jcount];
        double[] prevTransposedPerturbations = new double[jcount];

        evaluationCounter.incrementCount();
        // Evaluate at the start point; residualsA and paramsB then follow each trial evaluation,
        // while costA changes only on an accepted step.
        Evaluation problemSolution = problem.evaluate(start.copy());
        double[] residualsA = problemSolution.getResiduals().toArray();
        double costA = problemSolution.getCost();
        double[] paramsB = problemSolution.getPoint().toArray();
        // Stays 1 until the first accepted step; while it is nonzero, the scaling and the step
        // bound are reset from the current column norms, and on the first pass the bound is capped
        // by the step length.
        int noProgressCounter = 1;
        double lmPar = 0.0d;
        double currentCost = 0.0d;
        double preParamNorm = 0.0d;
        FitOptimum result;

        outer:
        while (true) {
            iterationCounter.incrementCount();
            // The evaluation's matrix is negated and taken as a 2-D array that the QR steps
            // overwrite in place; column norms are saved first for scaling.
            double[][] jacobianCopy = problemSolution.getJacobian().scalarMultiply(-1).getData();
            int irno = jacobianCopy.length;
            int jcno = jacobianCopy[0].length;
            int[] permutedColumnIds = new int[jcno];
            double[] qrDiagonal = new double[jcno];
            double[] xRowNormsX = new double[jcno];
            double[] betas = new double[jcno];
            for (int col = 0; col < jcno; col++) {
                permutedColumnIds[col] = col;
                double norm = 0.0d;
                for (int row = 0; row < irno; row++) {
                    double value = jacobianCopy[row][col];
                    norm = value * value + norm;
                }
                xRowNormsX[col] = Math.sqrt(norm);
            }

            // 带列主元的 Householder QR 分解
            int bottom = 0;
            QrData qrFactorization;
            // Each step k picks, among columns not yet pivoted, the one with the largest squared
            // norm over rows k and below, swaps it into position k and applies a Householder
            // reflection to the rest. If that norm is at or below qrRankingThreshold the rest
            // count as dependent and the rank is k; if all jcno columns get pivoted the rank is
            // solvedCols.
            while (true) {
                if (bottom >= jcno) {
                    qrFactorization = new QrData(jacobianCopy, permutedColumnIds, solvedCols, qrDiagonal, xRowNormsX, betas);
                    break;
                }
                double ak2 = Double.NEGATIVE_INFINITY;
                int k = bottom;
                int nextColumn = -1;
                for (int col = k; col < jcno; col++) {
                    double norm = 0.0d;
                    for (int row = k; row < irno; row++) {
                        double value = jacobianCopy[row][permutedColumnIds[col]];
                        norm = value * value + norm;
                    }
                    if (Double.isInfinite(norm) || Double.isNaN(norm)) {
                        throw new ConvergenceException(LocalizedFormats.UNABLE_TO_PERFORM_QR_DECOMPOSITION_ON_JACOBIAN, irno, jcno);
                    }
                    if (norm > ak2) {
                        nextColumn = col;
                        ak2 = norm;
                    }
                }
                if (ak2 <= optimizer.getRankingThreshold()) {
                    qrFactorization = new QrData(jacobianCopy, permutedColumnIds, k, qrDiagonal, xRowNormsX, betas);
                    break;
                }
                int nextPivot = permutedColumnIds[nextColumn];
                permutedColumnIds[nextColumn] = permutedColumnIds[k];
                permutedColumnIds[k] = nextPivot;
                double ajk = jacobianCopy[k][nextPivot];
                double alpha;
                // alpha takes the sign opposite to the pivot entry so ajk - alpha adds magnitudes
                // instead of cancelling; beta scales the reflection vector left in the pivot
                // column.
                if (ajk > 0.0d) {
                    alpha = -Math.sqrt(ak2);
                } else {
                    alpha = Math.sqrt(ak2);
                }
                double betak = betas[nextPivot] = 1.0d / (ak2 - ajk * alpha);
                qrDiagonal[nextPivot] = alpha;
                jacobianCopy[k][nextPivot] -= alpha;
                // The reflection is applied to every later column in pivot order: subtract beta
                // times (v · column) times v, over rows k onward.
                for (int dk = jcno - 1 - k; dk > 0; dk--) {
                    double gamma = 0.0d;
                    for (int row = k; row < irno; row++) {
                        double[] jacobianRow = jacobianCopy[row];
                        gamma = jacobianRow[nextPivot] * jacobianRow[permutedColumnIds[k + dk]] + gamma;
                    }
                    double scaledGamma = gamma * betak;
                    for (int row = k; row < irno; row++) {
                        double[] jacobianRow = jacobianCopy[row];
                        jacobianRow[permutedColumnIds[k + dk]] -= jacobianRow[nextPivot] * scaledGamma;
                    }
                }
                bottom = k + 1;
            }

            // qr_y becomes Q transposed times the residuals, by applying each stored reflection in
            // order; only the first irmin residual entries are used.
            for (int row = 0; row < irmin; row++) {
                qr_y[row] = residualsA[row];
            }
            double[][] qrMatrix = qrFactorization.jacobian;
            int rrRow = qrMatrix.length;
            int rrCol = qrMatrix[0].length;
            int[] permutation = qrFactorization.permutation;
            for (int col = 0; col < rrCol; col++) {
                int pivotCol = permutation[col];
                double dotProd = 0.0d;
                for (int row = col; row < rrRow; row++) {
                    dotProd = qrMatrix[row][pivotCol] * qr_y[row] + dotProd;
                }
                double sc = dotProd * qrFactorization.beta[pivotCol];
                for (int row = col; row < rrRow; row++) {
                    qr_y[row] -= qrMatrix[row][pivotCol] * sc;
                }
            }
            double[] diagR = qrFactorization.diagR;
            // Puts R's diagonal back where the reflection vectors' leading entries were kept, so
            // qrMatrix holds R on and above the diagonal in pivot order.
            for (int col = 0; col < solvedCols; col++) {
                int pivotCol = permutation[col];
                qrMatrix[col][pivotCol] = diagR[pivotCol];
            }
            double[] xRowNormsXX = qrFactorization.jacNorm;
            // Scaling D is the column norms with zeros replaced by 1, and the bound currentCost is
            // initialStepBoundFactor times ||D x||, or the factor alone if that norm is 0. Norms
            // (2, 0) and x = (3, 5) give D = (2, 1) and ||D x|| = sqrt(36 + 25) ≈ 7.81.
            if (noProgressCounter != 0) {
                double xNormSquared = 0.0d;
                for (int col = 0; col < jcount; col++) {
                    double colNorm = xRowNormsXX[col];
                    if (colNorm == 0.0d) {
                        colNorm = 1.0d;
                    }
                    double paramScaled = paramsB[col] * colNorm;
                    xNormSquared = paramScaled * paramScaled + xNormSquared;
                    scalingDiagonal[col] = colNorm;
                }
                preParamNorm = Math.sqrt(xNormSquared);
                currentCost = optimizer.getInitialStepBoundFactor();
                if (preParamNorm != 0.0d) {
                    currentCost *= preParamNorm;
                }
            }

            // 残差与雅可比列之间的最大余弦
            double maxCosine;
            // Cosine of each pivot column with the residual, |(R^T Q^T r)_j| / (norm_j * cost);
            // with zero cost it is taken as 0, which passes the test below for any non-negative
            // orthoTolerance.
            if (costA != 0.0d) {
                maxCosine = 0.0d;
                for (int col = 0; col < solvedCols; col++) {
                    int pivotCol = permutation[col];
                    double colNorm = xRowNormsXX[pivotCol];
                    if (colNorm != 0.0d) {
                        double sum = 0.0d;
                        for (int row = 0; row <= col; row++) {
                            sum = qrMatrix[row][pivotCol] * qr_y[row] + sum;
                        }
                        maxCosine = FastMath.max(maxCosine, FastMath.abs(sum) / (colNorm * costA));
                    }
                }
            } else {
                maxCosine = 0.0d;
            }
            double orthoTolerance = optimizer.getOrthoTolerance();
            // When no column is correlated with the residual beyond orthoTolerance, the current
            // evaluation is returned without another step.
            if (maxCosine <= orthoTolerance) {
                result = new FitOptimum(16, problemSolution);
                break;
            }
            // D never shrinks: each entry keeps the largest column norm seen so far.
            for (int col = 0; col < jcount; col++) {
                scalingDiagonal[col] = FastMath.max(scalingDiagonal[col], xRowNormsXX[col]);
            }

            Evaluation nextSolution = problemSolution;
            double ratio = 0.0d;
            // Retries steps from the same factorization until actual reduction reaches 1e-4 of the
            // predicted one; each retry uses the smaller bound or larger damping set at the end of
            // the previous pass.
            while (ratio < 0.0001d) {
                for (int col = 0; col < solvedCols; col++) {
                    int pivotCol = permutation[col];
                    // Saves the current parameters so a rejected step can be undone.
                    permutedPerturbations[pivotCol] = paramsB[pivotCol];
                }
                int lmCols = qrMatrix[0].length;
                int rank = qrFactorization.rank;
                // Gauss-Newton step: back-substitution R z = Q^T r over the first rank pivots,
                // with components beyond the rank set to 0.
                for (int col = 0; col < rank; col++) {
                    previousPerturbations[permutation[col]] = qr_y[col];
                }
                for (int col = rank; col < lmCols; col++) {
                    previousPerturbations[permutation[col]] = 0.0d;
                }
                for (int col = rank - 1; col >= 0; col--) {
                    int pivotCol = permutation[col];
                    double ypiv = previousPerturbations[pivotCol] / diagR[pivotCol];
                    for (int row = 0; row < col; row++) {
                        previousPerturbations[permutation[row]] -= qrMatrix[row][pivotCol] * ypiv;
                    }
                    previousPerturbations[pivotCol] = ypiv;
                }
                double dxNormSquared = 0.0d;
                for (int col = 0; col < solvedCols; col++) {
                    int pivotCol = permutation[col];
                    double scaled = scalingDiagonal[pivotCol] * previousPerturbations[pivotCol];
                    constructionMatrix[pivotCol] = scaled;
                    dxNormSquared = scaled * scaled + dxNormSquared;
                }
                double dxNorm = Math.sqrt(dxNormSquared);
                // fp is the scaled step length minus the bound; when the Gauss-Newton step is at
                // most 1.1 times the bound, damping is 0 and that step is used as is.
                double fp = dxNorm - currentCost;
                double tolerance = currentCost * 0.1d;
                if (!(fp <= tolerance)) {
                    double parl;
                    // With full rank, parl is a Newton lower bound for the damping from solving
                    // R^T against D^2 p / ||D p||; with deficient rank the lower bound is 0.
                    if (rank == solvedCols) {
                        for (int col = 0; col < solvedCols; col++) {
                            int pivotCol = permutation[col];
                            double value = constructionMatrix[pivotCol];
                            constructionMatrix[pivotCol] = scalingDiagonal[pivotCol] / dxNorm * value;
                        }
                        double lowerSum = 0.0d;
                        for (int col = 0; col < solvedCols; col++) {
                            int pivotCol = permutation[col];
                            double sum = 0.0d;
                            for (int row = 0; row < col; row++) {
                                sum = qrMatrix[row][pivotCol] * constructionMatrix[permutation[row]] + sum;
                            }
                            double value = (constructionMatrix[pivotCol] - sum) / diagR[pivotCol];
                            constructionMatrix[pivotCol] = value;
                            lowerSum = value * value + lowerSum;
                        }
                        parl = fp / (lowerSum * currentCost);
                    } else {
                        parl = 0.0d;
                    }
                    // paru = ||D^-1 R^T Q^T r|| / bound is an upper bound for the damping; a zero
                    // gradient falls back to SAFE_MIN / min(bound, 0.1) so it stays positive.
                    double gradSum = 0.0d;
                    for (int col = 0; col < solvedCols; col++) {
                        int pivotCol = permutation[col];
                        double sum = 0.0d;
                        for (int row = 0; row <= col; row++) {
                            sum = qrMatrix[row][pivotCol] * qr_y[row] + sum;
                        }
                        double value = sum / scalingDiagonal[pivotCol];
                        gradSum = value * value + gradSum;
                    }
                    double gNorm = Math.sqrt(gradSum);
                    double paru = gNorm / currentCost;
                    if (paru == 0.0d) {
                        paru = Precision.SAFE_MIN / FastMath.min(currentCost, 0.1d);
                    }
                    // Starts from the previous damping clamped between parl and paru, or gNorm /
                    // dxNorm if that gives 0.
                    lmPar = FastMath.min(paru, FastMath.max(lmPar, parl));
                    if (lmPar == 0.0d) {
                        lmPar = gNorm / dxNorm;
                    }
                    // At most 11 refinement passes (countdown 10 to 0); each solves the damped
                    // system, then stops or applies a Newton correction that narrows parl and
                    // paru.
                    for (int countdown = 10; countdown >= 0; countdown--) {
                        if (lmPar == 0.0d) {
                            lmPar = FastMath.max(Precision.SAFE_MIN, paru * 0.001d);
                        }
                        double sPar = Math.sqrt(lmPar);
                        for (int col = 0; col < solvedCols; col++) {
                            int pivotCol = permutation[col];
                            // Damping diagonal sqrt(lmPar) * D, to be folded into R by Givens
                            // rotations.
                            constructionMatrix[pivotCol] = scalingDiagonal[pivotCol] * sPar;
                        }

                        // 用 Givens 旋转求解带阻尼项的最小二乘方向
                        int next;
                        // Copies R's strict upper triangle into the lower one and saves R's
                        // diagonal and Q^T r, because the rotations overwrite them; the diagonal
                        // is put back after each column.
                        for (int col = 0; col < solvedCols; col = next) {
                            int pivotCol = permutation[col];
                            next = col + 1;
                            for (int row = next; row < solvedCols; row++) {
                                qrMatrix[row][pivotCol] = qrMatrix[col][permutation[row]];
                            }
                            previousPerturbations[col] = diagR[pivotCol];
                            prevTransposedPerturbations[col] = qr_y[col];
                        }
                        // Each damping entry is eliminated against R's rows, so [R; sqrt(lmPar) D]
                        // becomes a triangular S whose diagonal ends in transposedPerturbations
                        // and whose off-diagonal entries sit in the lower triangle.
                        for (int col = 0; col < solvedCols; col++) {
                            double pivotDiag = constructionMatrix[permutation[col]];
                            if (pivotDiag != 0.0d) {
                                Arrays.fill(transposedPerturbations, col + 1, jcount, 0.0d);
                            }
                            transposedPerturbations[col] = pivotDiag;
                            double nm = 0.0d;
                            for (int k2 = col; k2 < solvedCols; k2++) {
                                int rowi = permutation[k2];
                                if (transposedPerturbations[k2] != 0.0d) {
                                    double rkk = qrMatrix[k2][rowi];
                                    double sin;
                                    double cos;
                                    // Builds the rotation from the cotangent or the tangent,
                                    // whichever has magnitude at most 1, so the squared term under
                                    // the root stays between 1 and 2.
                                    if (FastMath.abs(rkk) < FastMath.abs(transposedPerturbations[k2])) {
                                        double cotan = rkk / transposedPerturbations[k2];
                                        sin = 1.0d / Math.sqrt(cotan * cotan + 1.0d);
                                        cos = cotan * sin;
                                    } else {
                                        double tan = transposedPerturbations[k2] / rkk;
                                        cos = 1.0d / Math.sqrt(tan * tan + 1.0d);
                                        sin = tan * cos;
                                    }
                                    qrMatrix[k2][rowi] = transposedPerturbations[k2] * sin + rkk * cos;
                                    double tk = prevTransposedPerturbations[k2];
                                    double rotated = sin * nm + cos * tk;
                                    double negSin = -sin;
                                    nm = nm * cos + tk * negSin;
                                    prevTransposedPerturbations[k2] = rotated;
                                    for (int output = k2 + 1; output < solvedCols; output++) {
                                        double[] qrRow = qrMatrix[output];
                                        double rik = qrRow[rowi];
                                        double diagValue = transposedPerturbations[output];
                                        transposedPerturbations[output] = cos * diagValue + rik * negSin;
                                        qrRow[rowi] = sin * diagValue + cos * rik;
                                    }
                                }
                            }
                            double[] qrRow = qrMatrix[col];
                            int colri = permutation[col];
                            transposedPerturbations[col] = qrRow[colri];
                            qrRow[colri] = previousPerturbations[col];
                        }
                        // From the first zero diagonal entry of S on, components are set to 0 and
                        // only the leading block is back-solved.
                        int fincol = solvedCols;
                        for (int col = 0; col < solvedCols; col++) {
                            if (transposedPerturbations[col] == 0.0d && fincol == solvedCols) {
                                fincol = col;
                            }
                            if (fincol < solvedCols) {
                                prevTransposedPerturbations[col] = 0.0d;
                            }
                        }
                        if (fincol > 0) {
                            for (int col = fincol - 1; col >= 0; col--) {
                                int rowi = permutation[col];
                                double sum2 = 0.0d;
                                for (int k3 = col + 1; k3 < fincol; k3++) {
                                    sum2 = qrMatrix[k3][rowi] * prevTransposedPerturbations[k3] + sum2;
                                }
                                prevTransposedPerturbations[col] = (prevTransposedPerturbations[col] - sum2) / transposedPerturbations[col];
                            }
                        }
                        for (int col = 0; col < jcount; col++) {
                            previousPerturbations[permutation[col]] = prevTransposedPerturbations[col];
                        }
                        double preParamNorm1 = 0.0d;
                        for (int col = 0; col < solvedCols; col++) {
                            int pivotColj = permutation[col];
                            double qjk = scalingDiagonal[pivotColj] * previousPerturbations[pivotColj];
                            prevTransposedPerturbations[pivotColj] = qjk;
                            preParamNorm1 = qjk * qjk + preParamNorm1;
                        }
                        double newDxNorm = Math.sqrt(preParamNorm1);
                        double yjk = newDxNorm - currentCost;
                        // Stops when the damped step is within 10% of the bound, or when parl is 0
                        // and the step is already shorter than the bound and not growing.
                        if (FastMath.abs(yjk) <= tolerance || parl == 0.0d && yjk <= fp && fp < 0.0d) {
                            break;
                        }
                        // Newton correction: solves S^T q = D^2 p / ||D p|| and adds (yjk / bound)
                        // / ||q||^2; a step that is too long raises parl, one that is too short
                        // lowers paru, and lmPar never drops below parl.
                        for (int col = 0; col < solvedCols; col++) {
                            int pivotRow = permutation[col];
                            constructionMatrix[pivotRow] = prevTransposedPerturbations[pivotRow] * scalingDiagonal[pivotRow] / newDxNorm;
                        }
                        int col = 0;
                        while (col < solvedCols) {
                            int pivotRowJ = permutation[col];
                            double scaledValue = constructionMatrix[pivotRowJ] /= transposedPerturbations[col];
                            col++;
                            for (int k4 = col; k4 < solvedCols; k4++) {
                                constructionMatrix[permutation[k4]] -= qrMatrix[k4][pivotRowJ] * scaledValue;
                            }
                        }
                        double zco = 0.0d;
                        for (int ix = 0; ix < solvedCols; ix++) {
                            double ax = constructionMatrix[permutation[ix]];
                            zco = ax * ax + zco;
                        }
                        double phi_correction = yjk / (zco * currentCost);
                        if (yjk > 0.0d) {
                            parl = FastMath.max(parl, lmPar);
                        } else if (yjk < 0.0d) {
                            paru = FastMath.min(paru, lmPar);
                        }
                        lmPar = FastMath.max(parl, lmPar + phi_correction);
                        fp = yjk;
                    }
                } else {
                    lmPar = 0.0d;
                }

                // The step is applied as the saved parameters minus the solved direction; lmNorm
                // is its scaled length, and before any accepted step the bound is cut to lmNorm.
                double xNorm2 = 0.0d;
                for (int col = 0; col < solvedCols; col++) {
                    int colj = permutation[col];
                    double negated = previousPerturbations[colj] = -previousPerturbations[colj];
                    paramsB[colj] = permutedPerturbations[colj] + negated;
                    double qkd = scalingDiagonal[colj] * previousPerturbations[colj];
                    xNorm2 += qkd * qkd;
                }
                double lmNorm = Math.sqrt(xNorm2);
                if (noProgressCounter != 0) {
                    currentCost = FastMath.min(currentCost, lmNorm);
                }
                evaluationCounter.incrementCount();
                nextSolution = problem.evaluate(new ArrayRealVector(paramsB));
                residualsA = nextSolution.getResiduals().toArray();
                double costB = nextSolution.getCost();
                paramsB = nextSolution.getPoint().toArray();
                // actRed = 1 - (costB / costA)^2, or -1 when the new cost is at least ten times
                // the old; costA 2 and costB 1 give 0.75.
                double scaledCostB = costB * 0.1d;
                double actRed;
                if (scaledCostB < costA) {
                    double costRatio = costB / costA;
                    actRed = 1.0d - costRatio * costRatio;
                } else {
                    actRed = -1.0d;
                }
                // constructionMatrix becomes R times the permuted step; preRed = ||R p||^2 /
                // costA^2 + 2 lmPar ||D p||^2 / costA^2 is the predicted reduction and dirDer the
                // directional derivative used to size a shrink.
                for (int col = 0; col < solvedCols; col++) {
                    int pivotColX = permutation[col];
                    double direction = previousPerturbations[pivotColX];
                    constructionMatrix[col] = 0.0d;
                    for (int k = 0; k <= col; k++) {
                        double partial = constructionMatrix[k];
                        constructionMatrix[k] = qrMatrix[k][pivotColX] * direction + partial;
                    }
                }
                double reduction3 = 0.0d;
                for (int col = 0; col < solvedCols; col++) {
                    double currentSum = constructionMatrix[col];
                    reduction3 = currentSum * currentSum + reduction3;
                }
                double costSquared = costA * costA;
                double coeff1 = reduction3 / costSquared;
                double coeff2 = lmPar * lmNorm * lmNorm / costSquared;
                double preRed = coeff2 * 2.0d + coeff1;
                double dirDer = -(coeff1 + coeff2);
                // A zero predicted reduction gives ratio 0, so the step is rejected.
                if (preRed == 0.0d) {
                    ratio = 0.0d;
                } else {
                    ratio = actRed / preRed;
                }
                // Ratio ≤ 0.25 shrinks the bound by a factor of 0.5, or less when the cost rose,
                // never below 0.1, and divides lmPar by it; ratio ≥ 0.75 or zero damping sets the
                // bound to twice the step length and halves lmPar. Ratio 0.1 with actRed > 0 gives
                // factor 0.5, bound = min(bound, 10 lmNorm) * 0.5, and lmPar doubles.
                double factor = 0.5d;
                if (ratio <= 0.25d) {
                    if (actRed < 0.0d) {
                        factor = dirDer * 0.5d / (0.5d * actRed + dirDer);
                    }
                    if (scaledCostB >= costA || factor < 0.1d) {
                        factor = 0.1d;
                    }
                    currentCost = FastMath.min(currentCost, lmNorm * 10.0d) * factor;
                    lmPar /= factor;
                } else if (lmPar == 0.0d || ratio >= 0.75d) {
                    lmPar *= 0.5d;
                    currentCost = lmNorm * 2.0d;
                }
                // Accepted step: refresh ||D x||, keep the new cost and clear noProgressCounter.
                // Rejected: restore the saved parameters and keep the old evaluation.
                if (ratio >= 0.0001d) {
                    double xNormSquared = 0.0d;
                    for (int col = 0; col < jcount; col++) {
                        double scaled = scalingDiagonal[col] * paramsB[col];
                        xNormSquared += scaled * scaled;
                    }
                    preParamNorm = Math.sqrt(xNormSquared);
                    costA = costB;
                    noProgressCounter = 0;
                } else {
                    for (int col = 0; col < solvedCols; col++) {
                        int pivotColX = permutation[col];
                        paramsB[pivotColX] = permutedPerturbations[pivotColX];
                    }
                    nextSolution = problemSolution;
                }

                // 收敛判断
                double absActRed = FastMath.abs(actRed);
                double costTolerance = optimizer.getCostRelativeTolerance();
                if (!(absActRed <= costTolerance) || !(preRed <= costTolerance) || !(ratio <= 2.0d)) {
                    double parTolerance = optimizer.getParameterRelativeTolerance();
                    if (!(currentCost <= parTolerance * preParamNorm)) {
                        double absActRedCheck = FastMath.abs(actRed);
                        double epsilon = 2.2204e-16;
                        if (absActRedCheck <= epsilon && preRed <= epsilon && ratio <= 2.0d) {
                            throw new ConvergenceException(LocalizedFormats.TOO_SMALL_COST_RELATIVE_TOLERANCE, costTolerance);
                        }
                        if (currentCost <= epsilon * preParamNorm) {
                            throw new ConvergenceException(LocalizedFormats.TOO_SMALL_PARAMETERS_RELATIVE_TOLERANCE, parTolerance);
                        }
                        if (maxCosine <= epsilon) {
                            throw new ConvergenceException(LocalizedFormats.TOO_SMALL_ORTHOGONALITY_TOLERANCE, orthoTolerance);
                        }
                        continue;
                    }
                }
                result = new FitOptimum(16, nextSolution);
                break outer;
            }
            // After an accepted step the trial evaluation becomes current, and the next pass
            // rebuilds the Jacobian and QR from it.
            problemSolution = nextSolution;
        }

        // Fitted coordinates are read in interleaved [x, y] order and stored as float values; since
        // controlPoints holds Point objects taken from points, those input entries change too.
        double[] fitted = result.evaluation.getPoint().toArray();
        for (int i = 0; i < N; i++) {
            Point point = this.controlPoints.get(i);
            point.x = (float) fitted[i * 2];
            this.controlPoints.get(i).y = (float) fitted[i * 2 + 1];
        }
    }
}
