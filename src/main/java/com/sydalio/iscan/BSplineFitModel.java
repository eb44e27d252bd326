/*
 * The least-squares model of BSplineCurve.fit: it takes interleaved control coordinates [x0, y0,
 * x1, y1, ...] and gives, for each input point, the fitted curve at its chord parameter minus that
 * point, two entries a point, with the Jacobian made of the cubic basis weights.
 */
package com.sydalio.iscan;

import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;
import org.opencv.core.Point;

public final class BSplineFitModel implements MultivariateJacobianFunction {
    public final BSplineCurve curve;

    public BSplineFitModel(BSplineCurve curve) {
        this.curve = curve;
    }

    @Override
    public Pair<RealVector, RealMatrix> value(RealVector point) {
        double[] control = point.toArray();
        int n = curve.points.size();
        double[] values = new double[n * 2];
        double[][] jacobian = new double[n * 2][control.length];
        for (int i = 0; i < n; i++) {
            double t = curve.chordParams[i];
            double px = 0.0d;
            double py = 0.0d;
            for (int j = 0; j < curve.controlCount; j++) {
                double w = BSplineCurve.basis(j, 3, t, curve.knots);
                px += control[j * 2] * w;
                py += control[j * 2 + 1] * w;
                jacobian[i * 2][j * 2] = w;
                jacobian[i * 2 + 1][j * 2 + 1] = w;
            }
            Point p = (Point) curve.points.get(i);
            values[i * 2] = px - p.x;
            values[i * 2 + 1] = py - p.y;
        }
        return new Pair<>(new ArrayRealVector(values, false), new Array2DRowRealMatrix(jacobian, false));
    }
}
