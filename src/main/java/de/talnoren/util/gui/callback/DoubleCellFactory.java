/*
 * Table cell factory that shows Double values right-aligned in the shared double format, and a
 * centred " - " for empty rows and NaN values.
 */
package de.talnoren.util.gui.callback;

import de.talnoren.util.gui.GuiUtils;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class DoubleCellFactory<T> implements Callback<TableColumn<T, Double>, TableCell<T, Double>> {
    
    @Override
    public TableCell<T, Double> call(TableColumn<T, Double> column) {
        return new DoubleCell<>();
    }
    
    private class DoubleCell<T> extends TableCell<T, Double> {
        
        @Override
        protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            // empty is tested first, so item is only unboxed for filled rows; a NaN value takes
            // the dash branch.
            if (!empty && !item.isNaN()) {
                setAlignment(Pos.CENTER_RIGHT);
                setText(GuiUtils.getDoubleFormat().format(item));
            } else {
                setAlignment(Pos.CENTER);
                setText(" - ");
            }
        }
    }
}
