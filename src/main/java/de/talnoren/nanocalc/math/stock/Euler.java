/*
 * Fits c * e^(b * x^n) + d, where a[0], a[1] and a[2] hold b, c and d, as getParameterNames lists
 * them. getPartialDerivate returns the closed-form derivative for each. The exponent n is set
 * through setConstants and is used by both getY and getPartialDerivate.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Euler extends LMAFormulaAdapter {

	private double n = 1;

	public double getY(double x, double[] a) {
		// Example: b=1, c=2, d=0, n=1, x=0 gives 2 * e^0 + 0 = 2.
		return a[1] * Math.pow(Math.E, a[0] * Math.pow(x, n)) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// dy_db = c * x^n * e^(b * x^n)
			return a[1] * Math.pow(x, n) * Math.pow(Math.E, a[0] * Math.pow(x, n));
		case 1:
			// dy_dc = e^(b * x^n)
			return Math.pow(Math.E, a[0] * Math.pow(x, n));
		case 2:
			// dy_dd = 1
			return 1;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Euler";
	}

	@Override
	public String getTex() {
		return "f(x)=c\\cdot\\mathrm{e}^{b\\cdot x^n}+d";
	}

	@Override
	public String getExpression() {
		return "c * EXP(b * x^n) + d";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			// Only n is read; an empty array ends in the catch.
			n = constants[0];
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
		return new String[] { "n" };
	}
}
