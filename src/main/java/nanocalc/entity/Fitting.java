package nanocalc.entity;

/**
 * Curve fitting of a legacy PNANO series.
 *
 */
public class Fitting {

    /**
     * One of the nanocalc.data.functions classes.
     */
    public Object function;

    public double[] constants;

    public double[] parameters;

    public double[] parameterErrs;

    public double chi;

    public double chiErr;
}
