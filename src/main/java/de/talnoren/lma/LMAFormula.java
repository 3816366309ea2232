package de.talnoren.lma;

/**
 * A function y = f(x, a) whose parameters a are fitted by {@link LMA}.
 */
public abstract class LMAFormula {

	/**
	 * @return the value of the function at x for the parameters a
	 */
	public abstract double getY(double x, double[] a);

	/**
	 * @return the partial derivative of the function at x with respect to a[parameterIndex]
	 */
	public abstract double getPartialDerivate(double x, double[] a, int parameterIndex) throws LMAException;

	/**
	 * @return the names of the parameters, one per entry of a
	 */
	public abstract String[] getParameterNames();
}
