package nanocalc.entity;

import java.util.Date;
import java.util.List;

/**
 * Root of a legacy PNANO project file, as read by io.Legacy.
 *
 */
public class Project {

    public String name;

    public String notes;

    public Date projectDate;

    public List<Sheet> sheets;
}
