/*
 * Fits the power law a * x^n + b, where a[0] and a[1] are a and b and the exponent n is a constant
 * from setConstants. The gradient is closed-form and, like getY, uses the current n.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Potential extends LMAFormulaAdapter {

	public Potential() {
	}

	private double n = 1;

	public double getY(double x, double[] a) {
		// Example: a=2, b=1, n=3, x=2 gives 2 * 8 + 1 = 17. Negative x with a non-integer n gives
		// NaN from Math.pow.
		return a[0] * Math.pow(x, n) + a[1];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// da = x^n
			return Math.pow(x, n);
		case 1:
			// db = 1
			return 1d;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Potential";
	}

	@Override
	public String getTex() {
		return "f(x)=a\\cdot x^n+b";
	}

	@Override
	public String getExpression() {
		return "a * x^n + b";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			// Only the first value is read; an empty array ends in the catch.
			n = constants[0];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new LMAException("Number of constants does not match with formula.");
		}
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "a", "b" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] { "n" };
	}
}
