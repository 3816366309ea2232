/*
 * Fits c * log_base(b * x^n) + d by computing ln(b * x^n) / ln(base); a[0], a[1] and a[2] are b, c
 * and d. setConstants sets base and then n. Both getY and getPartialDerivate read these constants,
 * so they must be set before fitting.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Logarithmic extends LMAFormulaAdapter {

	public Logarithmic() {
	}

	/**
	 * Exponent of x. With the default 0, x^n is 1, so the curve does not vary with x until
	 * setConstants sets n.
	 */
	private double n = 0;
	private double base = 10;

	public double getY(double x, double[] a) {
		// c * log_m(bx ^ n) + g
		return a[1] * (Math.log(a[0] * Math.pow(x, n)) / Math.log(base)) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		// dy_db = c / (b * ln(m))
		case 0:
			// Does not depend on x or n, because the n * ln(x) part drops out when differentiating
			// by b.
			return a[1] / (a[0] * Math.log(base));
		// dy_dc = log(bx^n) / ln(m)
		case 1:
			return Math.log(a[0] * Math.pow(x, n)) / Math.log(base);
		// dy_dg = 1
		case 2:
			return 1d;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Logarithm";
	}

	@Override
	public String getTex() {
		return "f(x)=c\\cdot\\mathrm{log}_a\\left(b\\cdot x^n\\right)+d";
	}

	@Override
	public String getExpression() {
		return "c * aLOG(b * x^n) + d";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			base = constants[0];
			// With only one value, base is already changed when the exception is thrown.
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
