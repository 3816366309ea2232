package de.talnoren.lma;

import java.util.Arrays;

/**
 * Weighted least-squares fit of an {@link LMAFormula} to data points by the Levenberg-Marquardt
 * method: each step solves (J^T W J + lambda * diag(J^T W J)) delta = J^T W r, where J holds the
 * partial derivatives, W the weights and r the residuals y - f(x). A step that lowers chi2 is
 * taken and lambda shrinks; otherwise lambda grows and the step is tried again.
 */
public class LMA {

	private static final double START_LAMBDA = 0.001;
	private static final double LAMBDA_FACTOR = 10;
	/** Lambda above this means no step lowers chi2 any more. */
	private static final double MAX_LAMBDA = 1e15;
	/** A taken step that lowers chi2 by less than this share of it ends the fit. */
	private static final double MIN_RELATIVE_CHI2_CHANGE = 1e-12;
	private static final int MAX_ITERATIONS = 1000;

	/** The parameters: the starting values before and the fitted values after {@link #fit()}. */
	public double[] parameters;

	private final LMAFormula formula;
	private final double[] x;
	private final double[] y;
	private final double[] weights;

	private double[] standardErrors;
	private double goodness = Double.NaN;
	private double meanRelativeError = Double.NaN;

	/**
	 * @param formula function to fit
	 * @param parameters starting values, overwritten with the fitted values
	 * @param dataPoints x values at index 0, y values at index 1
	 * @param weights weight of each data point; points with weight 0 are left out
	 */
	public LMA(LMAFormula formula, double[] parameters, double[][] dataPoints, double[] weights) {
		this.formula = formula;
		this.parameters = parameters;
		// the caller may reuse the outer array, so the inner ones are kept
		this.x = dataPoints[0];
		this.y = dataPoints[1];
		this.weights = weights;
		this.standardErrors = new double[parameters.length];
		Arrays.fill(standardErrors, Double.NaN);
	}

	/**
	 * Fits the parameters and computes their standard errors, the goodness and the mean
	 * relative error.
	 * @throws LMAException if fewer points carry weight than there are parameters, the formula
	 * gives no finite chi2 for the starting values, or the formula throws it
	 * @throws LMAMatrix.InvertException if the normal matrix holds values that are not finite
	 */
	public void fit() throws LMAException, LMAMatrix.InvertException {
		int p = parameters.length;
		int n = 0;
		for (int i = 0; i < x.length; i++) {
			if (weights[i] > 0) {
				n++;
			}
		}
		if (n < p) {
			throw new LMAException("Only " + n + " weighted data points for " + p + " parameters.");
		}
		double chi2 = chi2(parameters);
		if (!Double.isFinite(chi2)) {
			throw new LMAException("The formula gives no finite values for the starting parameters.");
		}

		double lambda = START_LAMBDA;
		double[][] alpha = new double[p][p];
		double[] beta = new double[p];
		for (int iteration = 0; iteration < MAX_ITERATIONS && lambda <= MAX_LAMBDA; iteration++) {
			normalEquations(alpha, beta);
			for (int j = 0; j < p; j++) {
				alpha[j][j] *= 1 + lambda;
			}
			double[][] inverse = LMAMatrix.invert(alpha);
			double[] trial = new double[p];
			for (int j = 0; j < p; j++) {
				trial[j] = parameters[j];
				for (int k = 0; k < p; k++) {
					trial[j] += inverse[j][k] * beta[k];
				}
			}
			double trialChi2 = chi2(trial);
			if (trialChi2 < chi2) {
				boolean converged = chi2 - trialChi2 <= MIN_RELATIVE_CHI2_CHANGE * chi2;
				System.arraycopy(trial, 0, parameters, 0, p);
				chi2 = trialChi2;
				lambda /= LAMBDA_FACTOR;
				if (converged) {
					break;
				}
			} else {
				lambda *= LAMBDA_FACTOR;
			}
		}

		// covariance = (J^T W J)^-1 scaled by chi2 per degree of freedom
		normalEquations(alpha, beta);
		double[][] covariance = LMAMatrix.invert(alpha);
		goodness = chi2 / (n - p);
		for (int j = 0; j < p; j++) {
			standardErrors[j] = Math.sqrt(covariance[j][j] * goodness);
		}
		double sum = 0;
		int count = 0;
		for (int i = 0; i < x.length; i++) {
			if (weights[i] > 0 && y[i] != 0) {
				sum += Math.abs((y[i] - formula.getY(x[i], parameters)) / y[i]);
				count++;
			}
		}
		meanRelativeError = sum / count;
	}

	/** Weighted sum of squared residuals. */
	private double chi2(double[] a) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			if (weights[i] > 0) {
				double r = y[i] - formula.getY(x[i], a);
				sum += weights[i] * r * r;
			}
		}
		return sum;
	}

	/** Fills alpha = J^T W J and beta = J^T W r at the current parameters. */
	private void normalEquations(double[][] alpha, double[] beta) throws LMAException {
		int p = parameters.length;
		double[] derivatives = new double[p];
		for (int j = 0; j < p; j++) {
			Arrays.fill(alpha[j], 0);
			beta[j] = 0;
		}
		for (int i = 0; i < x.length; i++) {
			if (weights[i] > 0) {
				double r = y[i] - formula.getY(x[i], parameters);
				for (int j = 0; j < p; j++) {
					derivatives[j] = formula.getPartialDerivate(x[i], parameters, j);
				}
				for (int j = 0; j < p; j++) {
					beta[j] += weights[i] * r * derivatives[j];
					for (int k = 0; k < p; k++) {
						alpha[j][k] += weights[i] * derivatives[j] * derivatives[k];
					}
				}
			}
		}
	}

	/**
	 * @return the standard error of each fitted parameter, estimated from the covariance matrix
	 * scaled by {@link #chi2Goodness()}
	 */
	public double[] getStandardErrorsOfParameters() {
		return standardErrors;
	}

	/**
	 * @return chi2 per degree of freedom: the weighted sum of squared residuals divided by the
	 * number of weighted points less the number of parameters
	 */
	public double chi2Goodness() {
		return goodness;
	}

	/**
	 * @return the mean of |y - f(x)| / |y| over the weighted points with y other than 0
	 */
	public double getMeanRelativeError() {
		return meanRelativeError;
	}
}
