/*
 * Fits Fmax - Fmax * e^(-k * x) + c using closed-form partial derivatives, with a[0], a[1] and
 * a[2] as Fmax, k and c. The curve equals c at x = 0 and, for positive k, rises toward Fmax + c.
 * There are no constants, so setConstants ignores its input.
 */
package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

public class ImportDiffusion extends LMAFormulaAdapter {

	public ImportDiffusion() {
	}

	@Override
	public double getY(double x, double[] a) {
		return a[0] - a[0] * Math.exp(-a[1] * x) + a[2];
	}

	@Override
	public double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException {
		switch (parameterIndex) {
		// da = 1 - e^(- kx)
		case 0:
			return 1 - Math.exp(-a[1] * x);
		// dk = x * Fmax * e^(- kx)
		case 1:
			// Example: Fmax=2, k=1, x=1 gives 1 * 2 * e^-1, about 0.736.
			return x * a[0] * Math.exp(-a[1] * x);
		// dc = 1
		case 2:
			return 1;
		default:
			throw new LMAException("No such parameter index: " + parameterIndex);
		}
	}

	@Override
	public String getName() {
		return "Import Diffusion";
	}

	@Override
	public String getTex() {
		return "f(x)=F_{max}\\minus F_{max}\\cdot\\mathrm{e}^{\\minus k\\cdot x}+c";
	}

	@Override
	public String getExpression() {
		return "Fmax - Fmax * EXP(-k * x) + c";
	}

	@Override
	public void setConstants(double... constants) {
		return;
	}

	@Override
	public String[] getParameterNames() {
		return new String[] { "Fmax", "k", "c" };
	}

	@Override
	public String[] getConstantNames() {
		return new String[] {};
	}
}
