package de.talnoren.util.gui.callback;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Each row is a List, and a column shows the element at one fixed index.
 */
public class ListValueFactory implements Callback<TableColumn.CellDataFeatures<List, Object>, ObservableValue<Object>> {

    private int index;

    public ListValueFactory(int index) {
        this.index = index;
    }

    @Override
    public ObservableValue<Object> call(TableColumn.CellDataFeatures<List, Object> features) {
        Object value = null;
        try {
            value = features.getValue().get(index);
        } catch (IndexOutOfBoundsException ex) {
            // rows shorter than the index yield no value
        }
        // The property wraps a snapshot of the value, so later changes to the list do not update
        // the cell.
        return new SimpleObjectProperty(value);
    }
}
