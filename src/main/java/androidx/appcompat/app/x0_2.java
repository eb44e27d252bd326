/*
 * The optimum of BSplineCurve.fit: a kind code and the evaluation at which the
 * Levenberg-Marquardt loop stopped (a LeastSquaresProblem.Evaluation, read back through b).
 */
package androidx.appcompat.app;

public final class x0_2 {
    public final int a;
    public final Object b;

    public x0_2(int kind, Object value) {
        this.a = kind;
        this.b = value;
    }
}
