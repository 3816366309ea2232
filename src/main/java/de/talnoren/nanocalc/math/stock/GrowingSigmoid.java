/*
 * Fits Fmax + Fmax * tanh(x / k - c) + d, with a[0] to a[3] as Fmax, k, c and d.
 * getPartialDerivate estimates each gradient entry from two getY calls instead of closed forms.
 * There are no constants, so setConstants does nothing.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class GrowingSigmoid extends LMAFormulaAdapter {

	private static final double DELTA = 1e-8;

	public GrowingSigmoid() {
	}

	@Override
	public double getY(double x, double[] a) {
		// Since tanh lies between -1 and 1, Fmax + Fmax * tanh lies between 0 and 2 * Fmax. At x /
		// k = c it equals Fmax.
		return a[0] + a[0] * Math.tanh(x / a[1] - a[2]) + a[3];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) {
		// The copy keeps the caller's array untouched while one entry is shifted by DELTA each
		// way.
		double[] newParam = new double[a.length];
		System.arraycopy(a, 0, newParam, 0, a.length);

		newParam[parameterIndex] = a[parameterIndex] + DELTA;
		double dplusResult = getY(x, newParam);

		newParam[parameterIndex] = a[parameterIndex] - DELTA;
		double dminusResult = getY(x, newParam);

		// Central difference: the slope across a span of 2 * DELTA = 2e-8.
		return (dplusResult - dminusResult) / (2 * DELTA);
	}

	@Override
	public String getName() {
		return "Growing Sigmoid";
	}

	// a + a * tanh(x / k -c) + d
	@Override
	public String getTex() {
		return "f(x)=F_{max}+F_{max}\\cdot\\mathrm{tanh}\\left(\\frac{x}{k}\\minus c\\right)+d";
	}

	@Override
	public String getExpression() {
		return "Fmax + Fmax * TANH(t / k - c) + d";
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "Fmax", "k", "c", "d" };
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		return;
	}

	@Override
	public String[] getConstantNames() {
		return new String[] {};
	}
}
