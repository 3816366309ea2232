/*
 * Dialog that collects histogram settings for one sheet and hands them to DataMgr.plotHistogram.
 * The value to plot is either a statistic of each series or a fit value or parameter of a fit
 * formula. The constructor depends on the controls made in getParent and runs three steps in
 * order. The class-change listener must exist before configureControls restores the saved class,
 * so the parameter list is filled before the saved parameter index is applied. Formulas are added
 * before that restore, so a saved formula index can still be selected. Closing saves the
 * selections and texts to the settings for the next opening.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * This class lets the user select his parameters to configure the histogram
 * renderer.
 *
 */
public class PlotHistogram extends AbstractDialog {

    /**
     * Shows plot histogram dialog
     * @param owner the parent window
     * @param sheet the related sheet
     */
    public static void showDialog(Window owner, Sheet sheet) {
        // showAndWait blocks the caller until the dialog closes; the dialog is modal only to its
        // owner window.
        new PlotHistogram(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /**
     * Supplies the saved histogram.* entries read by configureControls and written by
     * onCloseRequest.
     */
    private SettingsMap settings;    // A link to the settings for easy access
    private Sheet relatedSheet;      // The sheet to work on
    private TextField lowerField;    // The 'from' value of the histogram range
    private TextField upperField;    // The 'to' value
    private TextField countField;    // The class count, minimum 1
    /**
     * The first item is always "Series"; the fit formulas of the sheet follow it.
     */
    private ChoiceBox<String> classField;   // The class to plot
    private ChoiceBox<String> parameterField; // The parameter to plot
    private CheckBox ignoreBox;   // Should values outside of bounds be ignored?

    /**
     * Creates a new histogram plotting dialog for the specified sheet,
     * with the given modality and style.
     * @param modality the modality of the dialog to create
     * @param owner the owner of this dialog
     * @param style the style to use
     * @param sheet the related sheet
     */
    public PlotHistogram(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        super(modality, owner, style);

        relatedSheet = sheet;
        setTitle("Plot Histogram for " + sheet);
        setResizable(false);
        configureListeners();
        configureFormulas();
        configureControls();
    }

    /** {@inheritDoc} */
    @Override
    protected Parent getParent() {
        // The settings are fetched here, because configureControls reads them right after the
        // controls exist.
        settings = DataMgr.getInstance().getSettings();
        classField = ChoiceBoxBuilder.<String>create()
                .items(FXCollections.observableArrayList("Series"))
                .build();

        // Empty until a class is selected; the listener in configureListeners fills it.
        parameterField = ChoiceBoxBuilder.<String>create().build();

        lowerField = TextFieldBuilder.create().prefWidth(100).build();
        upperField = TextFieldBuilder.create().prefWidth(100).build();
        countField = TextFieldBuilder.create().prefWidth(100).build();
        ignoreBox = new CheckBox("Ignore Values Outside Bounds");

        GridPane inputPane = GuiUtils.getInputGridPane(2);

        inputPane.add(new Label("Parameter Class:"), 0, 0);
        inputPane.add(new Label("Parameter:"), 2, 0);
        inputPane.add(new Label("Lower Bound:"), 0, 1);
        inputPane.add(lowerField, 1, 1);
        inputPane.add(new Label("Upper Bound:"), 2, 1);
        inputPane.add(upperField, 3, 1);
        inputPane.add(new Label("Class Count:"), 0, 2);
        inputPane.add(countField, 1, 2);
        // A column span of Integer.MAX_VALUE lets the check box take the rest of the row.
        inputPane.add(ignoreBox, 2, 2, Integer.MAX_VALUE, 1);
        inputPane.add(classField, 1, 0);
        inputPane.add(parameterField, 3, 0);

        return VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .children(LabelBuilder.create()
                        .text("Pick the class count to be about 1 + 3.3 × log(n) of the series count.")
                        .wrapText(true)
                        .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
                        .build(),
                          inputPane,
                          HBoxBuilder.create()
                        .children(ButtonBuilder.create()
                                .text("Adjust Values")
                                .onAction(new AdjustEvent())
                                .tooltip(new Tooltip("Automatically adjusts lower/upper bounds and class count."))
                                .build(),
                                  ButtonBuilder.create()
                                .text("Plot")
                                .onAction(new PlotEvent())
                                .defaultButton(true)
                                .build(),
                                  ButtonBuilder.create()
                                .text("Cancel")
                                .onAction(new CancelEvent())
                                .cancelButton(true)
                                .build())
                        .spacing(GuiUtils.STD_HGAP)
                        .alignment(Pos.CENTER_RIGHT)
                        .build())
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.STD_WIDTH)
                .build();
    }

    /** {@inheritDoc} */
    @Override
    protected void onCloseRequest(WindowEvent t) {
        // Stores indices rather than names, so configureControls has to range-check them against
        // the current items.
        settings.put("histogram.class", classField.getSelectionModel().getSelectedIndex());
        settings.put("histogram.parameter", parameterField.getSelectionModel().getSelectedIndex());
        // The raw texts are stored unvalidated, so invalid input reappears the next time the
        // dialog opens.
        settings.put("histogram.lower", lowerField.getText());
        settings.put("histogram.upper", upperField.getText());
        settings.put("histogram.count", countField.getText());
        settings.put("histogram.ignore", ignoreBox.isSelected());
    }

    private void configureListeners() {
        // The choice boxes share grid columns 1 and 3 with the lower and upper fields, and these
        // bindings keep their widths equal.
        classField.prefWidthProperty().bind(lowerField.widthProperty());
        parameterField.prefWidthProperty().bind(upperField.widthProperty());

        // Each class change replaces the parameter list and selects its first item, so an index
        // picked for the old class never carries over.
        classField.valueProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.equals("Series")) {
                parameterField.getItems().setAll("Minimum", "Maximum", "Range", "Average", "Deviation", "Length");
            } else {
                parameterField.getItems().setAll("Goodness", "Deviation", "Weight Start", "Weight End");
                // A formula class lists its four fixed fit values first and then the formula's own
                // parameter names; PlotEvent relies on this split at index 4.
                parameterField.getItems().addAll(LMAFormulaProvider.getStockOrCustom(newValue).getParameterNames());
            }
            parameterField.getSelectionModel().selectFirst();
        });
    }

    private void configureControls() {
        // An index not below the item count, for example 3 when only "Series" and one formula are
        // present, falls back to the first item.
        int n = settings.get("histogram.class").toInt();

        if (n < classField.getItems().size()) {
            classField.getSelectionModel().select(n);
        } else {
            classField.getSelectionModel().selectFirst();
        }

        // The parameter items here are the ones the class listener just set, so this index is
        // checked against the restored class's list.
        n = settings.get("histogram.parameter").toInt();

        if (n < parameterField.getItems().size()) {
            parameterField.getSelectionModel().select(n);
        } else {
            parameterField.getSelectionModel().selectFirst();
        }

        lowerField.setText(settings.get("histogram.lower").toString());
        upperField.setText(settings.get("histogram.upper").toString());
        countField.setText(settings.get("histogram.count").toString());
        ignoreBox.setSelected(settings.get("histogram.ignore").toBool());
    }

    // Adds the fit formula of every fitted series in the sheet to the class choices, each only once
    private void configureFormulas() {
        // The formula string is used both as the item shown and as the key given later to
        // LMAFormulaProvider; the contains check keeps each formula once.
        relatedSheet.stream().filter((series) -> (series.hasFitting() && !classField.getItems().contains(series.getFitting().getFormula()))).forEach((series) -> {
            classField.getItems().add(series.getFitting().getFormula());
        });
    }

    // Gets the lowest value of any series in the related sheet
    private double getLowest() {
        // Starts at the largest double so the first series minimum always replaces it.
        double n = Double.MAX_VALUE;

        for (VirtualSeries series : relatedSheet) {
            n = Math.min(n, series.getMinimum());
        }
        // Rounds down to three decimals and then one more step of 0.001; a minimum of 2.3456 gives
        // floor(2344.6) / 1000 = 2.344, so the lowest value lies strictly inside the range.
        return Math.floor(n * 1000d - 1) / 1000d;
    }

    // Gets the highest value of any series in the related sheet
    private double getHighest() {
        double n = -Double.MAX_VALUE;

        for (VirtualSeries series : relatedSheet) {
            n = Math.max(n, series.getMaximum());
        }
        // The mirror of getLowest: a maximum of 2.3456 gives ceil(2346.6) / 1000 = 2.347.
        return Math.ceil(n * 1000d + 1) / 1000d;
    }

    // Calculates the Sturges' rule class count suggestion
    private int getClassCount() {
        // Uses the number of series as n; for 20 series, 1 + 3.3 × 1.301 = 5.29, which rounds to
        // 5.
        return (int) Math.round(1d + 3.3d * Math.log10(relatedSheet.size()));
    }

    // Action handlers for the dialog buttons
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            fireCloseRequest();
        }
    }

    private class AdjustEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            // The values are only written into the fields; nothing is plotted until PlotEvent
            // parses them again.
            lowerField.setText(getLowest() + "");
            upperField.setText(getHighest() + "");
            countField.setText(getClassCount() + "");
        }
    }

    private class PlotEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            double lowerBound, upperBound;
            try {
                // A bound that fails to parse shows an error and leaves the dialog open, so the
                // user can correct it.
                lowerBound = NanocalcUtils.toNumber(lowerField).doubleValue();
                upperBound = NanocalcUtils.toNumber(upperField).doubleValue();
            } catch (ParseException ex) {
                DialogUtils.showError(PlotHistogram.this, "Bounds have to be real numbers.");
                return;
            }
            // Equal bounds pass this check; only a reversed range is rejected.
            if (upperBound < lowerBound) {
                DialogUtils.showError(PlotHistogram.this, "Upper bound has to be greater than lower bound.");
                return;
            }

            int classCount;
            try {
                classCount = NanocalcUtils.toNumber(countField).intValue();
                if (classCount <= 0) {
                    DialogUtils.showError(PlotHistogram.this, "Class count has be greater zero.");
                    return;
                }
            } catch (ParseException ex) {
                DialogUtils.showError(PlotHistogram.this, "Class count has be to a positive integer.");
                return;
            }

            // Closing first stores the settings through onCloseRequest; the controls are still
            // read below after the window has closed.
            fireCloseRequest();
            int clazz;
            // For "Series" the parameter's position is the class code itself: 0 for Minimum up to
            // 5 for Length.
            if (classField.getValue().equals("Series")) {
                clazz = parameterField.getSelectionModel().getSelectedIndex();
            } else {
                clazz = DataMgr.HISTOGRAM_FIT;  // Fitting parameters instead of series properties
            }
            String parameter = parameterField.getValue();

            // Series statistics and the four fixed fit values are passed lowercased, so "Weight
            // Start" becomes "weight start". Formula parameter names at index 4 or above keep
            // their case.
            if (clazz != DataMgr.HISTOGRAM_FIT || parameterField.getSelectionModel().getSelectedIndex() < 4) {
                parameter = parameter.toLowerCase();
            }

            // Progress is shown over the owner window because this dialog has already been closed.
            DialogUtils.showProgress(getOwner(), "Plotting histogram for sheet " + relatedSheet, DataMgr.getInstance().plotHistogram(relatedSheet, lowerBound, upperBound, classCount, clazz, parameter, classField.getValue(), ignoreBox.isSelected()));
        }
    }
}
