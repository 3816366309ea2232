/*
 * Shows a one-row status bar for a single sheet tab with three labels separated by bullets: series
 * count, x and y dimensions, and a step-size-and-offset formula. The constructor builds the labels
 * from the sheet's current values and then attaches listeners. Sheet changes and changes to the
 * tab's selection refresh the count. Quantity and unit changes rebuild the dimension text, and a
 * binding keeps the step text tied to step size and offset.
 */
package de.talnoren.nanocalc.gui;

import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.BulletSeparator;
import de.talnoren.util.gui.GuiUtils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;

class InfoBar extends HBox {

    private Sheet relatedSheet;
    private TableView.TableViewSelectionModel<VirtualSeries> selectionModel;
    private Label seriesCount;
    private Label dimension;
    private Label stepOffset;

    /**
     * Takes both the sheet and the selection model from the tab, so the tab must already have its
     * selection model when this is constructed.
     */
    public InfoBar(SheetTab tab) {
        relatedSheet = tab.getSheet();
        selectionModel = tab.getSelectionModel();
        configure();
        configureListeners();
    }

    private void configure() {
        seriesCount = LabelBuilder.create()
                .text(GuiUtils.getIntegerFormat(true).format(relatedSheet.size()))
                .tooltip(new Tooltip("Series Count"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/series.png"))
                .build();
        dimension = LabelBuilder.create()
                .text(relatedSheet.getXDimension() + " × " + relatedSheet.getYDimension())
                .tooltip(new Tooltip("x-Dimension and y-Dimension"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/dimension.png"))
                .build();
        // Shows the sheet's step size and offset as "<step>×n + <offset>"; the binding in
        // configureListeners later takes over this text.
        stepOffset = LabelBuilder.create()
                .text(GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getStepSize()) + "×n + "
                        + GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getOffset()))
                .tooltip(new Tooltip("Step Size and Offset"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/time.png"))
                .build();
        HBoxBuilder.create()
                .alignment(Pos.CENTER)
                .spacing(GuiUtils.STD_HGAP)
                .padding(new Insets(7, 0, 7, 0))
                .children(
                        seriesCount,
                        new BulletSeparator(),
                        dimension,
                        new BulletSeparator(),
                        stepOffset)
                .applyTo(this);
    }

    private void configureListeners() {
        // The cast picks the invalidation overload; any change to the sheet recomputes the series
        // count.
        relatedSheet.addListener((InvalidationListener) observable -> {
            setSeriesCount();
        });

        // Each of the four quantity and unit properties gets its own listener, and any of them
        // rebuilds the whole dimension text.
        relatedSheet.xQuantityProperty().addListener(new DimensionEvent());
        relatedSheet.xUnitProperty().addListener(new DimensionEvent());
        relatedSheet.yQuantityProperty().addListener(new DimensionEvent());
        relatedSheet.yUnitProperty().addListener(new DimensionEvent());

        // This binding keeps the format set in configure. While bound, the label can no longer be
        // set directly.
        stepOffset.textProperty().bind(Bindings.createStringBinding(() -> GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getStepSize()) + "×n + "
                + GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getOffset()), relatedSheet.stepSizeProperty(), relatedSheet.offsetProperty()));

        // Selection changes update the count too, so the selected number stays current.
        selectionModel.getSelectedItems().addListener((InvalidationListener) observable -> setSeriesCount());

    }

    /**
     * With 12 series and 3 selected the label reads "12 (3)"; with nothing selected it reads "12".
     */
    private void setSeriesCount() {
        String selectedTxt = selectionModel.getSelectedItems().isEmpty() ? "" : " (" + selectionModel.getSelectedItems().size() + ")";
        seriesCount.setText(GuiUtils.getIntegerFormat(true).format(relatedSheet.size()) + selectedTxt);
    }

    private class DimensionEvent implements InvalidationListener {

        @Override
        public void invalidated(Observable o) {
            dimension.setText(relatedSheet.getXDimension() + " × " + relatedSheet.getYDimension());
        }
    }
}
