package de.talnoren.nanocalc.math.stock;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;

/**
 * Adaption of tangent function. The value k is used to express the frequency
 * [Rad/x] instead of period when writting the formula as
 * $a \cdot tan(k \cdot x^n) + b$.
 *
 */
public class Tangent extends LMAFormulaAdapter {

    /**
     * Constant exponent. Defaults to <code>1.0</code>
     */
    private double n = 1.0D;

    @Override
    public double getY(double x, double[] a) {
        return a[0] * Math.tan(a[2] * Math.pow(x, n)) + a[1];
    }

    @Override
    public double getPartialDerivate(double x, double[] a, int i) throws LMAException {
        switch (i) {
            case 0:
                // a
                return Math.tan(a[2] * Math.pow(x, n));
            case 1:
                // b
                return 1.0D;
            case 2:
                // k
                return 2.0 * a[0] * Math.pow(x, n) / (Math.cos(2.0 * a[2] * Math.pow(x, n)) + 1.0);
            default:
                throw new LMAException("No such parameter index: " + i);
        }
    }

    @Override
    public String getName() {
        return "Tangent";
    }

    @Override
    public String getTex() {
        return "f(x)=a\\cdot\\mathrm{tan}\\left(k\\cdot x^n\\right)+b";
    }

    @Override
    public String getExpression() {
        return "a * TAN(k * x^n) + b";
    }

    @Override
    public void setConstants(double... constants) throws LMAException {
        try {
            this.n = constants[0];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new LMAException("Number of constants does not match with formula.");
        }
    }

    @Override
    public String[] getParameterNames() {
        return new String[]{"a", "b", "k"};
    }

    @Override
    public String[] getConstantNames() {
        return new String[]{"n"};
    }

}
