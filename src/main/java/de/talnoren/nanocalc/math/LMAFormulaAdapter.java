/*
 * Common base for stock and custom formulas, adding TeX, expression, name and constant handling to
 * LMAFormula; getY returns NaN unless overridden.
 */
package de.talnoren.nanocalc.math;

import de.talnoren.lma.LMAException;
import de.talnoren.lma.LMAFormula;

import java.util.Arrays;

public abstract class LMAFormulaAdapter extends LMAFormula {

    @Override
    public double getY(double x, double a[]) {
        return Double.NaN;
    }

    public abstract double getPartialDerivate(double x, double a[], int parameterIndex) throws LMAException;

    public abstract String getTex();
    
    public abstract String getExpression();

    public abstract String getName();

    public abstract void setConstants(double... cons) throws LMAException;

    @Override
    public abstract String[] getParameterNames();

    public abstract String[] getConstantNames();

    public String parametersToString() {
        // Strips the array brackets, so {a, b} becomes "a, b"; brackets inside names are removed
        // too.
        return Arrays.toString(getParameterNames()).replace("[", "").replace("]", "");
    }

    public String constantsToString() {
        return Arrays.toString(getConstantNames()).replace("[", "").replace("]", "");
    }
}
