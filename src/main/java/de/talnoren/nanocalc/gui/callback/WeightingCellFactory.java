package de.talnoren.nanocalc.gui.callback;

import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.GuiUtils;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class WeightingCellFactory implements Callback<TableColumn<VirtualSeries, double[]>, TableCell<VirtualSeries, double[]>> {

    @Override
    public TableCell<VirtualSeries, double[]> call(TableColumn<VirtualSeries, double[]> column) {
        return new WeightingCell();
    }

    private class WeightingCell extends TableCell<VirtualSeries, double[]> {

        @Override
        protected void updateItem(double[] item, boolean empty) {
            super.updateItem(item, empty);
            // The weighting holds the first and the end index of the fitted range; a series
            // without a fit has none and shows a dash.
            if (!empty && item != null && item.length == 2) {
                setAlignment(Pos.CENTER_RIGHT);
                setText(GuiUtils.getIntegerFormat(false).format(item[0]) + " \u2013 "
                        + GuiUtils.getIntegerFormat(false).format(item[1]));
            } else {
                setAlignment(Pos.CENTER);
                setText(" - ");
            }
        }
    }
}
