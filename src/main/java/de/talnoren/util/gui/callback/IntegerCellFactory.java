/*
 * Table cell factory that shows Integer values right-aligned in the shared integer format, and a
 * centred " - " for empty rows.
 */
package de.talnoren.util.gui.callback;

import de.talnoren.util.gui.GuiUtils;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class IntegerCellFactory<T> implements Callback<TableColumn<T, Integer>, TableCell<T, Integer>> {
    
    @Override
    public TableCell<T, Integer> call(TableColumn<T, Integer> column) {
        return new IntegerCell<>();
    }
    
    private class IntegerCell<T> extends TableCell<T, Integer> {

        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setAlignment(Pos.CENTER_RIGHT);
                setText(GuiUtils.getIntegerFormat(true).format(item));
            } else {
                setAlignment(Pos.CENTER);
                // Empty rows show a dash rather than blank text, in the same way as
                // DoubleCellFactory.
                setText(" - ");
            }
        }
    }
}
