/*
 * Keeps a histogram as an observable list of classes, each with a lower and an upper bound and a
 * count, plus a type label and the name of the source column. The labels are transient lazy
 * properties; write streams a version marker, an ArrayList copy of the classes, then type and
 * parameter, and read takes them back in that order.
 */
package de.talnoren.nanocalc.structure;

import com.sun.javafx.collections.ObservableListWrapper;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.SerializableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Representation of histogram for nanocalcFX.
 *
 */
public class Histogram extends ObservableListWrapper<Histogram.Class> implements SerializableObject {

    private static final long serialVersionUID = 20130624L;

    /**
     * Defined class for a histogram.
     *
     */
    public static class Class implements Serializable {

        private static final long serialVersionUID = 20131806L;

        private double min;
        private double max;
        /**
         * Number of elements in this class.
         */
        private int count;

        public Class(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public Class(double min, double max, int count) {
            this.min = min;
            this.max = max;
            this.count = count;
        }

        public double getLower() {
            return min;
        }

        public double getUpper() {
            return max;
        }

        public int getCount() {
            return count;
        }

        public void incCount() {
            count++;
        }

        public void decCount() {
            count--;
        }
    }

    /**
     * The type of the histogram, i.e. "Error"
     */
    private transient StringProperty type;

    public final StringProperty typeProperty() {
        if (type == null) {
            type = new SimpleStringProperty(this, "type", "");
        }
        return type;
    }

    /**
     * Stores the trimmed value, so " Error " becomes "Error"; a null value throws
     * NullPointerException because trim is called on it.
     */
    public final void setType(String value) {
        typeProperty().set(value.trim());
    }

    public final String getType() {
        return typeProperty().get();
    }

    /**
     * The source (column) parameter, i.e. "v^2"
     */
    private transient StringProperty parameter;

    public final StringProperty parameterProperty() {
        if (parameter == null) {
            parameter = new SimpleStringProperty(this, "parameter", "");
        }
        return parameter;
    }

    public final void setParameter(String value) {
        parameterProperty().set(value.trim());
    }

    public final String getParameter() {
        return parameterProperty().get();
    }

    public Histogram() {
        super(new ArrayList<>());
    }

    /**
     * type and parameter must be non-null, as trim is called on them here before the setters run.
     */
    public Histogram(List<Class> classes, String type, String parameter) {
        super(classes);
        this.setType(type.trim());
        this.setParameter(parameter.trim());
    }

    /**
     * Assumes classes are ordered by bound and checks only the first lower bound for negative
     * infinity and the last upper bound for positive infinity, e.g. classes (-inf, 0] and (0, 5]
     * give true; an empty histogram has no element 0, so get(0) fails.
     */
    public boolean hasOpenClasses() {
        return this.get(0).getLower() == Double.NEGATIVE_INFINITY
                || this.get(this.size() - 1).getUpper() == Double.POSITIVE_INFINITY;
    }

    @Override
    public String toString() {
        return this.getType();
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(NanocalcFX.VERSION);
        // Copies the classes into an ArrayList so a standard list is written rather than the
        // observable wrapper itself.
        out.writeObject(new ArrayList<>(this));
        out.writeObject(this.getType());
        out.writeObject(this.getParameter());
    }

    @Override
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
        NanocalcUtils.Version version = (NanocalcUtils.Version) in.readObject();
        // addAll appends, so read expects a newly created, empty Histogram; the cast does not
        // check the element type of the list.
        this.addAll((List<Class>) in.readObject());
        this.setType((String) in.readObject());
        this.setParameter((String) in.readObject());
    }
}
