package de.talnoren.nanocalc.structure;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.SerializableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A flexible data structure to store meta data of a single series.
 */
public class VirtualSeries implements SerializableObject, Cloneable {

	private static final long serialVersionUID = 20130624L;
	
	/**
	 * State of the series indicating that the user has selected this series in the workspace panel
	 * Valid States: 
	 * <li><code>TRUE</code>
	 * <li><code>FALSE</code>
	 * 
	 * @see #isSelected()
	 * @see #setSelected()
	 */
	private transient BooleanProperty	selected;
	
	/**
	 * The attached {@link Fitting} object 
	 * @see #getFitting()
	 * @see #setFitting()
	 */
	private transient ObjectProperty<Fitting>	fitting;
	
	/**
	 * The name of the series 
	 * @see #getName()
	 * @see #setName()
	 */
	private transient StringProperty	name;
	
	/**
	 * The size of the series 
	 * @see #getSize()
	 * @see #setSize()
	 * @see #size()
	 */
	private transient IntegerProperty	size;
	
	/**
	 * Minimum of the series 
	 * @see #getMinimum()
	 * @see #setMinimum()
	 */
	private transient DoubleProperty minimum;

	/**
	 * Maximum of the series 
	 * @see #getMaximum()
	 * @see #setMaximum()
	 */
	private transient DoubleProperty maximum;
	
	/**
	 * YRange of the series 
	 * @see #getYRange()
	 * @see #setYRange()
	 * @see #calculateRange()
	 */
	private transient DoubleProperty yRange;
	
	/**
	 * Average of the series 
	 * @see #getAverage()
	 * @see #setAverage()
	 */
	private transient DoubleProperty average;
	
	/**
	 * Deviation of the series 
	 * @see #getDeviation()
	 * @see #setDeviation()
	 */
	private transient DoubleProperty deviation;
	
	public final BooleanProperty selectedProperty() {
	    if (selected == null) {
	    	selected = new SimpleBooleanProperty(this, "selected", false);
	    }
	    return selected;
	}
	public final void setSelected(boolean value) { selectedProperty().set(value); }
	public final boolean isSelected() { return selectedProperty().get(); }
	
	public final ObjectProperty<Fitting> fittingProperty() {
	    if (fitting == null) {
	    	fitting = new SimpleObjectProperty<Fitting>(this, "fitting", new Fitting());
	    }
	    return fitting;
	}
	public final void setFitting(Fitting value) { fittingProperty().set(value); }
	public final Fitting getFitting() { return fittingProperty().get(); }
	public final boolean hasFitting() { return fittingProperty().get().hasFormula(); } 
	
	public final void removeFitting(){ getFitting().setFormula(null); }
	
	public final StringProperty nameProperty() {
	    if (name == null) {
	    	// Defaults to the series ID
	    	name = new SimpleStringProperty(this, "name", seriesID.toString());
	    }
	    return name;
	}
	public final void setName(String value) { nameProperty().set(value.trim()); }
	public final String getName() { return nameProperty().get(); }
	
	public final IntegerProperty sizeProperty() {
	    if (size == null) {
	    	size = new SimpleIntegerProperty(this, "size", 0);
	    }
	    return size;
	}
	public final void setSize(int value) { sizeProperty().set(value); }
	public final int getSize() { return sizeProperty().get(); }
	public final int size()    { return sizeProperty().get(); }
	
	public final DoubleProperty minimumProperty() {
	    if (minimum == null) {
	    	minimum = new SimpleDoubleProperty(this, "minimum", 0.0);
	    }
	    return minimum;
	}
	public final void setMinimum(double value) { 
		minimumProperty().set(value);
		calculateRange();
	}
	public final double getMinimum() { return minimumProperty().get(); }
	
	public final DoubleProperty maximumProperty() {
	    if (maximum == null) {
	    	maximum = new SimpleDoubleProperty(this, "maximum", 0.0);
	    }
	    return maximum;
	}
	public final void setMaximum(double value) { 
		maximumProperty().set(value);
		calculateRange();
	}
	public final double getMaximum() { return maximumProperty().get(); }
	
	public final DoubleProperty yRangeProperty() {
	    if (yRange == null) {
	    	yRange = new SimpleDoubleProperty(this, "yRange", 0.0);
	    }
	    return yRange;
	}
	public final void setYRange(double value) { yRangeProperty().set(value); }
	public final double getYRange() { return yRangeProperty().get(); }
	
	public final DoubleProperty averageProperty() {
	    if (average == null) {
	    	average = new SimpleDoubleProperty(this, "average", 0.0);
	    }
	    return average;
	}
	public final void setAverage(double value) { averageProperty().set(value); }
	public final double getAverage() { return averageProperty().get(); }
	
	public final DoubleProperty deviationProperty() {
	    if (deviation == null) {
	    	deviation = new SimpleDoubleProperty(this, "deviation", 0.0d);
	    }
	    return deviation;
	}
	public final void setDeviation(double value) { deviationProperty().set(value); }
	public final double getDeviation() { return deviationProperty().get(); }
	
	/**
	 * The unique id of this series.
	 */
	private Long seriesID = IOUtils.getExtendedID();

	/**
	 * @see #seriesID
	 * @return The ID of this serie.
	 */
	public Long getID(){
		return seriesID;
	}
	
	public VirtualSeries(){
		this("");
	}
	
	public VirtualSeries(String name){
		this.setName(name.trim());
	}
	
	/**
	 * Method to auto calculate the yRange in this {@link VirtualSeries}
	 */
	void calculateRange(){
		setYRange(Math.abs(getMaximum() - getMinimum()));
	}

	@Override
	public String toString(){
		return getName();
	}
	
	@Override
	public VirtualSeries clone() {
		VirtualSeries copy = new VirtualSeries();
		copy.setName(getName());
		copy.setSize(getSize());
		copy.setMinimum(getMinimum());
		copy.setMaximum(getMaximum());
		copy.setAverage(getAverage());
		copy.setDeviation(getDeviation());
		copy.setFitting(getFitting().clone());
		return copy;
	}

	@Override
	public void write(ObjectOutputStream out) throws IOException{
		// serializable version
		out.writeObject(NanocalcFX.VERSION);
		out.writeLong(seriesID);
		getFitting().write(out);
		out.writeObject(getName());
		out.writeInt(size());
		out.writeDouble(getMinimum());
		out.writeDouble(getAverage());
		out.writeDouble(getDeviation());
		out.writeDouble(getMaximum());
	}

	@Override
	public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
		// get serializable version
		NanocalcUtils.Version version = (NanocalcUtils.Version)in.readObject();
		this.seriesID = in.readLong();
		Fitting f = new Fitting();
		f.read(in);
		setFitting(f);
		setName((String)in.readObject());
		setSize(in.readInt());
		setMinimum(in.readDouble());
		setAverage(in.readDouble());
		setDeviation(in.readDouble());
		setMaximum(in.readDouble());
	}
}
