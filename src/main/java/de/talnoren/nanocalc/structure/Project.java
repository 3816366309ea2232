/*
 * Models a project as an observable list of sheets, with a name, notes and creation date held in
 * transient lazy properties. The counting methods sum over the sheets. write emits a version
 * marker, the three properties, the sheet count and then each sheet through its own write; read
 * rebuilds the same sequence by creating one fresh Sheet per counted entry and letting it read its
 * part.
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
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Representation of project for nanocalcFX.
 *
 */
public class Project extends ObservableListWrapper<Sheet> implements SerializableObject {

    private static final long serialVersionUID = 20130727L;

    /**
     * Name of the project
     */
    private transient StringProperty name;

    public final StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name", "");
        }
        return name;
    }

    /**
     * Trims the name; unlike setNotes there is no null check, so a null name throws
     * NullPointerException.
     */
    public final void setName(String value) {
        nameProperty().set(value.trim());
    }

    public final String getName() {
        return nameProperty().get();
    }

    /**
     * Project notes
     */
    private transient StringProperty notes;

    public final StringProperty notesProperty() {
        if (notes == null) {
            notes = new SimpleStringProperty(this, "notes", "");
        }
        return notes;
    }

    /**
     * A null value is ignored and the previous notes stay.
     */
    public final void setNotes(String value) {
        if (value != null) {
            notesProperty().set(value.trim());
        }
    }

    public final String getNotes() {
        return notesProperty().get();
    }

    /**
     * When was this project created.
     */
    private transient ObjectProperty<Date> creationDate;

    public final ObjectProperty<Date> creationDateProperty() {
        if (creationDate == null) {
            creationDate = new SimpleObjectProperty(this, "creationDate", null);
        }
        return creationDate;
    }

    public final void setCreationDate(Date value) {
        creationDateProperty().set(value);
    }

    public final Date getCreationDate() {
        return creationDateProperty().get();
    }

    public Project() {
        this("New Project");
    }

    public Project(String name) {
        this(name, "");
    }

    /**
     * name and notes must be non-null, since trim is called on them here before the setters run;
     * the creation date is the moment of construction.
     */
    public Project(String name, String notes) {
        super(new ArrayList<>());
        this.setName(name.trim());
        this.setNotes(notes.trim());
        this.setCreationDate(new Date());
    }

    /**
     * Looks up by ID, not by index: returns the first sheet whose ID matches, or null when none
     * does.
     */
    public Sheet get(Long sheetID) {
        for (Sheet sheet : this) {
            if (sheet.getID() == sheetID) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * The argument is an int, so this calls the list's index lookup rather than get(Long); on an
     * empty project the index is -1 and the call fails.
     */
    public Sheet getLast() {
        return get(this.size() - 1);
    }

    /**
     * One entry per sheet holding that sheet's size, e.g. sheets with 2 and 3 series give {2, 3}.
     */
    public int[] seriesCount() {
        int[] n = new int[this.size()];
        for (int i = 0; i < this.size(); i++) {
            n[i] = get(i).size();
        }
        return n;
    }

    /**
     * The same sizes summed to one number, e.g. 2 + 3 = 5; an empty project yields the identity 0.
     */
    public int totalSeriesCount() {
        return stream().map((sheet) -> sheet.size()).reduce(0, Integer::sum);
    }

    public int totalHistogramCount() {
        return stream().map((sheet) -> sheet.getHistograms().size()).reduce(0, Integer::sum);
    }

    public int totalMeanCount() {
        return stream().map((sheet) -> sheet.getMeans().size()).reduce(0, Integer::sum);
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        out.writeObject(NanocalcFX.VERSION);
        out.writeObject(this.getName());
        out.writeObject(this.getNotes());
        out.writeObject(this.getCreationDate());
        out.writeInt(this.size());
        for (Sheet s : this) {
            s.write(out);
        }
    }

    @Override
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException {
        NanocalcUtils.Version version = (NanocalcUtils.Version) in.readObject();
        this.setName((String) in.readObject());
        this.setNotes((String) in.readObject());
        this.setCreationDate((Date) in.readObject());
        // The count written before the sheets decides how many Sheet objects are read, so each
        // sheet must consume exactly its own part of the stream.
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            Sheet s = new Sheet();
            s.read(in);
            this.add(s);
        }
    }
}
