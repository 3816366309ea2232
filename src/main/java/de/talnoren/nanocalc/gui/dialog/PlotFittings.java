/*
 * Lets the user pick a fit formula, enter its constants and start parameters, and set a lower and
 * upper data point bound per series of a sheet before the fits for all series are plotted.
 * getParent builds a two-tab layout. The constructor then wires the listeners and restores the
 * saved settings, in that order, so that the restoring calls already trigger the listeners. The
 * formula is held as the formula button's text, and each change to that text rebuilds the constant
 * and parameter fields. The weights array is shared by the sliders, the background WeightTask and
 * the plot call, and marking a series as selected shows it as weighted in the table.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataException;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.SeriesChart;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMACustomFormula;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.comparator.NaturalStringComparator;
import de.talnoren.util.gui.AdvAbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.ProgressOverlay;
import de.talnoren.util.gui.TexView;
import de.talnoren.util.gui.callback.BooleanCellFactory;
import de.talnoren.util.gui.callback.DoubleCellFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.MenuBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.Slider;
import javafx.scene.control.SliderBuilder;
import javafx.scene.control.SplitPaneBuilder;
import javafx.scene.control.TabBuilder;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPaneBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * NanoCalc
 *
 * Dialog window to set fitting parameters for automatic plot of all fitting
 * curves.
 *
 */
public class PlotFittings extends AdvAbstractDialog {

    // Persistent settings.
    private SettingsMap settings;

    // Related worksheet.
    private Sheet relatedSheet;

    // Formula used for fitting.
    private LMAFormulaAdapter formula;

    // Progress overlay.
    private ProgressOverlay overlay;

    // Weighting progress.
    private Task progress;

    // Select formula button and context menu.
    private ContextMenu formulaMenu;
    /**
     * Renders the TeX of the current formula; FormulaEvent sets it, and its fit size follows the
     * preview pane.
     */
    private TexView formulaPreview;
    /**
     * Its text is the expression of the chosen formula, not a display name; every change of that
     * text runs FormulaEvent, and onCloseRequest saves the text as the formula setting.
     */
    private Button formulaButton;

    /**
     * Emptied and refilled by FormulaEvent with one label and text field per formula parameter (or
     * constant, for the pane below), three pairs per row under a header row.
     */
    private GridPane parametersPane;
    private GridPane constantsPane;

    /**
     * Rows are the sheet's series in sheet order, and the selected row index is used directly as
     * the index into relatedSheet and into weights.
     */
    private TableView<VirtualSeries> seriesView;
    /**
     * Fires on every change of the selected row index and loads that series' range and bounds into
     * the sliders.
     */
    private ChangeListener<Number> seriesListener;
    /**
     * Draws the selected series and the highlighted weighting area that updateChartArea sets or
     * removes.
     */
    private SeriesChart seriesChart;

    /**
     * Inputs read only by WeightTask: the y threshold, the interval length in data points and the
     * first data point index to scan; they are restored from the settings and saved to them as raw
     * text.
     */
    private TextField weightThresField;
    private TextField weightInterField;
    private TextField weightStartField;

    // Data points used for weighting.
    // [0] = lower bounds, [1] = upper bounds
    private int[][] weights;

    // Text fields for the various constants.
    private TextField[] constantFields;

    // Text fields for the various fit parameters.
    private TextField[] parameterFields;

    // Apply weight to all series.
    private CheckBox weightAllBox;

    // Adjust weighting values.
    private Slider lowerWSlider;
    /**
     * The sliders hold the selected series' lower and upper bounds as data point indexes;
     * seriesListener sets their max to that series' size, and the labels show their rounded
     * values.
     */
    private Slider upperWSlider;
    private Label lowerWLabel;
    private Label upperWLabel;

    /**
     * Creates a new dialog window.
     *
     * @param owner Possible parent window.
     * @param sheet Reference worksheet.
     */
    public static void showDialog(Window owner, Sheet sheet) {
        // showAndWait blocks the caller until the dialog closes.
        new PlotFittings(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /**
     * Configures the modality, owner/parent, initial style and related sheet
     * for this dialog window.
     *
     * @param modality Modality.
     * @param owner Parent window.
     * @param style Initial style.
     * @param sheet Related worksheet.
     **/
    public PlotFittings(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        super(modality, owner, style, sheet);

        // Clear previous weightings.
        this.relatedSheet = sheet;
        // Unmarks every series so that the Weighted column starts empty, matching the default
        // bounds set below.
        relatedSheet.clearSelections();

        // One bound pair per series, with the defaults 0 and sheet.length(); updateChartArea and
        // seriesListener read and write these pairs by series index.
        this.weights = new int[2][sheet.size()];
        Arrays.fill(weights[0], 0);
        Arrays.fill(weights[1], sheet.length());

        // Remaining config.
        this.setTitle("Plot Curve Fitting for " + sheet);
        this.setResizable(false);
        // Both calls use controls that getParent creates. The listeners must exist before
        // configureControls runs, because its formula text and first-row selection are what build
        // the formula fields and the slider ranges.
        this.configureListeners();
        this.configureControls();
    }

    /**
     * Loads the settings, creates every control that the other methods use, and returns the
     * content with the progress overlay stacked above it.
     */
    @Override
    protected Parent getParent(Sheet sheet) {

        // Load persistent settings.
        settings = DataMgr.getInstance().getSettings();

        // Main layout.
        StackPane parent = new StackPane();

        VBox content = VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.XWIDE_WIDTH)
                .build();

        // Formula selection setup.
        formulaButton = ButtonBuilder.create()
                .onAction(new FormulaPickEvent())
                .graphic(StackPaneBuilder.create()
                        .styleClass("formula-button")
                        .build())
                .contentDisplay(ContentDisplay.RIGHT)
                .graphicTextGap(GuiUtils.STD_HGAP)
                .build();

        Label infoLabel = LabelBuilder.create()
                .text("The manual contains more information on available equations.")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
                .build();

        formulaPreview = new TexView();
        ImageViewBuilder.create()
                .smooth(true)
                .preserveRatio(true)
                .applyTo(formulaPreview);

        StackPane formulaPane = StackPaneBuilder.create()
                .children(formulaPreview)
                .styleClass("formula-preview")
                .prefHeight(75)
                .build();

        VBox fittingPane = VBoxBuilder.create()
                .padding(GuiUtils.STD_INSETS)
                .children(HBoxBuilder.create()
                        .children(new Label("Fitting equation:"),
                                formulaButton,
                                ButtonBuilder.create()
                                .onAction(new FormulaEditorEvent())
                                .graphic(new ImageView("/de/talnoren/nanocalc/res/formula_editor.png"))
                                .tooltip(new Tooltip("Formula Editor"))
                                .build())
                        .alignment(Pos.CENTER_LEFT)
                        .spacing(GuiUtils.STD_HGAP)
                        .build(),
                        formulaPane,
                        infoLabel)
                .alignment(Pos.CENTER)
                .spacing(GuiUtils.STD_VGAP)
                .build();

        // The fitted image follows the pane size, kept 2 pixels smaller in each direction.
        formulaPreview.fitHeightProperty().bind(formulaPane.heightProperty().subtract(2));
        formulaPreview.fitWidthProperty().bind(formulaPane.widthProperty().subtract(2));

        // Constants input.
        constantsPane = GuiUtils.getInputGridPane(3);
        constantsPane.setPadding(new Insets(0, 14, 14, 14));

        // Parameters input.
        parametersPane = GuiUtils.getInputGridPane(3);
        parametersPane.setPadding(new Insets(0, 14, 14, 14));

        // Fit parameters input.
        Label label = new Label("LMA Parameters:");

        TextField lmaLambda = TextFieldBuilder.create().prefWidth(100).disable(true).build();
        TextField lmaIterations = TextFieldBuilder.create().prefWidth(100).disable(true).build();
        TextField lmaAccuracy = TextFieldBuilder.create().prefWidth(100).disable(true).build();

        GridPane lmaPane = GuiUtils.getInputGridPane(3);
        lmaPane.setPadding(new Insets(0, 14, 14, 14));
        // A column span of Integer.MAX_VALUE lets the header label cover the whole row above the
        // label and field pairs.
        lmaPane.add(label, 0, 0, Integer.MAX_VALUE, 1);
        lmaPane.add(new Label("Lambda:"), 0, 1);
        lmaPane.add(lmaLambda, 1, 1);
        lmaPane.add(new Label("Iterations:"), 2, 1);
        lmaPane.add(lmaIterations, 3, 1);
        lmaPane.add(new Label("Accuracy:"), 4, 1);
        lmaPane.add(lmaAccuracy, 5, 1);
        GridPane.setHalignment(label, HPos.LEFT);

        // Weighting setup.
        TableColumn weightColumn = TableColumnBuilder.create()
                .text("Weighted")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("selected"))
                .cellFactory(new BooleanCellFactory())
                .build();

        // Sorts names in natural order, so for example "Series 2" comes before "Series 10".
        TableColumn nameColumn = TableColumnBuilder.create()
                .text("Name")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("name"))
                .comparator(new NaturalStringComparator())
                .build();

        TableColumn minColumn = TableColumnBuilder.create()
                .text("Min.")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("minimum"))
                .cellFactory(new DoubleCellFactory())
                .build();

        TableColumn averageColumn = TableColumnBuilder.create()
                .text("Avg.")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("average"))
                .cellFactory(new DoubleCellFactory())
                .build();

        TableColumn devColumn = TableColumnBuilder.create()
                .text("Dev.")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("deviation"))
                .cellFactory(new DoubleCellFactory())
                .build();

        TableColumn maxColumn = TableColumnBuilder.create()
                .text("Max.")
                .minWidth(50)
                .cellValueFactory(new PropertyValueFactory("maximum"))
                .cellFactory(new DoubleCellFactory())
                .build();

        // The table gets its own observable list of the sheet's series; the column order shown
        // here puts Max. before Avg. and Dev.
        seriesView = TableViewBuilder.<VirtualSeries>create()
                .items(FXCollections.observableArrayList(sheet))
                .prefHeight(350)
                .columns(weightColumn, nameColumn, minColumn, maxColumn, averageColumn, devColumn)
                .columnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY)
                .build();

        seriesView.setMinWidth(0);

        // The chart receives the live list of selected rows, so it follows the table selection
        // without further calls.
        seriesChart = new SeriesChart(
                new NumberAxis(),
                new NumberAxis(),
                sheet,
                seriesView.getSelectionModel().getSelectedItems());
        seriesChart.setPrefHeight(300);
        seriesChart.setMinWidth(0);
        seriesChart.setLegendVisible(false);

        // Weighting controls.
        this.lowerWSlider = SliderBuilder.create()
                .blockIncrement(1)
                .build();

        // Only the upper slider shows ticks and labels; seriesListener sets its tick unit per
        // series. A block increment of 1 moves either slider by one data point from the keyboard.
        this.upperWSlider = SliderBuilder.create()
                .showTickMarks(true)
                .showTickLabels(true)
                .labelFormatter(new GuiUtils.DoubleStringConverter(0, 0, true))
                .blockIncrement(1)
                .build();

        lowerWLabel = LabelBuilder.create()
                .alignment(Pos.CENTER_RIGHT)
                .prefWidth(30)
                .build();

        upperWLabel = LabelBuilder.create()
                .alignment(Pos.CENTER_RIGHT)
                .prefWidth(30)
                .build();

        weightAllBox = new CheckBox("Weight all");

        this.weightThresField = TextFieldBuilder
                .create()
                .prefWidth(60)
                .tooltip(new Tooltip("Y-value threshold for automatic weighting."))
                .build();

        this.weightInterField = TextFieldBuilder
                .create()
                .prefWidth(60)
                .tooltip(new Tooltip("X-Axis interval size for automatic weighting."))
                .build();

        this.weightStartField = TextFieldBuilder
                .create()
                .prefWidth(60)
                .tooltip(new Tooltip("Automatic weighting will apply after this point."))
                .build();

        // Columns 0 and 1 hold the two slider rows, columns 4 and 5 the automatic weighting
        // fields, and row 2 holds the button bar spanning columns 0 and 1.
        GridPane weightPane = GuiUtils.getInputGridPane(3);
        weightPane.setPadding(GuiUtils.STD_INSETS);
        weightPane.add(new Label("Lower Bound:"), 0, 0);
        weightPane.add(HBoxBuilder.create()
                .alignment(Pos.CENTER)
                .spacing(GuiUtils.STD_HGAP)
                .children(lowerWLabel, lowerWSlider)
                .build(), 1, 0);

        weightPane.add(new Label("Upper Bound:"), 0, 1);
        weightPane.add(HBoxBuilder.create()
                .alignment(Pos.CENTER)
                .spacing(GuiUtils.STD_HGAP)
                .children(upperWLabel, upperWSlider)
                .build(), 1, 1);

        weightPane.add(new Label("Threshold:"), 4, 0);
        weightPane.add(weightThresField, 5, 0);
        weightPane.add(new Label("Interval Length:"), 4, 1);
        weightPane.add(weightInterField, 5, 1);
        weightPane.add(new Label("Starting Point:"), 4, 2);
        weightPane.add(weightStartField, 5, 2);
        weightPane.add(HBoxBuilder.create()
                .alignment(Pos.CENTER_RIGHT)
                .spacing(GuiUtils.STD_HGAP)
                .children(weightAllBox,
                        ButtonBuilder.create()
                        .text("Reset All")
                        .onAction((ActionEvent event) -> {
                            // Reset all weightings.
                            for (int i = 0; i < relatedSheet.size(); i++) {
                                // The whole arrays are refilled on each pass, so once the loop
                                // ends every bound is back at its default and every series is
                                // unmarked.
                                Arrays.fill(weights[0], 0);
                                Arrays.fill(weights[1], relatedSheet.length());
                                relatedSheet.get(i).setSelected(false);
                                // These setValue calls fire the slider listeners, which run their
                                // own weight and selection updates before the updateChartArea call
                                // below.
                                lowerWSlider.setValue(weights[0][i]);
                                upperWSlider.setValue(weights[1][i]);
                                updateChartArea();
                            }
                        })
                        .build(),
                        ButtonBuilder.create()
                        .text("Weight Lower")
                        .tooltip(new Tooltip("Automatically weights the lower bound for all series."))
                        .onAction((ActionEvent event) -> {
                            // Kept in progress so that onCloseRequest can cancel it; the overlay
                            // shows the task's messages until succeeded hides it.
                            progress = new WeightTask(true);

                            overlay.setVisible(true);
                            overlay.bind(progress.messageProperty());

                            // call runs on this new thread, and its results reach the UI through
                            // Platform.runLater and succeeded.
                            new Thread(progress).start();
                        })
                        .build(),
                        ButtonBuilder.create()
                        .text("Weight Upper")
                        .tooltip(new Tooltip("Automatically weights the upper bound for all series."))
                        .onAction((ActionEvent event) -> {
                            progress = new WeightTask(false);

                            overlay.setVisible(true);
                            overlay.bind(progress.messageProperty());

                            new Thread(progress).start();
                        })
                        .build())
                .build(), 0, 2, 2, 1);

        // Lets the sliders take the free width of their rows next to the fixed-width value labels.
        HBox.setHgrow(lowerWSlider, Priority.ALWAYS);
        HBox.setHgrow(upperWSlider, Priority.ALWAYS);

        // Add tab panes and buttons.
        content.getChildren().addAll(
                TabPaneBuilder.create()
                .focusTraversable(false)
                .tabs(
                        TabBuilder.create()
                        .text("Fitting")
                        .content(VBoxBuilder.create()
                                .styleClass("tab-content")
                                .children(fittingPane, constantsPane, parametersPane, lmaPane)
                                .spacing(GuiUtils.STD_VGAP)
                                .build())
                        .build(),
                        TabBuilder.create()
                        .text("Weighting")
                        .content(VBoxBuilder.create()
                                .styleClass("tab-content")
                                .children(SplitPaneBuilder.create()
                                        .items(seriesView, seriesChart)
                                        .dividerPositions(0.35)
                                        .build(),
                                        weightPane)
                                .build())
                        .build())
                .tabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE)
                .build(),
                HBoxBuilder.create()
                .children(ButtonBuilder.create()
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
                .build());

        // Added after content, so the StackPane draws it on top of the dialog while a weighting
        // task runs.
        overlay = new ProgressOverlay(false);
        parent.getChildren().addAll(content, overlay);

        return parent;
    }

    /**
     * Stores the field texts exactly as typed, without parsing them. constantFields and
     * parameterFields must already be set, which the first FormulaEvent run does.
     */
    @Override
    protected void onCloseRequest(WindowEvent event) {

        // Save settings.
        settings.put("fitting.formula", formulaButton.getText());

        String[] constants = new String[constantFields.length];
        for (int i = 0; i < constants.length; i++) {
            constants[i] = constantFields[i].getText();
        }
        settings.put("fitting.constants", constants);

        String[] parameters = new String[parameterFields.length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameterFields[i].getText();
        }
        settings.put("fitting.parameters", parameters);

        settings.put("fitting.weight_all", weightAllBox.isSelected());
        settings.put("fitting.weight_threshold", weightThresField.getText());
        settings.put("fitting.weight_interval", weightInterField.getText());
        settings.put("fitting.weight_start", weightStartField.getText());

        // Cancel progress and threads.
        if (progress != null) {
            // Cancelling makes the loops in WeightTask.call stop at their next isCancelled check.
            progress.cancel();
        }
    }

    private void configureListeners() {

        // Reload formula fields when the formula changes.
        formulaButton.textProperty().addListener(new FormulaEvent());

        // Change weighting chart when switching series.
        seriesListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // A selected index of -1 means no row is selected; the sliders then stay unchanged,
            // and only the chart area is refreshed.
            if (newValue.intValue() >= 0) {
                lowerWSlider.setMax(relatedSheet.get(newValue.intValue()).size());
                upperWSlider.setMax(relatedSheet.get(newValue.intValue()).size());
                // Five major ticks across the series: a series of 500 points gives a tick every
                // 100.
                lowerWSlider.setMajorTickUnit(relatedSheet.get(newValue.intValue()).size() / 5.0);
                upperWSlider.setMajorTickUnit(relatedSheet.get(newValue.intValue()).size() / 5.0);
                // The max is set first so that the stored bounds fit the new range. Because each
                // stored value equals the series' weight, the slider listeners below mark nothing
                // when they see it.
                lowerWSlider.setValue(weights[0][newValue.intValue()]);
                upperWSlider.setValue(weights[1][newValue.intValue()]);
            }

            updateChartArea();
        };

        seriesView.getSelectionModel().selectedIndexProperty().addListener(seriesListener);

        // Link table selection to chart.
        NanocalcUtils.linkTableToChart(seriesView, seriesChart);

        // Change lower or upper weighting values.
        lowerWSlider.valueProperty()
                .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    int selectedIndex = seriesView.getSelectionModel().getSelectedIndex();

                    // With weight all checked, the new bound is copied to every series and all
                    // series are marked, even with no row selected.
                    if (weightAllBox.isSelected()) {
                        Arrays.fill(weights[0], newValue.intValue());
                        relatedSheet.selectAll();
                    } else if (selectedIndex >= 0) {
                        // Writing and marking only on a real change keeps seriesListener's
                        // restoring setValue calls from marking the series that was just selected.
                        if (weights[0][selectedIndex] != newValue.intValue()) {
                            weights[0][selectedIndex] = newValue.intValue();
                            relatedSheet.get(selectedIndex).setSelected(true);
                        }
                    }

                    updateChartArea();
                });

        upperWSlider.valueProperty()
                .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    int selectedIndex = seriesView.getSelectionModel().getSelectedIndex();

                    if (weightAllBox.isSelected()) {
                        Arrays.fill(weights[1], newValue.intValue());
                        relatedSheet.selectAll();
                    } else if (selectedIndex >= 0) {
                        if (weights[1][selectedIndex] != newValue.intValue()) {
                            weights[1][selectedIndex] = newValue.intValue();
                            relatedSheet.get(selectedIndex).setSelected(true);
                        }
                    }

                    updateChartArea();
                });

        // Change label texts with changing slider value.
        lowerWLabel.textProperty().bind(lowerWSlider.valueProperty().asString("%,.0f"));
        // Formats the slider value with no decimals and with grouping separators: 1234.6 shows as
        // "1,235".
        upperWLabel.textProperty().bind(upperWSlider.valueProperty().asString("%,.0f"));
    }

    /**
     * Runs after configureListeners. Setting the formula text fires FormulaEvent, which builds and
     * fills the fields, and selectFirst fires seriesListener, so the first series' bounds are
     * loaded while weight all is still unchecked.
     */
    private void configureControls() {

        // Prefill fit settings.
        formulaButton.setText(settings.get("fitting.formula").toString());

        // Select the first series.
        seriesView.getSelectionModel().selectFirst();

        // Settings for weighting.
        weightAllBox.setSelected(settings.get("fitting.weight_all").toBool());
        weightThresField.setText(settings.get("fitting.weight_threshold").toString());
        weightInterField.setText(settings.get("fitting.weight_interval").toString());
        weightStartField.setText(settings.get("fitting.weight_start").toString());
    }

    /**
     * Compares the slider bounds with the selected series' size to decide whether any weighting is
     * left to show.
     */
    private void updateChartArea() {
        int start = (int) lowerWSlider.getValue();
        int end = (int) upperWSlider.getValue();
        int i = seriesView.getSelectionModel().getSelectedIndex();

        // Bounds that cover the whole series count as unweighted. For a series of 200 points,
        // sliders at 0 and 200 remove the area and unmark the series (all series if weight all is
        // checked). Sliders at 20 and 150 highlight the x range between data points 20 and 150.
        if (i > -1 && start == 0 && end == relatedSheet.get(i).size()) {
            seriesChart.removeArea();

            if (weightAllBox.isSelected()) {
                relatedSheet.clearSelections();
            } else {
                // Remove selection from data series.
                relatedSheet.get(i).setSelected(false);
            }
        } else {
            // The x values are looked up on the sheet by data point index, not on the series.
            double xStart = relatedSheet.getXValue((int) lowerWSlider.getValue());
            double xEnd = relatedSheet.getXValue((int) upperWSlider.getValue());
            seriesChart.setArea(xStart, xEnd);
        }
    }

    /**
     * Background task for automatic weighting of series datapoints.
     */
    private class WeightTask extends Task {

        // Weight lower bound instead of upper bound.
        private boolean weightLowerBound;

        // Possible error.
        private Exception error;

        /**
         * error stays null unless call finds bad input or fails; succeeded uses it to choose
         * between updating the sliders and showing the error.
         */
        WeightTask(boolean weightLowerBound) {
            this.error = null;
            this.weightLowerBound = weightLowerBound;
        }

        /**
         * Errors are stored in error and call returns null instead of throwing, so even failed
         * runs end in succeeded, which reports them.
         */
        @Override
        protected Void call() {
            try {
                // Fetch data.
                double threshold = NanocalcUtils.toNumber(weightThresField).doubleValue();
                // The interval length counts data points: an interval compares a point with the
                // point length places after it.
                int length = NanocalcUtils.toNumber(weightInterField).intValue();
                int starting = NanocalcUtils.toNumber(weightStartField).intValue();

                // Verify user input.
                if (starting < 0) {
                    // Returns before any series is touched, so no bounds change.
                    error = new DataException("Starting point has to be a positive integer.");
                    return null;
                } else if (length < 2) {
                    error = new DataException("Interval length has to be 2 or greater.");
                    return null;
                }

                // Walks every series in sheet order and stops early once the task is cancelled.
                for (int i = 0; i < relatedSheet.size() && !this.isCancelled(); i++) {
                    // For example "Series 2 of 5", which the overlay shows through its binding to
                    // this message.
                    this.updateMessage("Series " + (i + 1) + " of " + relatedSheet.size());

                    // A final copy of i, because the runLater lambda cannot capture the changing
                    // loop variable.
                    final int seriesIndex = i;
                    List<Double> data = PersistencyMgr.getInstance().getSeries(relatedSheet, relatedSheet.get(i));

                    // Check whether lengths are compatible.
                    if (starting >= data.size()) {
                        // Series handled before this one keep the bounds already written for them.
                        error = new DataException("Starting point has to be less than series length.");
                        return null;
                    } else if (length >= data.size()) {
                        error = new DataException("Interval length has to be less than series length.");
                        return null;
                    }

                    // The last j is data.size() - length - 1, so j + length always stays within
                    // the list.
                    for (int j = starting; j < (data.size() - length) && !this.isCancelled(); j++) {
                        double delta = Math.abs(data.get(j) - data.get(j + length));

                        // For a non-negative threshold, the first interval whose absolute change
                        // is larger than the threshold ends the scan for this series; for a
                        // negative one, the first whose absolute change is smaller than its size.
                        if ((threshold >= 0 && delta > threshold)
                                || (threshold < 0 && delta < -threshold)) {
                            if (this.weightLowerBound) {
                                // The bound is the middle of the matching interval: with length 10
                                // and j = 37 it becomes 42; with length 5 the integer division
                                // gives 37 + 2 = 39.
                                weights[0][i] = j + (length / 2);
                            } else {
                                weights[1][i] = j + (length / 2);
                            }

                            // Mark series as ready.
                            Platform.runLater(()
                                    -> relatedSheet.get(seriesIndex).setSelected(true)
                            );
                            // Only the first matching interval counts; a series with no match
                            // keeps its previous bound and is not marked.
                            break;
                        }
                    }
                }

                return null;
            } catch (Exception ex) {
                // Any failure, parsing included, ends here and is reported with the same input
                // message, with the cause attached.
                error = new DataException(
                        "The threshold has to be a decimal. "
                        + "Interval length and starting point have to be integers.",
                        ex);
                return null;
            }
        }

        /**
         * Runs on the FX application thread after call returns.
         */
        @Override
        public void succeeded() {
            // With error null, the bounds computed on the background thread are pushed into the
            // sliders and the chart.
            if (null == error) {
                // Update slider values and chart area.
                int i = seriesView.getSelectionModel().getSelectedIndex();
                // These setValue calls fire the slider listeners. With weight all checked, the
                // selected series' bounds are then copied to every series. With no row selected
                // the sliders stay as they are.
                if (i >= 0) {
                    lowerWSlider.setValue(weights[0][i]);
                    upperWSlider.setValue(weights[1][i]);
                }
                updateChartArea();
            } else {
                // The overlay is hidden below whichever branch runs.
                DialogUtils.showException(PlotFittings.this, "The automatic weighting could not be performed."
                        + "\n" + error, error);
            }

            // Hide progress overlay.
            overlay.setVisible(false);
        }

    }

    /**
     * Event handler closing dialog.
     */
    private class CancelEvent implements EventHandler<ActionEvent> {

        /**
         * Closes through the dialog's close request instead of hiding the window directly.
         */
        @Override
        public void handle(ActionEvent event) {
            fireCloseRequest();
        }
    }

    /**
     * Event handler plotting fits for all series of selected sheet.
     */
    private class PlotEvent implements EventHandler<ActionEvent> {

        /**
         * Parses every constant and parameter before anything else, so one bad field shows an
         * error and leaves the dialog open.
         */
        @Override
        public void handle(ActionEvent event) {
            double[] constants = new double[constantFields.length];
            double[] parameters = new double[parameterFields.length];

            try {
                // Read constants from text fields.
                for (int i = 0; i < constants.length; i++) {
                    constants[i] = NanocalcUtils.toNumber(constantFields[i]).doubleValue();
                }

                // Read parameters from text fields.
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = NanocalcUtils.toNumber(parameterFields[i]).doubleValue();
                }
            } catch (ParseException ex) {
                DialogUtils.showError(PlotFittings.this, "Constants and parameters have to be real numbers.");
                return;
            }

            // The dialog closes before the fitting starts, so the progress dialog is attached to
            // the owner window instead.
            fireCloseRequest();

            // Initialize fitting.
            DialogUtils.showProgress(
                    PlotFittings.this.getOwner(),
                    "Plotting fits for sheet " + relatedSheet,
                    DataMgr.getInstance().plotFittings(
                            relatedSheet,
                            formula,
                            constants,
                            parameters,
                            weights));
        }
    }

    /**
     * Event handler re/loading fit formula and generating text fields for each
     * of its constants and parameters.
     */
    private class FormulaEvent implements ChangeListener<String> {

        /**
         * Saves the current field texts, resolves the new expression, rebuilds both grids for the
         * new formula and fills them from the settings.
         */
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            String[] constants;
            String[] parameters;

            // Null only on the first run, when there are no fields yet and so nothing to save.
            if (constantFields != null) {
                constants = new String[constantFields.length];
                for (int i = 0; i < constants.length; i++) {
                    constants[i] = constantFields[i].getText();
                }

                settings.put("fitting.constants", constants);
            }

            if (parameterFields != null) {
                parameters = new String[parameterFields.length];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = parameterFields[i].getText();
                }

                settings.put("fitting.parameters", parameters);
            }

            // Both grids are rebuilt from scratch, header row included.
            constantsPane.getChildren().clear();
            parametersPane.getChildren().clear();

            Label label = new Label("Constants:");

            GridPane.setHalignment(label, HPos.LEFT);
            constantsPane.add(label, 0, 0, Integer.MAX_VALUE, 1);
            label = new Label("Parameters:");
            GridPane.setHalignment(label, HPos.LEFT);
            parametersPane.add(label, 0, 0, Integer.MAX_VALUE, 1);

            // An expression that cannot be resolved raises IllegalArgumentException, the case
            // FormulaEditorEvent catches. Here it happens after the grids were cleared.
            formula = LMAFormulaProvider.getStockOrCustom(newValue);
            formulaPreview.setFormula(formula.getTex());

            if (formula.getConstantNames().length > 0) {
                constantFields = new TextField[formula.getConstantNames().length];
                for (int i = 0; i < constantFields.length; i++) {
                    constantFields[i] = TextFieldBuilder.create()
                            .prefWidth(100)
                            .build();
                    // Three label and field pairs per row, under the header at row 0: constant 4
                    // goes to label column 2, field column 3, row 2.
                    constantsPane.add(new Label(formula.getConstantNames()[i] + ":"), (i % 3) * 2, (i / 3) + 1);
                    constantsPane.add(constantFields[i], (i % 3) * 2 + 1, (i / 3) + 1);
                }
            } else {
                label = LabelBuilder.create()
                        .text("This equation contains no constants.")
                        .style("-fx-font-style: italic;")
                        .build();
                GridPane.setHalignment(label, HPos.CENTER);
                constantsPane.add(label, 0, 1, Integer.MAX_VALUE, 1);
                // An empty array, not null, so onCloseRequest, PlotEvent and the refill loop below
                // handle a formula without constants.
                constantFields = new TextField[0];
            }

            if (formula.getParameterNames().length > 0) {
                parameterFields = new TextField[formula.getParameterNames().length];
                for (int i = 0; i < parameterFields.length; i++) {
                    parameterFields[i] = TextFieldBuilder.create()
                            .prefWidth(100)
                            .build();
                    parametersPane.add(new Label(formula.getParameterNames()[i] + ":"), (i % 3) * 2, (i / 3) + 1);
                    parametersPane.add(parameterFields[i], (i % 3) * 2 + 1, (i / 3) + 1);
                }

            } else {
                label = LabelBuilder.create()
                        .text("This equation contains no parameters.")
                        .style("-fx-font-style: italic;")
                        .build();
                GridPane.setHalignment(label, HPos.CENTER);
                parametersPane.add(label, 0, 1, Integer.MAX_VALUE, 1);
                parameterFields = new TextField[0];
            }

            // Update constants and parameter text fields from persistent storage.
            constants = settings.get("fitting.constants").toArray();
            // These are the values saved at the top of this method for the previous formula.
            parameters = settings.get("fitting.parameters").toArray();

            // Values carry over by position up to the shorter length: if the previous formula had
            // three constants and the new one has two, the first two texts are kept.
            for (int i = 0; i < Math.min(constants.length, constantFields.length); i++) {
                constantFields[i].setText(constants[i]);
            }

            for (int i = 0; i < Math.min(parameters.length, parameterFields.length); i++) {
                parameterFields[i].setText(parameters[i]);
            }

            // Resizes the window to fit the new number of grid rows.
            sizeToScene();
        }
    }

    /**
     * Event handler displaying formula picker context menu.
     */
    private class FormulaPickEvent implements EventHandler<ActionEvent> {

        /**
         * The menu is rebuilt on each click, so the custom formula list matches the current
         * formulas from DataMgr. The custom menu is disabled when that list is empty.
         */
        @Override
        public void handle(ActionEvent event) {
            PlotFittings.this.formulaMenu = ContextMenuBuilder.create()
                    .items(
                            MenuBuilder.create()
                            .text("Stock Formulas")
                            .items(getStockItems())
                            .graphic(new ImageView("/de/talnoren/nanocalc/res/stock_formula.png"))
                            .build(),
                            MenuBuilder.create()
                            .text("Custom Formulas")
                            .items(getCustomItems())
                            .disable(DataMgr.getInstance().getFormulas().isEmpty())
                            .graphic(new ImageView("/de/talnoren/nanocalc/res/formula_editor.png"))
                            .build())
                    .build();

            // Shows the menu at the window position plus the button's offset within the scene.
            Point2D buttonPos = formulaButton.localToScene(0, 0);
            formulaMenu.show(formulaButton, PlotFittings.this.getX()
                    + buttonPos.getX(), PlotFittings.this.getY() + buttonPos.getY());
        }

        /**
         * Provides stock formulas in menu.
         *
         * @return Stock formulas as menu items.
         */
        private MenuItem[] getStockItems() {
            // FormulaUtils.STOCK_FORMULAS and STOCK_EXPRESSIONS are read at the same index: the
            // menu shows the name, and choosing it puts the expression into the button.
            List<MenuItem> items = new ArrayList<>();

            for (int i = 0; i < FormulaUtils.STOCK_FORMULAS.length; i++) {
                // A final copy of the index for the action lambda.
                final int stockIndex = i;

                items.add(
                        MenuItemBuilder.create()
                        .text(FormulaUtils.STOCK_FORMULAS[i])
                        .onAction((ActionEvent event) -> {
                            // Choosing the formula already shown leaves the text unchanged, which
                            // fires no change event and so keeps the fields.
                            formulaButton.setText(FormulaUtils.STOCK_EXPRESSIONS[stockIndex]);
                        })
                        .build());
            }

            return items.toArray(new MenuItem[]{});
        }

        /**
         * Provides custom formulas by user in menu.
         *
         * @return Custom formulas as menu items.
         */
        private MenuItem[] getCustomItems() {
            List<MenuItem> items = new ArrayList<>();

            // Each item shows the custom formula's name and, when chosen, sets the button to that
            // formula's expression.
            DataMgr.getInstance().getFormulas().stream().forEach((LMACustomFormula formula) -> {
                items.add(
                        MenuItemBuilder.create()
                        .text(formula.getName())
                        .onAction((ActionEvent event) -> {
                            formulaButton.setText(formula.getExpression());
                        })
                        .build());
            });

            return items.toArray(new MenuItem[]{});
        }
    }

    /**
     * Event handler displaying formula editor dialog.
     */
    private class FormulaEditorEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            // The formula check below runs once this call returns.
            FormulaEditor.showDialog(PlotFittings.this);

            // Fall back to the first stock formula if the set formula does not exist anymore.
            try {
                // A result that still resolves leaves the text, and so the fields, untouched.
                LMAFormulaProvider.getStockOrCustom(formulaButton.getText());
            } catch (IllegalArgumentException ex) {
                // Changing the text fires FormulaEvent, which loads the first stock formula and
                // rebuilds the fields.
                formulaButton.setText(FormulaUtils.STOCK_EXPRESSIONS[0]);
            }
        }
    }
}
