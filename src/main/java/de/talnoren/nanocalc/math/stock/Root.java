/*
 * Fits a * sqrt(b * x^n) + c, with a[0], a[1] and a[2] as a, b and c, and the exponent n a
 * constant set by setConstants. The closed-form derivatives use the same n as getY. A negative b *
 * x^n makes getY and the a and b derivatives NaN through Math.sqrt.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Root extends LMAFormulaAdapter {

	private double n = 1;

	public double getY(double x, double[] a) {
		// Example: a=2, b=4, c=1, n=2, x=3 gives 2 * sqrt(36) + 1 = 13.
		return a[0] * Math.sqrt(a[1] * Math.pow(x, n)) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// da = sqrt(b * pow(x, n))
			return Math.sqrt(a[1] * Math.pow(x, n));
		case 1:
			// db = (a * sqrt(b * pow(x, n))) / (2 * b)
			return (a[0] * Math.sqrt(a[1] * Math.pow(x, n))) / (2 * a[1]);
		case 2:
			// dc = 1
			return 1d;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Root";
	}

	// a * sqrt(b * x^n) + c
	@Override
	public String getTex() {
		return "f(x)=a\\cdot\\sqrt{b\\cdot x^n}+c";
	}

	@Override
	public String getExpression() {
		return "a * SQRT(b * x^n) + c";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			n = constants[0];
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
		return new String[] { "n" };
	}
}
