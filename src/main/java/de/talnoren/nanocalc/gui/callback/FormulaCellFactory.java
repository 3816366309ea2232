package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

public class FormulaCellFactory implements Callback<TableColumn<VirtualSeries, String>, TableCell<VirtualSeries, String>> {

    @Override
    public TableCell<VirtualSeries, String> call(TableColumn<VirtualSeries, String> column) {
        return new FormulaCell();
    }

    private class FormulaCell extends TableCell<VirtualSeries, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // A series without a fit has an empty formula and shows the same dash as an empty row.
            // The tooltip shows expressions too long for the column in full.
            if (!empty && item != null && !item.isEmpty()) {
                setAlignment(Pos.CENTER_LEFT);
                setText(item);
                setTooltip(new Tooltip(item));
            } else {
                setAlignment(Pos.CENTER);
                setText(" - ");
                setTooltip(null);
            }
        }
    }
}
