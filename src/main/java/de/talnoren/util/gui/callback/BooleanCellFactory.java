/*
 * Table cell factory that shows a Boolean column as a read-only checkbox centred in each cell.
 * Each created cell builds one checkbox and reuses it on every update.
 */
package de.talnoren.util.gui.callback;

import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class BooleanCellFactory<T> implements Callback<TableColumn<T, Boolean>, TableCell<T, Boolean>> {
    
    @Override
    public TableCell<T, Boolean> call(TableColumn<T, Boolean> column) {
        return new BooleanCell<>();
    }
    
    private class BooleanCell<T> extends TableCell<T, Boolean> {
        
        private CheckBox box;
        
        public BooleanCell() {
            super();
            // Disabled so clicks cannot toggle it; opacity 1 overrides the faded look JavaFX gives
            // disabled controls.
            box = CheckBoxBuilder.create()
                    .disable(true)
                    .style("-fx-opacity: 1.0;")
                    .build();
            setGraphic(box);
            // CENTER shows the graphic in the middle of the cell; no text is ever set.
            setContentDisplay(ContentDisplay.CENTER);
        }
        
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows hide the box instead of showing it unchecked, and item is not read for
            // them. A null value shows unchecked.
            box.setVisible(!empty);
            if (!empty) {
                box.setSelected(Boolean.TRUE.equals(item));
            }
        }
    }
}
