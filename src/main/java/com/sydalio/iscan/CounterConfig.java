/*
 * Upper bounds for the Levenberg-Marquardt counters in BSplineCurve.fit: passes that rebuild the
 * factorization, and evaluations of the curve model. Going past one throws
 * MaxCountExceededException.
 */
package com.sydalio.iscan;

public final class CounterConfig {
    public static final int ITERATIONS = 1000;
    public static final int EVALUATIONS = 1000;

    private CounterConfig() {
    }
}
