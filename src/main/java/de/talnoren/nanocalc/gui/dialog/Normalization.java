/*
 * Lets the user pick a highlight series, a shadow series or both, each from any sheet of the open
 * project, and previews them in a chart. On Normalize it hands copies of their values to DataMgr
 * to normalize the dialog's sheet. The controls are created in getParent, which must run before
 * configureListeners touches its fields. The listeners are wired before configureControls sets the
 * first selections, so those selections already fill the series boxes and the preview. Each
 * checkbox enables its row and decides whether that row reaches the preview and the normalization.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.NormalizationChart;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.AdvAbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog normalizing every series of a sheet by a highlight series, a shadow series or both. Each
 * of them may come from any sheet of the project; the chart previews the chosen ones.
 */
public class Normalization extends AdvAbstractDialog {

    /**
     * Assigned only after the base constructor returns, which is why getParent uses its own sheet
     * parameter instead of this field.
     */
    private Sheet relatedSheet;

    /**
     * The preview chart pairs these two lists by index, so they only hold the chosen series and
     * their sheets.
     */
    private ObservableList<Sheet> chartSheets;
    private ObservableList<VirtualSeries> chartSeries;

    /**
     * An unchecked row is disabled, left out of the preview and passed to normalization as null.
     */
    private CheckBox highlightBox;
    private CheckBox shadowBox;
    /**
     * The sheet boxes list the project's sheets; each series box takes the series of the sheet
     * picked beside it.
     */
    private ChoiceBox<Sheet> highlightSheetField;
    private ChoiceBox<Sheet> shadowSheetField;
    private ChoiceBox<VirtualSeries> highlightSeriesField;
    private ChoiceBox<VirtualSeries> shadowSeriesField;

    /**
     * Blocks until the dialog closes; the normalization itself is started by the Normalize
     * handler.
     */
    public static void showDialog(final Window owner, final Sheet sheet) {
        new Normalization(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /**
     * The sheet is passed on, because getParent builds the preview chart for it.
     */
    public Normalization(final Modality modality, final Window owner, final StageStyle style, final Sheet sheet) {
        super(modality, owner, style, sheet);
        relatedSheet = sheet;
        setTitle("Normalization of " + sheet);
        setResizable(false);
        // This order is required: the selections made in configureControls fire the listeners
        // registered here. Reversed, the series boxes would stay empty.
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent(final Sheet sheet) {
        // The chart keeps these list instances, so updatePreview changes their contents and never
        // replaces the fields.
        chartSheets = FXCollections.observableArrayList();
        chartSeries = FXCollections.observableArrayList();
        NormalizationChart chart = new NormalizationChart(new NumberAxis(), new NumberAxis(), sheet, chartSheets, chartSeries);
        chart.setPrefSize(550, 300);

        highlightBox = new CheckBox("Highlight Series:");
        shadowBox = new CheckBox("Shadow Series:");
        // The project serves as the item list, so sheets added to or removed from it show up in
        // both boxes.
        highlightSheetField = new ChoiceBox<>(PersistencyMgr.getInstance().getProject());
        shadowSheetField = new ChoiceBox<>(PersistencyMgr.getInstance().getProject());
        highlightSeriesField = new ChoiceBox<>();
        shadowSeriesField = new ChoiceBox<>();

        // Each row holds a checkbox, a sheet box, a label and a series box, in that order.
        GridPane inputPane = GuiUtils.getInputGridPane(2);
        inputPane.add(highlightBox, 0, 0);
        inputPane.add(highlightSheetField, 1, 0);
        inputPane.add(new Label("Series:"), 2, 0);
        inputPane.add(highlightSeriesField, 3, 0);
        inputPane.add(shadowBox, 0, 1);
        inputPane.add(shadowSheetField, 1, 1);
        inputPane.add(new Label("Series:"), 2, 1);
        inputPane.add(shadowSeriesField, 3, 1);

        // With a point value of 8, a shadow value of 2 and a highlight value of 5, the text
        // describes (8 - 2) / (5 - 2) = 2.
        Label help = new Label("Every series of \"" + sheet + "\" is reduced by the shadow series and divided by the highlight series "
                + "(itself reduced by the shadow series), point by point.");
        help.setWrapText(true);
        help.setGraphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"));

        Button normalizeButton = new Button("Normalize");
        normalizeButton.setOnAction(new NormalizeEvent());
        // Enter triggers Normalize and Escape triggers Cancel.
        normalizeButton.setDefaultButton(true);
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(new CancelEvent());
        cancelButton.setCancelButton(true);
        HBox buttons = new HBox(GuiUtils.STD_HGAP, normalizeButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox parent = new VBox(GuiUtils.WIDE_GAP, help, inputPane, chart, buttons);
        parent.setPadding(GuiUtils.STD_INSETS);
        parent.setPrefWidth(600);
        return parent;
    }

    private void configureListeners() {
        // A sheet offers its own series; the first one is preselected.
        highlightSheetField.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A sheet is itself the list of its series. Null falls back to an empty list so the
            // series box is cleared. On an empty sheet selectFirst selects nothing, the value
            // stays null, and the row counts as not chosen.
            highlightSeriesField.setItems(newValue != null ? newValue : FXCollections.<VirtualSeries>observableArrayList());
            highlightSeriesField.getSelectionModel().selectFirst();
        });
        shadowSheetField.valueProperty().addListener((observable, oldValue, newValue) -> {
            shadowSeriesField.setItems(newValue != null ? newValue : FXCollections.<VirtualSeries>observableArrayList());
            shadowSeriesField.getSelectionModel().selectFirst();
        });

        // Unchecking only disables a row; its selections stay for when it is checked again.
        highlightSheetField.disableProperty().bind(highlightBox.selectedProperty().not());
        highlightSeriesField.disableProperty().bind(highlightBox.selectedProperty().not());
        shadowSheetField.disableProperty().bind(shadowBox.selectedProperty().not());
        shadowSeriesField.disableProperty().bind(shadowBox.selectedProperty().not());

        // A sheet change reaches the preview through the series value that the sheet listener
        // resets.
        InvalidationListener preview = observable -> updatePreview();
        highlightBox.selectedProperty().addListener(preview);
        shadowBox.selectedProperty().addListener(preview);
        highlightSeriesField.valueProperty().addListener(preview);
        shadowSeriesField.valueProperty().addListener(preview);
    }

    private void configureControls() {
        // Both rows start on the sheet being normalized.
        highlightSheetField.getSelectionModel().select(relatedSheet);
        shadowSheetField.getSelectionModel().select(relatedSheet);
        // Only the highlight row starts switched on; the shadow row stays out of the preview until
        // the user checks it.
        highlightBox.setSelected(true);
    }

    /**
     * Shows the chosen series in the chart. The series list is emptied before the sheets are
     * replaced, because the chart redraws on each change and reads both lists by index.
     */
    private void updatePreview() {
        // Highlight is added before shadow, so with both chosen index 0 is the highlight; with
        // only the shadow chosen, the shadow sits at index 0.
        List<Sheet> sheets = new ArrayList<>();
        List<VirtualSeries> series = new ArrayList<>();
        if (highlightBox.isSelected() && highlightSeriesField.getValue() != null) {
            sheets.add(highlightSheetField.getValue());
            series.add(highlightSeriesField.getValue());
        }
        if (shadowBox.isSelected() && shadowSeriesField.getValue() != null) {
            sheets.add(shadowSheetField.getValue());
            series.add(shadowSeriesField.getValue());
        }
        chartSeries.clear();
        chartSheets.setAll(sheets);
        chartSeries.setAll(series);
    }

    /**
     * Collects the chosen series, refuses if none is chosen, and otherwise closes the dialog and
     * starts the normalization.
     */
    private class NormalizeEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Copies, because normalizeData writes into the highlight list and the series cache
            // hands out its own lists.
            List<Double> highlight = null;
            List<Double> shadow = null;
            // A row that is unchecked or has no series leaves its list null, which normalizeData
            // receives as the absent series.
            if (highlightBox.isSelected() && highlightSeriesField.getValue() != null) {
                highlight = new ArrayList<>(PersistencyMgr.getInstance().getSeries(highlightSheetField.getValue(), highlightSeriesField.getValue()));
            }
            if (shadowBox.isSelected() && shadowSeriesField.getValue() != null) {
                shadow = new ArrayList<>(PersistencyMgr.getInstance().getSeries(shadowSheetField.getValue(), shadowSeriesField.getValue()));
            }
            if (highlight == null && shadow == null) {
                // The dialog stays open after the error so the user can fix the choice.
                DialogUtils.showError(Normalization.this, "Choose a highlight series, a shadow series or both.");
                return;
            }

            // The dialog closes first, and the progress dialog is owned by this dialog's owner,
            // not by the dialog that is closing.
            fireCloseRequest();
            DialogUtils.showProgress(getOwner(), "Normalizing sheet " + relatedSheet,
                    DataMgr.getInstance().normalizeData(relatedSheet, highlight, shadow));
        }
    }

    /**
     * Closes without changing the sheet.
     */
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            fireCloseRequest();
        }
    }
}
