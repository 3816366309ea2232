package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.math.LMACustomFormula;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The "name", the "expression" or the "parameters" (comma separated) of a custom formula. A
 * formula does not change once made, so the property wraps a snapshot.
 */
public class FormulaCellValueFactory implements Callback<TableColumn.CellDataFeatures<LMACustomFormula, String>, ObservableValue<String>> {

    private String property;

    public FormulaCellValueFactory(String property) {
        this.property = property;
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<LMACustomFormula, String> features) {
        LMACustomFormula formula = features.getValue();
        return new SimpleStringProperty(property.equals("name") ? formula.getName()
                : property.equals("expression") ? formula.getExpression() : formula.parametersToString());
    }
}
