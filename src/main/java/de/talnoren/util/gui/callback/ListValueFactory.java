/*
 * Cell value factory for tables whose rows are Lists: each cell takes the element at one fixed
 * index of its row and wraps it in a new property.
 */
package de.talnoren.util.gui.callback;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class ListValueFactory<S extends List, T> implements Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> {

    /**
     * Zero-based position read from every row list.
     */
    private int index;

    public ListValueFactory(int index) {
        this.index = index;
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<S, T> features) {
        T value = null;
        try {
            // The cast is unchecked, so a wrong element type only fails where the value is used.
            // Index 2 on row [a, b] throws and yields null.
            value = (T) features.getValue().get(index);
        } catch (IndexOutOfBoundsException ex) {
            // rows shorter than the index yield no value
        }
        // A new property is built on each call, so later changes to the list element are not seen
        // by the cell.
        return new SimpleObjectProperty(value);
    }
}
