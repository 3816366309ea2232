/*
 * Base type for the classes FormulaUtils.getMathToken generates; getY throws unless replaced.
 */
package de.talnoren.nanocalc.math;

public class MathToken {
    
    public double getY(double... parameters) {
         throw new UnsupportedOperationException("Not implemented.");
    }
    
}
