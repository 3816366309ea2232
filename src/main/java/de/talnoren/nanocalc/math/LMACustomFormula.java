/*
 * A user-defined formula for the LMA fitter. It keeps a whitespace-free expression, a TeX
 * rendering and parameter names. It evaluates through a class compiled by
 * FormulaUtils.getCustomToken and approximates partial derivatives numerically.
 */
package de.talnoren.nanocalc.math;

import de.talnoren.util.expression.UnknownFunctionException;
import de.talnoren.util.expression.UnparsableExpressionException;
import de.talnoren.util.expression.tex.TexExpressionBuilder;

import org.apache.commons.lang3.StringUtils;

public class LMACustomFormula extends LMAFormulaAdapter {
    
    /**
     * 10e-9 equals 1e-8. It is the step h on each side, so the difference quotient divides by
     * 2e-8.
     */
    private static final double DELTA = 10e-9;
    
    private String[] parameters;
    private String name;
    private String expression;
    private String latex;
    
    public LMACustomFormula(String name, String expression, String... parameters) throws
            UnknownFunctionException, UnparsableExpressionException {

        // Built from the unstripped expression, so an expression the TeX builder cannot parse
        // fails here in the constructor.
        this.latex = "f(x)=" + TexExpressionBuilder.create(expression).build().tex();

        this.expression = StringUtils.deleteWhitespace(expression);

        this.name = name;
        
        // Only an explicit null array reaches this branch; an empty argument list already yields
        // an empty array.
        if(parameters == null) {
            this.parameters = new String[]{};
        } else {
            this.parameters = parameters;
        }
    }
    
    @Override
    public double getY(double x, double a[]) {
        try {
            // Checked exceptions from compiling or instantiating are rethrown unchecked, since
            // getY cannot declare them.
            return FormulaUtils.getCustomToken(this).getY(x, a);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public double getPartialDerivate(double x, double[] a, int parameterIndex) {
        // Central Finite Difference Method:
        
        // Step 1:
        // du / dx = ( u(x+h) - u(x-h) ) / (2*h) = ( u(x0+h) - u(x0-h) ) / (2*h)
        
        // Step 2: delta = 2*h, e.g. h = 0.00000001
        // du / dx = ( u(x0+h) - u(x0-h) ) / (delta)
        
        double newParam[] = new double[a.length];
        // Works on a copy so the caller's array is left unchanged. For u = a² at a = 3, (9+6e-8)
        // minus (9-6e-8), divided by 2e-8, gives 6.
        System.arraycopy(a, 0, newParam, 0, a.length);
        
        // Part 1: u(x0+h)
        newParam[parameterIndex] = a[parameterIndex] + DELTA;
        double dplus = getY(x, newParam);
        
        // Part 2: u(x0-h)
        newParam[parameterIndex] = a[parameterIndex] - DELTA;
        double dminus = getY(x, newParam);
        
        // Part 3: Formula
        return (dplus - dminus)/(2*DELTA);
    }

    @Override
    public String getTex() {
        return latex;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public void setConstants(double... cons) {}

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getParameterNames() {
        return parameters;
    }

    @Override
    public String[] getConstantNames() {
        return new String[]{};
    }
    
}
