/*
 * Resolves an expression string to a formula object. Stock formulas are found by comparing the
 * string, ignoring case and whitespace, against a fresh instance of each stock class in a fixed
 * order. The first match yields a new instance of that class. Custom formulas come from the
 * DataMgr formula map by exact key. getStockOrCustom tries the stock lookup first and falls back
 * to the custom one.
 */
package de.talnoren.nanocalc.math;

import com.google.common.base.Strings;

import de.talnoren.nanocalc.data.DataMgr;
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

public class LMAFormulaProvider {
    public static LMAFormulaAdapter getStock(String expression) {
        // Rejects null and empty input before matching. A string that matches no stock expression
        // also throws IllegalArgumentException, which getStockOrCustom relies on.
        if(Strings.isNullOrEmpty(expression)) {
            throw new IllegalArgumentException("Expression is null or an empty string.");
        } else if(FormulaUtils.match(new Euler(), expression)) {
            return new Euler();
        } else if(FormulaUtils.match(new Exponential(), expression)) {
            return new Exponential();
        } else if(FormulaUtils.match(new ExportDiffusion(), expression)) {
            return new ExportDiffusion();
        } else if(FormulaUtils.match(new ImportDiffusion(), expression)) {
            return new ImportDiffusion();
        } else if(FormulaUtils.match(new Linear(), expression)) {
            return new Linear();
        } else if(FormulaUtils.match(new Logarithmic(), expression)) {
            return new Logarithmic();
        } else if(FormulaUtils.match(new NatLogarithm(), expression)) {
            return new NatLogarithm();
        } else if(FormulaUtils.match(new NthRoot(), expression)) {
            return new NthRoot();
        } else if(FormulaUtils.match(new Polynomial(), expression)) {
            return new Polynomial();
        } else if(FormulaUtils.match(new Potential(), expression)) {
            return new Potential();
        } else if(FormulaUtils.match(new Root(), expression)) {
            return new Root();
        } else if(FormulaUtils.match(new GrowingSigmoid(), expression)) {
            return new GrowingSigmoid();
        } else if(FormulaUtils.match(new DecayingSigmoid(), expression)) {
            return new DecayingSigmoid();
        } else if(FormulaUtils.match(new Sine(), expression)) {
            return new Sine();
        } else if(FormulaUtils.match(new Cosine(), expression)) {
            return new Cosine();
        } else if(FormulaUtils.match(new Tangent(), expression)) {
            return new Tangent();
        } else {
            throw new IllegalArgumentException("There is no stock formula with the expression \""
                    + expression + "\"");
        }
    }
    
    public static LMAFormulaAdapter getCustom(String expression) {
        // Exact key lookup, so unlike getStock, a difference in case or spacing finds nothing. The
        // returned object is the instance held in DataMgr's map.
        LMACustomFormula formula = DataMgr.getInstance().getFormulas().get(expression);
        if(formula == null) {
            throw new IllegalArgumentException("There is no custom formula with the expression \""
                    + expression + "\"");
        } else {
            return formula;
        }
    }
    
    public static LMAFormulaAdapter getStockOrCustom(String expression) {
        // Null or empty input also fails getStock and is then passed on to the custom lookup.
        try {
            return getStock(expression);
        } catch(IllegalArgumentException ex) {
            return getCustom(expression);
        }
    }
}
