/*
 * Holds one curve fit as JavaFX properties: the formula text, its constants and fitted parameters,
 * the goodness and deviation of the fit, and a weighting array for the data series. Each property
 * is created lazily on first access and is transient, so persistence goes through write and read,
 * which stream a version marker and then the fields in one fixed order. An empty or null formula
 * clears every other field, so code that builds a fit must set the formula before the rest. clone
 * copies the values into a new Fitting but shares the same arrays.
 */
package de.talnoren.nanocalc.structure;

import com.google.common.base.Strings;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.SerializableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Representation of curve fitting for nanocalcFX.
 *
 */
public class Fitting implements SerializableObject, Cloneable {

    private static final long serialVersionUID = 20130626L;

    /**
     * Formula of curve fit.
     */
    private transient StringProperty formula;

    /**
     * Creates the property on first call with an empty string, and setFormula maps null to "", so
     * getFormula returns "" rather than null for an unset formula.
     */
    public final StringProperty formulaProperty() {
        if (formula == null) {
            formula = new SimpleStringProperty(this, "formula", "");
        }
        return formula;
    }

    /**
     * A null or empty value resets the whole fit to no constants, no parameters, an empty
     * weighting array and NaN goodness and deviation; any other value only replaces the formula
     * text.
     */
    public final void setFormula(String value) {
        if (Strings.isNullOrEmpty(value)) {
            formulaProperty().set("");
            setConstants(new Constant[0]);
            setParameters(new Parameter[0]);
            // Called with no arguments, the varargs setter stores a new zero-length array.
            setWeighting();
            setGoodness(Double.NaN);
            setDeviation(Double.NaN);
        } else {
            formulaProperty().set(value);
        }
    }

    public final String getFormula() {
        return formulaProperty().get();
    }

    /**
     * True for any non-null, non-empty formula; a formula of only spaces still counts.
     */
    public final boolean hasFormula() {
        return !Strings.isNullOrEmpty(getFormula());
    }

    /**
     * Constants used in formula.
     */
    private transient ObjectProperty<Constant[]> constants;

    public final ObjectProperty<Constant[]> constantsProperty() {
        if (constants == null) {
            constants = new SimpleObjectProperty(this, "constants", new Constant[0]);
        }
        return constants;
    }

    public final void setConstants(Constant[] value) {
        constantsProperty().set(value);
    }

    public final Constant[] getConstants() {
        return constantsProperty().get();
    }

    /**
     * Copies each constant's value in order, e.g. constants n=2.0 and m=0.5 give {2.0, 0.5}; an
     * empty constants array gives an empty result, and a null element throws NullPointerException.
     */
    public final double[] getConstantArray() {
        double[] array = new double[getConstants().length];
        for (int i = 0; i < array.length; i++) {
            array[i] = this.getConstants()[i].value;
        }
        return array;
    }

    /**
     * Parameter used in formula.
     */
    private transient ObjectProperty<Parameter[]> parameters;

    public final ObjectProperty<Parameter[]> parametersProperty() {
        if (parameters == null) {
            parameters = new SimpleObjectProperty(this, "parameters", new Parameter[0]);
        }
        return parameters;
    }

    public final void setParameters(Parameter[] value) {
        parametersProperty().set(value);
    }

    public final Parameter[] getParameters() {
        return parametersProperty().get();
    }

    /**
     * Same as getConstantArray but for parameter values; the parameter errors are left out.
     */
    public final double[] getParameterArray() {
        double[] array = new double[getParameters().length];
        for (int i = 0; i < array.length; i++) {
            array[i] = this.getParameters()[i].value;
        }
        return array;
    }

    /**
     * Goodness of fit
     */
    private transient DoubleProperty goodness;

    public final DoubleProperty goodnessProperty() {
        if (goodness == null) {
            goodness = new SimpleDoubleProperty(this, "goodness", Double.NaN);
        }
        return goodness;
    }

    public final void setGoodness(double value) {
        goodnessProperty().set(value);
    }

    public final double getGoodness() {
        return goodnessProperty().get();
    }

    /**
     * Deviation from fit
     */
    private transient DoubleProperty deviation;

    public final DoubleProperty deviationProperty() {
        if (deviation == null) {
            deviation = new SimpleDoubleProperty(this, "deviation", Double.NaN);
        }
        return deviation;
    }

    public final void setDeviation(double value) {
        deviationProperty().set(value);
    }

    public final double getDeviation() {
        return deviationProperty().get();
    }

    /**
     * Weighting of data series.
     */
    private transient ObjectProperty<double[]> weighting;

    public final ObjectProperty<double[]> weightingProperty() {
        if (weighting == null) {
            weighting = new SimpleObjectProperty(this, "weighting", new double[0]);
        }
        return weighting;
    }

    /**
     * An array passed in is stored as the same reference, so later changes to that array show
     * through getWeighting.
     */
    public final void setWeighting(double... values) {
        weightingProperty().set(values);
    }

    public final double[] getWeighting() {
        return weightingProperty().get();
    }

    public Fitting() {
        /* Default */
    }

    /**
     * The formula is set first because an empty formula wipes constants and parameters; setting it
     * last would discard the ones passed in. The weighting stays a zero-length array here.
     */
    public Fitting(String formula, Constant[] constants, Parameter[] parameters, double goodness, double deviation) {
        this.setFormula(formula);
        this.setConstants(constants);
        this.setParameters(parameters);
        this.setGoodness(goodness);
        this.setDeviation(deviation);
    }

    @Override
    public Fitting clone() {
        // The formula is copied first for the same reason as in the constructor. The constant,
        // parameter and weighting arrays are passed by reference, so changing a Constant or
        // Parameter value through either object changes both.
        Fitting copy = new Fitting();
        copy.setFormula(this.getFormula());
        copy.setConstants(this.getConstants());
        copy.setParameters(this.getParameters());
        copy.setDeviation(this.getDeviation());
        copy.setGoodness(this.getGoodness());
        copy.setWeighting(this.getWeighting());
        return copy;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        // This order is the stream format: read must take the same seven items in the same order,
        // so a change here needs the same change in read.
        out.writeObject(NanocalcFX.VERSION);
        out.writeObject(getFormula());
        out.writeObject(getConstants());
        out.writeObject(getParameters());
        out.writeDouble(getGoodness());
        out.writeDouble(getDeviation());
        out.writeObject(getWeighting());
    }

    @Override
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
        // The version marker is read first so the following reads line up with what write
        // produced; an item of the wrong type in the stream throws ClassCastException.
        NanocalcUtils.Version version = (NanocalcUtils.Version) in.readObject();
        this.setFormula((String) in.readObject());
        this.setConstants((Constant[]) in.readObject());
        this.setParameters((Parameter[]) in.readObject());
        this.setGoodness(in.readDouble());
        this.setDeviation(in.readDouble());
        this.setWeighting((double[]) in.readObject());
    }

    /**
     * A named fixed value of the formula; Serializable so the array can go through writeObject as
     * one object.
     */
    public static class Constant implements Serializable {

        private static final long serialVersionUID = 20130426L;
        private double value;
        private String symbol;

        public Constant(double value, String symbol) {
            this.value = value;
            this.symbol = symbol;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public String getSymbol() {
            return symbol;
        }

        /**
         * Returns only the symbol, so string conversion shows the symbol and not the value.
         */
        @Override
        public String toString() {
            return symbol;
        }
    }

    /**
     * A fitted value together with its error and symbol, serialized as an array in the same way as
     * Constant.
     */
    public static class Parameter implements Serializable {

        private static final long serialVersionUID = 20130426L;
        private double value;
        private double error;
        private String symbol;

        public Parameter(double value, double error, String symbol) {
            this.value = value;
            this.error = error;
            this.symbol = symbol;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public double getError() {
            return error;
        }

        public void setError(double error) {
            this.error = error;
        }

        public String getSymbol() {
            return symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }
}
