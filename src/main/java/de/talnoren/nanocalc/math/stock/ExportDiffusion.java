/*
 * Fits -Fmin + Fmin * e^(-k * x) + c with closed-form partial derivatives, where a[0], a[1] and
 * a[2] are Fmin, k and c. The curve equals c at x = 0 and, for positive k and growing x, moves
 * toward c - Fmin. There are no constants, so setConstants ignores its input.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class ExportDiffusion extends LMAFormulaAdapter {

	public ExportDiffusion() {
	}

	@Override
	public double getY(double x, double[] a) {
		return -a[0] + a[0] * Math.exp(-a[1] * x) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		// da = - 1 + e^(- kx)
		case 0:
			// Example: k=1, x=0 gives e^0 - 1 = 0, so Fmin has no effect at the start point.
			return Math.exp(-a[1] * x) - 1;
		// dk = - x * a * e^(- kx)
		case 1:
			return -x * a[0] * Math.exp(-a[1] * x);
		// dc = 1
		case 2:
			return 1;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Export Diffusion";
	}

	// -a + a * e^(- kx) + c
	@Override
	public String getTex() {
		return "f(x)=\\minus F_{min}+F_{min}\\cdot\\mathrm{e}^{\\minus k\\cdot x}+c";
	}

	@Override
	public String getExpression() {
		return "-Fmin + Fmin * EXP(-k * x) + c";
	}

	@Override
	public void setConstants(double... constants) {
		return;
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "Fmin", "k", "c" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] {};
	}
}
