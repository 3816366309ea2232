/*
 * Fits the straight line a * x + b, with a[0] as the slope and a[1] as the offset. Its gradient is
 * exact and does not depend on the parameters, and it has no constants.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class Linear extends LMAFormulaAdapter {

	public Linear() {
	}

	public double getY(double x, double[] a) {
		// Example: a=2, b=1, x=3 gives 7.
		return a[0] * x + a[1];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		// dy_da = x
		case 0:
			return x;
		// dy_db = 1
		case 1:
			return 1d;
		default:
			// Only indices 0 and 1 exist, matching the two parameter names.
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Linear";
	}

	@Override
	public String getTex() {
		return "f(x)=a\\cdot x+b";
	}

	@Override
	public String getExpression() {
		return "a * x + b";
	}

	@Override
	public void setConstants(double... constants) {
		return;
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "a", "b" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] {};
	}
}
