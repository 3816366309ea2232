package de.talnoren.lma;

import java.util.Arrays;

/**
 * The square matrix operations the fitter needs.
 */
public class LMAMatrix {

	/**
	 * Thrown when a matrix has no inverse.
	 */
	public static class InvertException extends Exception {

		public InvertException(String message) {
			super(message);
		}
	}

	/** Pivots below this share of the largest element count as zero. */
	private static final double SINGULAR_TOLERANCE = 1e-14;

	private LMAMatrix() {
	}

	/**
	 * Inverts a square matrix by Gauss-Jordan elimination with partial pivoting.
	 * @param matrix matrix to invert, left unchanged
	 * @return the inverse, or NaN in every element if the matrix is singular
	 * @throws InvertException if the matrix holds values that are not finite
	 */
	public static double[][] invert(double[][] matrix) throws InvertException {
		int n = matrix.length;
		double[][] a = new double[n][];
		double[][] inverse = new double[n][n];
		double largest = 0;
		for (int i = 0; i < n; i++) {
			a[i] = matrix[i].clone();
			inverse[i][i] = 1;
			for (double value : a[i]) {
				largest = Math.max(largest, Math.abs(value));
			}
		}
		if (!Double.isFinite(largest)) {
			throw new InvertException("Matrix holds values that are not finite.");
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int row = col + 1; row < n; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
					pivot = row;
				}
			}
			if (!(Math.abs(a[pivot][col]) > SINGULAR_TOLERANCE * largest)) {
				for (double[] row : inverse) {
					Arrays.fill(row, Double.NaN);
				}
				return inverse;
			}
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			tmp = inverse[col];
			inverse[col] = inverse[pivot];
			inverse[pivot] = tmp;

			double p = a[col][col];
			for (int j = 0; j < n; j++) {
				a[col][j] /= p;
				inverse[col][j] /= p;
			}
			for (int row = 0; row < n; row++) {
				double factor = a[row][col];
				if (row != col && factor != 0) {
					for (int j = 0; j < n; j++) {
						a[row][j] -= factor * a[col][j];
						inverse[row][j] -= factor * inverse[col][j];
					}
				}
			}
		}
		return inverse;
	}
}
