/*
 * Fits a * (b * x^m)^(1/n) + c, where a[0], a[1] and a[2] are a, b and c. The root degree n and
 * inner exponent m are constants from setConstants. getPartialDerivate uses closed forms that read
 * the same n and m as getY.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class NthRoot extends LMAFormulaAdapter {

	/**
	 * Root degree; the default 2 gives a square root. Because n is a double, 1 / n is
	 * floating-point division, so it gives 0.5 rather than 0.
	 */
	private double n = 2;
	private double m = 1;

	public double getY(double x, double[] a) {
		// Example: a=3, b=4, c=1, m=1, n=2, x=4 gives 3 * 16^0.5 + 1 = 13. Math.pow returns NaN
		// for a negative base with a non-integer exponent such as 0.5.
		return a[0] * Math.pow(a[1] * Math.pow(x, m), 1 / n) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// a * pow(b * pow(x, m), 1 / n) + c
			// da = pow(b * pow(x, m), 1 / n)
			return Math.pow(a[1] * Math.pow(x, m), 1 / n);
		case 1:
			// a * pow(b * pow(x, m), 1 / n) + c
			// db = a * pow(b * pow(x, m), 1 / n) / (b * n)
			return a[0] * Math.pow(a[1] * Math.pow(x, m), 1 / n) / (a[1] * n);
		case 2:
			// dc = 1
			return 1;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "n-th Root";
	}

	@Override
	public String getTex() {
		return "f(x)=a\\cdot\\sqrt[n]{b\\cdot x^m}+c";
	}

	@Override
	public String getExpression() {
		return "a * (b * x^m)^(1/n) + c";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			n = constants[0];
			// If only n is given, n is already replaced when the missing m throws.
			m = constants[1];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new LMAException("Number of constants does not match with formula.");
		}
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "a", "b", "c" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] { "n", "m" };
	}

}
