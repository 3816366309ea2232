package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The ID of each series; it never changes, so the property wraps it once.
 */
public class IdCellValueFactory implements Callback<TableColumn.CellDataFeatures<VirtualSeries, Long>, ObservableValue<Long>> {

    @Override
    public ObservableValue<Long> call(TableColumn.CellDataFeatures<VirtualSeries, Long> features) {
        return new SimpleObjectProperty<>(features.getValue().getID());
    }
}
