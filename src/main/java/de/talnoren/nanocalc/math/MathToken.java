package de.talnoren.nanocalc.math;

public class MathToken {
    
    public double getY(double... paramters) {
         throw new UnsupportedOperationException("Not implemented.");
    }
    
}
