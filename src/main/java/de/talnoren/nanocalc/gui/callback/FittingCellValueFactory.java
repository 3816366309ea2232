package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * One property of the series' {@link de.talnoren.nanocalc.structure.Fitting}, named as in the
 * Fitting's property methods ("formula", "weighting", "goodness", "deviation").
 */
public class FittingCellValueFactory<T> implements Callback<TableColumn.CellDataFeatures<VirtualSeries, T>, ObservableValue<T>> {

    private String property;

    public FittingCellValueFactory(String property) {
        this.property = property;
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<VirtualSeries, T> features) {
        // The binding follows both a new fit, which sets the values of the Fitting, and a new
        // Fitting object set on the series.
        return Bindings.select(features.getValue().fittingProperty(), property);
    }
}
