package de.talnoren.nanocalc.math;

/**
 * The default declaration of FormulaToken is needed for compilation. It will be
 * replaced/overwritten during runtime with Javassist.
 */
class FormulaToken {

    double getY(double x, double a[]) {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
}
