/*
 * Fits a * cos(k * x^n) + b: getY evaluates the curve, getPartialDerivate returns the exact
 * derivative for each fitted parameter, and the string getters describe the model. The exponent n
 * is kept per instance and changed only through setConstants, so it applies to every later call.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Cosine extends LMAFormulaAdapter {

	private double n = 1;

	public double getY(double x, double[] a) {
		// a[0], a[1] and a[2] are a, b and k, in the order getParameterNames lists them. Example:
		// a=2, b=1, k=3, n=1, x=0 gives 2 * cos(0) + 1 = 3.
		return a[0] * Math.cos(a[2] * Math.pow(x, n)) + a[1];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// a * cos(k * x^n) + b
			// da = cos(k * x^n)
			return Math.cos(a[2] * Math.pow(x, n));
		case 1:
			// db = 1
			return 1;
		case 2:
			// a * cos(k * x^n) + b
			// dk = - a * x^n * sin(k * x^n)
			return a[0] * Math.pow(x, n) * (-Math.sin(a[2] * Math.pow(x, n)));
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Cosine";
	}

	@Override
	public String getTex() {
		return "f(x)=a\\cdot\\mathrm{cos}\\left(k\\cdot x^n\\right)+b";
	}

	@Override
	public String getExpression() {
		return "a * COS(k * x^n) + b";
	}

	@Override
	public void setConstants(double... constants) throws LMAException {
		try {
			// Only the first value is read, and any extra values are ignored; an empty array ends
			// in the catch.
			n = constants[0];
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new LMAException("Number of constants does not match with formula.");
		}
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "a", "b", "k" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] { "n" };
	}

}
