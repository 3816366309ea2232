package de.talnoren.nanocalc.structure;

import com.sun.javafx.collections.ObservableListWrapper;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.SerializableObject;
import de.talnoren.util.gui.GuiUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

/**
 * A flexible data structure based on {@link ObservableListWrapper} to comfortably read/write serialized data to disk.
 */
public class Sheet extends ObservableListWrapper<VirtualSeries> implements SerializableObject, Cloneable {

	private static final long serialVersionUID = 20130624L;

	/**
	 * The name of the sheet.
	 * 
	 * @see #getName()
	 * @see #setName()
	 */
	private transient StringProperty	name;
	
	/**
	 * The nominal x-quantity (length, time, etc)
	 * @see #getXQuantity()
	 * @see #setXQuantity()
	 */
	private transient StringProperty	xQuantity;
	
	/**
	 * The nominal x-unit (micrometer, nanometer, millisecond, second, etc).
	 * @see #getXUnit()
	 * @see #setXUnit()
	 */
	private transient StringProperty	xUnit;
	
	/**
	 * The nominal y-quantity (intensity, distance, length, time, etc)
	 * @see #getYQuantity()
	 * @see #setYQuantity()
	 */
	private transient StringProperty		yQuantity;
	
	/**
	 * The nominal y-unit (micrometer, nanometer, millisecond, second, counts, photons, etc).
	 * @see #getYUnit()
	 * @see #setYUnit()
	 */
	private transient StringProperty		yUnit;
	
	/**
	 * Distance between two points, used when the x-axis has no value for an index.
	 * With e.g. given <code>stepSize</code> 1.0 and <code>offset</code> 0.0 the x-values are
	 * 0.0, 1.0, 2.0, ...
	 * @see #getStepSize()
	 * @see #setStepSize()
	 */
	private transient DoubleProperty	stepSize;
	
	/**
	 * Offset of the x-values.
	 * @see #getOffset()
	 * @see #setOffset()
	 */
	private transient DoubleProperty	offset;

	public final StringProperty nameProperty() {
	    if (name == null) {
	    	name = new SimpleStringProperty(this, "name", sheetID.toString());
	    }
	    return name;
	}
	public final void setName(String value) 	{ nameProperty().set(value.trim()); }
	public final String getName() 				{ return nameProperty().get(); }
	
	public final StringProperty xQuantityProperty() {
	    if (xQuantity == null) {
	    	xQuantity = new SimpleStringProperty(this, "xQuantity", "");
	    }
	    return xQuantity;
	}
	public final void setXQuantity(String value) 	{ xQuantityProperty().set(value.trim()); }
	public final String getXQuantity() 				{ return xQuantityProperty().get(); }
	
	public final StringProperty xUnitProperty() {
	    if (xUnit == null) {
	    	xUnit = new SimpleStringProperty(this, "xUnit", "");
	    }
	    return xUnit;
	}
	public final void setXUnit(String value) 	{ xUnitProperty().set(value.trim()); }
	public final String getXUnit() 				{ return xUnitProperty().get(); }
	
	public final StringProperty yQuantityProperty() {
	    if (yQuantity == null) {
	    	yQuantity = new SimpleStringProperty(this, "yQuantity", "");
	    }
	    return yQuantity;
	}
	public final void setYQuantity(String value) 	{ yQuantityProperty().set(value.trim()); }
	public final String getYQuantity() 				{ return yQuantityProperty().get(); }
	
	public final StringProperty yUnitProperty() {
	    if (yUnit == null) {
	    	yUnit = new SimpleStringProperty(this, "yUnit", "");
	    }
	    return yUnit;
	}
	public final void setYUnit(String value) 	{ yUnitProperty().set(value.trim()); }
	public final String getYUnit() 				{ return yUnitProperty().get(); }
	
	public final DoubleProperty stepSizeProperty() {
	    if (stepSize == null) {
	    	stepSize = new SimpleDoubleProperty(this, "stepSize", 0.0);
	    }
	    return stepSize;
	}
	public final void setStepSize(double value) { stepSizeProperty().set(value); }
	public final double getStepSize() { return stepSizeProperty().get(); }
	
	public final DoubleProperty offsetProperty() {
	    if (offset == null) {
	    	offset = new SimpleDoubleProperty(this, "offset", 0.0);
	    }
	    return offset;
	}
	public final void setOffset(double value) 	{ offsetProperty().set(value); }
	public final double getOffset() 			{ return offsetProperty().get(); }
	
	/**
	 * The x-axis, if not empty it takes precedence over {@link #stepSize} and {@link #offset}.
	 * @see #getXAxis()
	 */
	private transient List<Double> xAxis = new ArrayList<Double>();
	
	/**
	 * The net graph color
	 * @see #colorProperty()
	 * @see #getColor()
	 * @see #setColor()
	 */
	private transient ObjectProperty<Color> color;
	
	/**
	 * The unique ID of this {@link Sheet}.
	 */
	private transient Long sheetID;
	
	/**
	 * Returns the list of explicit x-values.
	 * @return the x-axis of this {@link Sheet}.
	 */
	public final List<Double> getXAxis(){
		return xAxis;
	}
	
	/**
	 * Returns the x-value at index "n".
	 * If the list "xAxis" has a value at "n" it takes precedence over "stepSize" and "offset".
	 * @return the x-value at index "n"
	 */
	public final Double getXValue(int n){
		if (n < xAxis.size() && n >= 0)
			return xAxis.get(n);
		else
			return stepSize.get()*n + offset.get();
	}
	
	/**
	 * Returns a {@link List} of x-values of type {@link Double} for a given range specified by "x1" and "x2".
	 * If the {@link List} "xAxis" is not empty it takes precedence over "stepSize" and "offset".
	 * @param x1 the left boundary for x (inclusive)
	 * @param x2  the right boundary for x (exclusive)
	 * @return the x values as a {@link List} of type {@link Double}
	 */
	public final List<Double> getXValues(int x1, int x2){
		List<Double> xValues = new ArrayList<Double>();
		for (int i=x1; i<x2; i++)
			xValues.add(getXValue(i));
		return xValues;
	}
	
	public final ObjectProperty<Color> colorProperty() {
	    if (color == null) {
	    	color = new SimpleObjectProperty<Color>(this, "color", GuiUtils.getRandomColor());
	    }
	    return color;
	}
	public final void setColor(Color value) { colorProperty().set(value); }
	public final Color getColor() { return colorProperty().get(); }
	
	/**
	 * Returns the globally unique ID of this {@link Sheet}.
	 * @return the globally unique ID of this {@link Sheet}.
	 */
	public final Long getID(){
		return sheetID;
	}
	
	/**
	 * An {@link ObservableList} containing all {@link Mean} of this {@link Sheet}
	 */
	private transient ObservableList<Mean> means = new ObservableListWrapper<Mean>(new ArrayList<Mean>());
	public final ObservableList<Mean> getMeans() {
		return means;
	}
	
	/**
	 * An {@link ObservableList} containing all {@link Histogram} of this {@link Sheet}
	 */
	private transient ObservableList<Histogram> histograms = new ObservableListWrapper<Histogram>(new ArrayList<Histogram>());
	public final ObservableList<Histogram> getHistograms() {
		return histograms;
	}
	
	/**
	 * Creates an empty {@link Sheet} with empty name, quantities and units.
	 */
	public Sheet(){
		this("", "", "", "", "", 0.0, 0.0);
	}
	
	public Sheet(String name){
		this(name, "", "", "", "", 0.0, 0.0);
	}
	
	public Sheet(String name, String xQuantity, String xUnit, String yQuantity, String yUnit, double stepSize, double offset){
		super(new ArrayList<VirtualSeries>());
		// Generate Standard ID
		sheetID = IOUtils.getStandardID();
		this.setName(name.trim());
		this.setXQuantity(xQuantity.trim());
		this.setXUnit(xUnit.trim());
		this.setYQuantity(yQuantity.trim());
		this.setYUnit(yUnit.trim());
		this.setStepSize(stepSize);
		this.setOffset(offset);
	}
	
	/**
	 * Returns the {@link VirtualSeries} object specified by the given series id.
	 * @param seriesID the id to get the specified {@link VirtualSeries}
	 * @return the specified {@link VirtualSeries} by the given series id
	 */
	public VirtualSeries get(Long seriesID){
		for (VirtualSeries s: this){
			if(Objects.equals(s.getID(), seriesID))
				return s;
		}
		return null;
	}
	
	/**
	 * Returns the {@link VirtualSeries} object specified by <code>name</code>.
	 * @param name the name of the series
	 * @return the {@link VirtualSeries} object specified by <code>name</code>.
	 */
	public VirtualSeries get(String name){
		for (VirtualSeries s: this){
			if(s.getName().equals(name))
				return s;
		}
		return null;
	}
	
	/**
	 * Finds the longest {@link VirtualSeries} in this {@link Sheet} and returns it's size.
	 * @return the length of the longest {@link VirtualSeries} in this {@link Sheet}
	 */
	public int length(){
		int length = 0;
		for (VirtualSeries s: this){
			length = Math.max(length, s.size());
		}
		return length;
	}
	
	/**
	 * Calculates the step size and offset from xAxis.
	 */
	public void calcStepAndOffset(){
		if (!getXAxis().isEmpty()){
			this.setOffset(getXAxis().get(0));
			// the mean spacing of the x values, (last - first) / (n - 1)
			this.setStepSize(getXAxis().size() > 1 ? (getXAxis().get(getXAxis().size() - 1) - getXAxis().get(0)) / (getXAxis().size() - 1) : 0);
		}
	}
	
	public void selectAll() {
		this.stream().forEach(series -> series.setSelected(true));
	}
	
	public void clearSelections() {
		this.stream().forEach(series -> series.setSelected(false));
	}
	
	public void removeAllFittings() {
		this.stream().forEach(series -> series.removeFitting());
	}
	
	/**
	 * Returns the x-quantity together with its unit, if any.
	 * @return the x-quantity and unit in the form "quantity in unit".
	 */
	public String getXDimension(){
		return (getXQuantity() + (getXUnit().matches(" *") ? "" : " in " + getXUnit())).trim();
	}
	
	/**
	 * Returns the y-quantity together with its unit, if any.
	 * @return the y-quantity and unit in the form "quantity in unit".
	 */
	public String getYDimension(){
		return (getYQuantity() + (getYUnit().matches(" *") ? "" : " in " + getYUnit())).trim();
	}
	
	@Override
	public String toString(){
		return getName();
	}

	/**
	 * A {@link Sheet} equals only itself, not another sheet with equal series.
	 */
	@Override
	public boolean equals(Object o){
		return this == o;
	}

	@Override
	public int hashCode(){
		return System.identityHashCode(this);
	}

	@Override
	public Sheet clone(){
		Sheet copy = new Sheet();
		copy.setName("Copy of " + getName());
		copy.setStepSize(getStepSize());
		copy.setOffset(getOffset());
		copy.setXQuantity(getXQuantity());
		copy.setXUnit(getXUnit());
		copy.setYQuantity(getYQuantity());
		copy.setYUnit(getYUnit());
		copy.setColor(getColor().deriveColor(0.75, 0.75, 0.75, 1.0));
		copy.getXAxis().addAll(getXAxis());
		
		// Do not clone values
		return copy;
	}
	
	@Override
	public void write(ObjectOutputStream out) throws IOException {
		// Write serializable version
		out.writeObject(NanocalcFX.VERSION);
		// Write sheet id
		out.writeLong(sheetID);
		out.writeObject(getXAxis());
		out.writeDouble(getStepSize());
		out.writeDouble(getOffset());
		out.writeObject(getName());
		out.writeObject(getXQuantity());
		out.writeObject(getXUnit());
		out.writeObject(getYQuantity());
		out.writeObject(getYUnit());
		out.writeDouble(getColor().getRed());
		out.writeDouble(getColor().getGreen());
		out.writeDouble(getColor().getBlue());
		out.writeDouble(getColor().getOpacity());
		out.writeInt(size());
		for (VirtualSeries s: this)
			s.write(out);
		out.writeInt(getMeans().size());
		for (Mean m: getMeans())
			m.write(out);
		out.writeInt(getHistograms().size());
		for (Histogram h: getHistograms())
			h.write(out);
	}
	
	@Override
	public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
		// get serializable version 
		NanocalcUtils.Version version = (NanocalcUtils.Version)in.readObject();
		sheetID = in.readLong();
		getXAxis().addAll((List<Double>)in.readObject());
		setStepSize(in.readDouble());
		setOffset(in.readDouble());
		setName((String)in.readObject());
		this.setXQuantity((String) in.readObject());
		this.setXUnit((String) in.readObject());
		this.setYQuantity((String) in.readObject());
		this.setYUnit((String) in.readObject());
		setColor(new Color(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
		int size = in.readInt();
		for (int i=0; i<size; i++){
			VirtualSeries s = new VirtualSeries();
			s.read(in);
			add(s);
		}
		size = in.readInt();
		for (int i=0; i<size; i++){
			Mean m = new Mean();
			m.read(in);
			getMeans().add(m);
		}
		size = in.readInt();
		for (int i=0; i<size; i++){
			Histogram h = new Histogram();
			h.read(in);
			getHistograms().add(h);
		}
	}
}
