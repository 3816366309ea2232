package nanocalc.entity;

import java.util.List;

/**
 * Sheet of a legacy PNANO project file.
 *
 */
public class Sheet {

    public String name;

    public String quantity;

    public String unit;

    public double stepSize;

    /**
     * X values of the sheet; the first one is the offset.
     */
    public List<Double> vTimeline;

    public List<Series> series;
}
