package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The value of one parameter of the series' fit, found by its symbol; NaN where the fit has no such
 * parameter or the series has no fit.
 */
public class ParameterCellValueFactory implements Callback<TableColumn.CellDataFeatures<VirtualSeries, Double>, ObservableValue<Double>> {

    private String symbol;

    public ParameterCellValueFactory(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public ObservableValue<Double> call(TableColumn.CellDataFeatures<VirtualSeries, Double> features) {
        // Follows new parameters of the fitting as well as a new Fitting object of the series.
        final ObjectBinding<Fitting.Parameter[]> parameters = Bindings.select(features.getValue().fittingProperty(), "parameters");
        return Bindings.createObjectBinding(() -> {
            for (Fitting.Parameter parameter : parameters.get()) {
                if (parameter.getSymbol().equals(symbol)) {
                    return parameter.getValue();
                }
            }
            return Double.NaN;
        }, parameters);
    }
}
