/*
 * Compiles formula expressions into Java classes at runtime, and offers loose expression matching
 * and list statistics. getCustomToken and getMathToken each turn an expression into Java source
 * via ExpressionBuilder. They inject that source with Javassist into a renamed copy of
 * FormulaToken or MathToken. Each caches only its most recently built class, so repeated calls
 * with the same input just instantiate it. Both share one ClassPool and one name counter. The
 * statistics helpers fill a VirtualSeries from a list of values.
 */
package de.talnoren.nanocalc.math;

import de.talnoren.nanocalc.math.stock.Cosine;
import de.talnoren.nanocalc.math.stock.DecayingSigmoid;
import de.talnoren.nanocalc.math.stock.Euler;
import de.talnoren.nanocalc.math.stock.Exponential;
import de.talnoren.nanocalc.math.stock.ExportDiffusion;
import de.talnoren.nanocalc.math.stock.GrowingSigmoid;
import de.talnoren.nanocalc.math.stock.ImportDiffusion;
import de.talnoren.nanocalc.math.stock.Linear;
import de.talnoren.nanocalc.math.stock.Logarithmic;
import de.talnoren.nanocalc.math.stock.NatLogarithm;
import de.talnoren.nanocalc.math.stock.NthRoot;
import de.talnoren.nanocalc.math.stock.Polynomial;
import de.talnoren.nanocalc.math.stock.Potential;
import de.talnoren.nanocalc.math.stock.Root;
import de.talnoren.nanocalc.math.stock.Sine;
import de.talnoren.nanocalc.math.stock.Tangent;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.expression.ExpressionBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;

import org.apache.commons.lang3.StringUtils;

public class FormulaUtils {
    
    /**
     * Index i here and in STOCK_EXPRESSIONS describes the same stock formula, so both arrays must
     * list the formulas in the same order.
     */
    public static final String[] STOCK_FORMULAS = {
        new Cosine().getName(),
        new ExportDiffusion().getName(),
        new ImportDiffusion().getName(),
        new Euler().getName(),
        new Exponential().getName(),
        new Linear().getName(),
        new Logarithmic().getName(),
        new NatLogarithm().getName(),
        new Polynomial().getName(),
        new Potential().getName(),
        new Root().getName(),
        new NthRoot().getName(),
        new GrowingSigmoid().getName(),
        new DecayingSigmoid().getName(),
        new Sine().getName(),
        new Tangent().getName()
    };
    
    public static final String[] STOCK_EXPRESSIONS = {
        new Cosine().getExpression(),
        new ExportDiffusion().getExpression(),
        new ImportDiffusion().getExpression(),
        new Euler().getExpression(),
        new Exponential().getExpression(),
        new Linear().getExpression(),
        new Logarithmic().getExpression(),
        new NatLogarithm().getExpression(),
        new Polynomial().getExpression(),
        new Potential().getExpression(),
        new Root().getExpression(),
        new NthRoot().getExpression(),
        new GrowingSigmoid().getExpression(),
        new DecayingSigmoid().getExpression(),
        new Sine().getExpression(),
        new Tangent().getExpression()
    };
    
    private static ClassPool customPool = ClassPool.getDefault();
    
    private static Class customClass = null;
    
    private static LMACustomFormula customFormula = null;
    
    /**
     * Shared by both generators, so every generated class gets a distinct name, such as
     * FormulaToken0 then MathToken1; it only grows.
     */
    private static int counter = 0;
    
    static FormulaToken getCustomToken(LMACustomFormula customFormula) throws Exception {
        // Compiles only when nothing is cached or the formula differs under equals. Only the
        // latest class is kept, so alternating between two formulas compiles a new class on every
        // switch.
        if(FormulaUtils.customFormula == null || !FormulaUtils.customFormula.equals(customFormula)) {
            HashMap<String, String> variables = new HashMap<>();
            // Parameter i becomes $2[i], Javassist's notation for element i of getY's second
            // argument, so names bind by position. For parameters {a, b}, a reads a[0] and b reads
            // a[1]; x likewise maps to $1, the first argument.
            for (int i = 0; i < customFormula.getParameterNames().length; i++) {
                variables.put(customFormula.getParameterNames()[i], "$2[" + i + "]");
            }
            
            CtClass ct = customPool.getAndRename("de.talnoren.nanocalc.math.FormulaToken",
                    "de.talnoren.nanocalc.math.FormulaToken" + counter++);
            // Making the copy a subclass of the base FormulaToken lets the new instance be cast to
            // that type.
            ct.setSuperclass(customPool.get("de.talnoren.nanocalc.math.FormulaToken"));

            // The return is inserted ahead of the copied body, so that body's throw never runs;
            // the string from calculate() is spliced in as Java source.
            ct.getDeclaredMethod("getY").insertBefore("return " +
                    ExpressionBuilder.create(customFormula.getExpression())
                            .withVariable("x", "$1")
                            .withVariables(variables)
                            .build()
                            .calculate() + ";");
            
            // The class is defined alongside FormulaToken, in its package. Because getY there is
            // package-private, only a class in that package overrides it.
            customClass = ct.toClass(FormulaToken.class);
            FormulaUtils.customFormula = customFormula;
        }
        
        // Each call returns a fresh instance of the cached class.
        return (FormulaToken)customClass.newInstance();
    }
    
    private static String mathExpression = "";
    
    private static Map<String, String> mathParameters = null;
    
    private static Class mathClass = null;
    
    public static MathToken getMathToken(String expression, Map<String, String> parameters) throws Exception {
        // On the first call mathParameters is null, so parameters.equals(null) is false and a
        // class is built. A null expression or a null map throws NullPointerException.
        if(!expression.equals(mathExpression) || !parameters.equals(mathParameters)) {
            CtClass ct = customPool.getAndRename("de.talnoren.nanocalc.math.MathToken",
                    "de.talnoren.nanocalc.math.MathToken" + counter++);
            ct.setSuperclass(customPool.get("de.talnoren.nanocalc.math.MathToken"));

            // Unlike the custom path, no x variable is bound; every name is resolved only through
            // the parameters map.
            ct.getDeclaredMethod("getY").insertBefore("return " +
                    ExpressionBuilder.create(expression)
                            .withVariables(parameters)
                            .build()
                            .calculate() + ";");
            
            mathClass = ct.toClass(MathToken.class);
            mathExpression = expression;
            // Copied so that later edits to the caller's map cannot make the cache look current.
            mathParameters = new HashMap<>(parameters);
        }
        
        return (MathToken)mathClass.newInstance();
    }
    
    /**
     * Compares ignoring case and all whitespace, so "A * X + B" matches "a*x+b".
     */
    public static boolean match(String ex1, String ex2) {
        return StringUtils.deleteWhitespace(ex1.toLowerCase()).equals(
                StringUtils.deleteWhitespace(ex2.toLowerCase()));
    }
    
    public static boolean match(LMAFormulaAdapter f, String ex) {
        return StringUtils.deleteWhitespace(f.getExpression().toLowerCase()).equals(
                StringUtils.deleteWhitespace(ex.toLowerCase()));
    }
    
    /**
     * Ignores case only; whitespace must match exactly, unlike the other overloads.
     */
    public static boolean match(LMAFormulaAdapter f1, LMAFormulaAdapter f2) {
        return f1.getExpression().toLowerCase().equals(f2.getExpression().toLowerCase());
    }
    
    /**
     * An empty list gives minimum Double.MAX_VALUE, maximum -Double.MAX_VALUE, and NaN for both
     * average and deviation.
     */
    public static void createSeriesMeta(VirtualSeries series, List<Double> data) {
        series.setSize(data.size());
        series.setMinimum(getMinimum(data));
        series.setMaximum(getMaximum(data));
        series.setAverage(getAverage(data));
        series.setDeviation(getDeviation(data));
    }
    
    public static double getMaximum(List<? extends Number> list) {
        // Starts at the most negative finite double, because Double.MIN_VALUE is the smallest
        // positive value. A NaN element makes the result NaN.
        double max = -Double.MAX_VALUE;
        for(Number n: list) {
            max = Math.max(max, n.doubleValue());
        }
        return max;
    }
    
    public static double getMinimum(List<? extends Number> list) {
        double min = Double.MAX_VALUE;
        for(Number n: list) {
            min = Math.min(min, n.doubleValue());
        }
        return min;
    }
    
    public static double getAverage(List<? extends Number> list) {
        double avg = 0;
        for(Number n: list) {
            avg += n.doubleValue();
        }
        return avg / list.size();
    }
    
    /**
     * Mean absolute deviation, not standard deviation: for 1, 2, 3 the mean is 2 and the result is
     * (1+0+1)/3 ≈ 0.667.
     */
    public static double getDeviation(List<? extends Number> list) {
        double avg = 0;
        for(Number n: list) {
            avg += n.doubleValue();
        }
        avg /= list.size();
        
        double dev = 0;
        for(Number n: list) {
            dev += Math.abs(avg - n.doubleValue());
        }
        return dev / list.size();
    }
    
    public static double[] getXYArray(List<? extends Number> list) {
        // A null element throws NullPointerException when unboxed.
        return list.stream().mapToDouble(Number::doubleValue).toArray();
    }
    
    public static double[][] getXYArray(List<? extends Number> xList, List<? extends Number> yList) {
        // Row 0 holds x and row 1 holds y; lists of different lengths are not checked.
        double[][] xyArray = new double[2][];
        xyArray[0] = getXYArray(xList);
        xyArray[1] = getXYArray(yList);
        return xyArray;
    }
}
