/*
 * Fits a fifth-degree polynomial whose coefficients a[0] to a[5] belong to the constant term up
 * through the x^5 term, matching the parameter names a0 to a5. Each partial derivative is the
 * matching power of x and does not depend on the coefficients. There are no constants.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Polynomial extends LMAFormulaAdapter {

	public Polynomial() {
	}

	public double getY(double x, double[] a) {
		// Needs an array of at least six entries; index k always multiplies x^k. Example: a = [1,
		// 2, 0, 0, 0, 0], x = 3 gives 2 * 3 + 1 = 7.
		return a[5] * Math.pow(x, 5) + a[4] * Math.pow(x, 4) + a[3] * Math.pow(x, 3) + a[2] * Math.pow(x, 2) + a[1]
				* x + a[0];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		case 0:
			// da = 1
			return 1d;
		case 1:
			// da = x
			return x;
		case 2:
			// da = x^2
			return Math.pow(x, 2);
		case 3:
			// da = x^3
			return Math.pow(x, 3);
		case 4:
			// da = x^4
			return Math.pow(x, 4);
		case 5:
			// da = x^5
			return Math.pow(x, 5);
		default:
			// Indices above 5 or below 0 have no term and are rejected here.
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Polynomial";
	}

	@Override
	public String getTex() {
		return "f(x)=a_5\\cdot x^5+...+a_1\\cdot x+a_0";
	}

	@Override
	public String getExpression() {
		return "a5 * x^5 + ... + a1 * x + a0";
	}

	@Override
	public void setConstants(double... constants) {
		return;
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "a0", "a1", "a2", "a3", "a4", "a5" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] {};
	}
}
