/*
 * The optimum of BSplineCurve.fit: a kind code and the evaluation at which the
 * Levenberg-Marquardt loop stopped.
 */
package com.sydalio.iscan;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem.Evaluation;

public final class FitOptimum {
    public final int kind;
    public final Evaluation evaluation;

    public FitOptimum(int kind, Evaluation evaluation) {
        this.kind = kind;
        this.evaluation = evaluation;
    }
}
