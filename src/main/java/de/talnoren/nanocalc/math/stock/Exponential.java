/*
 * Fits c * a^(b * x^n) + d. The base a and exponent n are constants set through setConstants, and
 * b, c and d are the fitted params[0] to params[2]. getPartialDerivate takes central differences
 * over getY, so both use the same constants.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Exponential extends LMAFormulaAdapter {

	/**
	 * Base of the power. With the default 1, the power term is 1 for any finite exponent, so the
	 * curve is the constant c + d until setConstants changes it.
	 */
	private double a = 1;
	private double n = 1;

	private static final double DELTA = 1e-8;

	public Exponential() {
	}

	public double getY(double x, double[] params) {
		// c * a^(b * x^n) + d
		return params[1] * Math.pow(a, params[0] * Math.pow(x, n)) + params[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] params, int parameterIndex) throws LMAException {
		// A copy is perturbed so params stays unchanged for the caller. An index past the array
		// throws ArrayIndexOutOfBoundsException.
		double[] newParam = new double[params.length];
		System.arraycopy(params, 0, newParam, 0, params.length);

		newParam[parameterIndex] = params[parameterIndex] + DELTA;
		double dplusResult = getY(x, newParam);

		newParam[parameterIndex] = params[parameterIndex] - DELTA;
		double dminusResult = getY(x, newParam);

		return (dplusResult - dminusResult) / (2 * DELTA);
	}

	@Override
	public String getName() {
		return "Exponential";
	}

	@Override
	public String getTex() {
		return "f(x)=c\\cdot a^{b\\cdot x^n}+d";
	}

	@Override
	public String getExpression() {
		return "c * a^(b * x^n) + d";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			a = constants[0];
			// If only one value is given, a is already replaced when the missing second value
			// throws.
			n = constants[1];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new LMAException("Number of constants does not match with formula.");
		}
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "b", "c", "d" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] { "a", "n" };
	}
}
