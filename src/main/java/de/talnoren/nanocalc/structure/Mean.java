/*
 * Holds a series of mean values as an observable list of doubles with a parallel list of their
 * deviations. write streams a version marker, ArrayList copies of both lists and then the column
 * name; read takes them back in that order and appends to the current lists, so it belongs on a
 * freshly created Mean.
 */
package de.talnoren.nanocalc.structure;

import com.sun.javafx.collections.ObservableListWrapper;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.SerializableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * Representation of mean for nanocalcFX. The double Lists contain the
 * deviations as well as the data.
 *
 */
public class Mean extends ObservableListWrapper<Double> implements SerializableObject {

    private static final long serialVersionUID = 20130624L;

    /**
     * The deviations for every calculated Mean value.
     */
    private transient ObservableListWrapper<Double> deviation = new ObservableListWrapper(new ArrayList<>());

    public final ObservableList<Double> getDeviations() {
        return deviation;
    }

    /**
     * Column name used to calculate this mean.
     */
    private transient StringProperty type;

    public final StringProperty typeProperty() {
        if (type == null) {
            type = new SimpleStringProperty(this, "type", "");
        }
        return type;
    }

    public final void setType(String value) {
        typeProperty().set(value);
    }

    public final String getType() {
        return typeProperty().get();
    }

    public Mean() {
        super(new ArrayList<>());
    }

    /**
     * The data becomes the list content while the deviations are copied into the separate list
     * with addAll.
     */
    public Mean(List<Double> data, List<Double> deviation, String type) {
        super(data);
        this.getDeviations().addAll(deviation);
        this.setType(type);
    }

    @Override
    public String toString() {
        return getType();
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(NanocalcFX.VERSION);
        out.writeObject(new ArrayList<>(this));
        out.writeObject(new ArrayList<>(this.getDeviations()));
        out.writeObject(this.getType());
    }

    @Override
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
        NanocalcUtils.Version version = (NanocalcUtils.Version) in.readObject();
        this.addAll((List<Double>) in.readObject());
        this.getDeviations().addAll((List<Double>) in.readObject());
        this.setType((String) in.readObject());
    }
}
