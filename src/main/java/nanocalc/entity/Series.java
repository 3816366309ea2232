package nanocalc.entity;

import java.util.ArrayList;

/**
 * Series of a legacy PNANO project file: its y values, with its name and fitting.
 *
 */
public class Series extends ArrayList<Double> {

    private static final long serialVersionUID = 1L;

    public String name;

    public Fitting fitting;
}
