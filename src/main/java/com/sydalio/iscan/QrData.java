/*
 * The pivoted Householder QR factorization of the negated Jacobian that BSplineCurve.fit builds
 * for each Levenberg-Marquardt pass: the factored matrix (reflection vectors below the diagonal,
 * R above it), the column pivot order, the numerical rank, R's diagonal, the column norms taken
 * before factoring, and the reflection scale per column.
 */
package com.sydalio.iscan;

public final class QrData {
    public final double[][] jacobian;
    public final int[] permutation;
    public final int rank;
    public final double[] diagR;
    public final double[] jacNorm;
    public final double[] beta;

    public QrData(double[][] jacobian, int[] permutation, int rank, double[] diagR,
                  double[] jacNorm, double[] beta) {
        this.jacobian = jacobian;
        this.permutation = permutation;
        this.rank = rank;
        this.diagR = diagR;
        this.jacNorm = jacNorm;
        this.beta = beta;
    }
}
