package de.talnoren.nanocalc.gui.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.Test;

class ParameterCellValueFactoryTest {

    @Test
    void parameterColumnShowsTheFittedValueAndNaNWithoutFit() {
        VirtualSeries series = new VirtualSeries("ROI1");
        ObservableValue<Double> cell = new ParameterCellValueFactory("b")
                .call(new TableColumn.CellDataFeatures<>(null, null, series));
        assertEquals(Double.NaN, cell.getValue());

        // a fit sets the values of the series' Fitting, as DataMgr's curve fitting does
        series.getFitting().setFormula("a*x+b");
        series.getFitting().setParameters(new Fitting.Parameter[]{
            new Fitting.Parameter(2.0, 0.1, "a"), new Fitting.Parameter(-1.5, 0.2, "b")});
        assertEquals(-1.5, cell.getValue());

        // removing the fit shows no value again; a new Fitting object set on the series is followed
        series.removeFitting();
        assertEquals(Double.NaN, cell.getValue());
        series.setFitting(new Fitting("b", new Fitting.Constant[0],
                new Fitting.Parameter[]{new Fitting.Parameter(4.0, 0.1, "b")}, 0.9, 0.01));
        assertEquals(4.0, cell.getValue());
    }
}
