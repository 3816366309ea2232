/*
 * Table cell factory for columns of mixed value types that picks the rendering of each item by its
 * runtime type. Integer and Long use the shared integer format, and other numbers use a double
 * format; both are right-aligned on the baseline. A Boolean becomes a centred, disabled checkbox,
 * and any other value shows its toString, left-aligned. Empty rows show no text and no graphic.
 */
package de.talnoren.util.gui.callback;

import de.talnoren.util.gui.GuiUtils;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class ObjectCellFactory<S> implements Callback<TableColumn<S, Object>, TableCell<S, Object>> {

    @Override
    public TableCell<S, Object> call(TableColumn<S, Object> column) {
        return new MultiCell();
    }

    private class MultiCell extends TableCell<S, Object> {

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // A reused cell drops the checkbox of a Boolean it showed before.
            setGraphic(null);
            if (!empty) {
                // Integer and Long are tested before the general Number branch, so they get the
                // integer format; any other Number subclass, such as BigDecimal, reaches that
                // branch and uses the double format.
                if (item instanceof Integer) {
                    setText(GuiUtils.getIntegerFormat(true).format(item));
                    setAlignment(Pos.BASELINE_RIGHT);
                } else if (item instanceof Long) {
                    setText(GuiUtils.getIntegerFormat(true).format(item));
                    setAlignment(Pos.BASELINE_RIGHT);
                } else if (item instanceof Double) {
                    setText(GuiUtils.getDoubleFormat(0, 3, false).format(item));
                    setAlignment(Pos.BASELINE_RIGHT);
                } else if (item instanceof Float) {
                    setText(GuiUtils.getDoubleFormat(0, 3, false).format(item));
                    setAlignment(Pos.BASELINE_RIGHT);
                } else if (item instanceof Number) {
                    setText(GuiUtils.getDoubleFormat(0, 3, false).format(item));
                    setAlignment(Pos.BASELINE_RIGHT);
                } else if (item instanceof Boolean) {
                    // Each update builds a new checkbox; disabled keeps it read-only, and opacity
                    // 1 stops it looking faded.
                    setGraphic(CheckBoxBuilder.create()
                            .disable(true)
                            .style("-fx-opacity: 1;")
                            .selected((Boolean) item)
                            .build());
                    setText("");
                    setAlignment(Pos.CENTER);
                } else {
                    // A null item in a filled row shows as empty text.
                    setText(item == null ? "" : item.toString());
                    setAlignment(Pos.BASELINE_LEFT);
                }
            } else {
                // The graphic was already cleared above, so an empty row shows nothing.
                setText("");
            }
        }
    }
}
