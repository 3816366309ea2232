package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The value of one constant of the series' fit, found by its symbol; NaN where the fit has no such
 * constant or the series has no fit.
 */
public class ConstantCellValueFactory implements Callback<TableColumn.CellDataFeatures<VirtualSeries, Double>, ObservableValue<Double>> {

    private String symbol;

    public ConstantCellValueFactory(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public ObservableValue<Double> call(TableColumn.CellDataFeatures<VirtualSeries, Double> features) {
        // Follows new constants of the fitting as well as a new Fitting object of the series.
        final ObjectBinding<Fitting.Constant[]> constants = Bindings.select(features.getValue().fittingProperty(), "constants");
        return Bindings.createObjectBinding(() -> {
            for (Fitting.Constant constant : constants.get()) {
                if (constant.getSymbol().equals(symbol)) {
                    return constant.getValue();
                }
            }
            return Double.NaN;
        }, constants);
    }
}
