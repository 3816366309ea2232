/*
 * Holds custom formulas in an observable list backed by an ArrayList, and looks them up by an
 * expression or by another formula.
 */
package de.talnoren.nanocalc.data;

import com.sun.javafx.collections.ObservableListWrapper;

import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMACustomFormula;

import java.util.ArrayList;

public class CustomFormulaList extends ObservableListWrapper<LMACustomFormula> {
    
    public CustomFormulaList() {
        super(new ArrayList<>());
    }
    
    public LMACustomFormula get(String expression) {
        // Scans in list order and returns the first entry that FormulaUtils.match accepts, or null
        // when none does or the list is empty.
        for(LMACustomFormula tmp : this) {
            if(FormulaUtils.match(tmp, expression)) {
                return tmp;
            }
        }
        return null;
    }
    
    public LMACustomFormula get(LMACustomFormula formula) {
        for(LMACustomFormula tmp : this) {
            if(FormulaUtils.match(tmp, formula)) {
                return tmp;
            }
        }
        return null;
    }
}
