/*
 * Supplies table cells that show each series ID right-aligned as plain Long text, and a centred
 * dash in empty rows. The column calls the factory for each cell it creates, and each cell sets
 * its text again on every updateItem.
 */
package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.VirtualSeries;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class IdCellFactory implements Callback<TableColumn<VirtualSeries, Long>, TableCell<VirtualSeries, Long>> {

    @Override
    public TableCell<VirtualSeries, Long> call(TableColumn<VirtualSeries, Long> column) {
        return new IdCell();
    }

    private class IdCell extends TableCell<VirtualSeries, Long> {

        @Override
        protected void updateItem(Long item, boolean empty) {
            super.updateItem(item, empty);
            // IDs are shown as plain digits: no grouping, since they are names rather than amounts.
            if (!empty) {
                setAlignment(Pos.CENTER_RIGHT);
                setText(item.toString());
            } else {
                // Cells are reused as the table scrolls, so the alignment is set again here and
                // not only in the filled branch.
                setAlignment(Pos.CENTER);
                setText(" - ");
            }
        }
    }
}
