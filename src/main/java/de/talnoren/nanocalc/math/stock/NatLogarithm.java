/*
 * Fits c * ln(b * x^n) + d with closed-form partial derivatives. a[0], a[1] and a[2] are b, c and
 * d, and n is a constant set through setConstants. Both getY and the derivatives read the current
 * n.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class NatLogarithm extends LMAFormulaAdapter {

	public NatLogarithm() {
	}

	private double n = 1;

	public double getY(double x, double[] a) {
		// Math.log gives NaN for a negative argument and negative infinity for zero, so b * x^n
		// must be positive for a finite value. Example: b=1, c=1, d=0, n=1, x=e gives 1.
		return a[1] * Math.log(a[0] * Math.pow(x, n)) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		// dy_db = c / b
		case 0:
			// Because ln(b * x^n) = ln(b) + n * ln(x), the slope by b is the same at every x.
			return a[1] / a[0];
		// dy_dc = log(bx^n)
		case 1:
			return Math.log(a[0] * Math.pow(x, n));
		// dy_dg = 1
		case 2:
			return 1d;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Natural Logarithm";
	}

	@Override
	public String getTex() {
		return "f(x)=c\\cdot \\mathrm{log}\\left(b\\cdot x^n\\right)+d";
	}

	@Override
	public String getExpression() {
		return "c * LOG(b * x^n) + d";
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
		return new String[] { "b", "c", "d" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] { "n" };
	}

}
