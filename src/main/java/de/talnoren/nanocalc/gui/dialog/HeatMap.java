/*
 * Shows a non-modal window that plots one point per series of a sheet, with each axis taken from a
 * series statistic or from a value of the series' curve fitting. For each axis, a class box lists
 * "Series" and every distinct fitting formula in the sheet, and a listener refills the matching
 * parameter box whenever the class changes. GenerateEvent turns the two selections into a numeric
 * type and a parameter string and hands them to refreshHeatChart. refreshHeatChart computes the
 * points and axis labels and gives them to the HeatChart. The constructor and refresh rebuild the
 * class lists, select the first entries and draw a chart straight away, so the window never opens
 * empty.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.gui.chart.HeatChart;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.AdvAbstractStage;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog to calculate and draw a parameter heat map.
 *
 */
public class HeatMap extends AdvAbstractStage {

    /**
     * Sheet whose series are plotted; it is iterated on every generation and also supplies the
     * window title and the axis dimensions.
     */
    private Sheet relatedSheet;
    /**
     * Receives one Point2D per sheet series from refreshHeatChart.
     */
    private HeatChart chart;
    /**
     * Class boxes hold "Series" plus the sheet's fitting formulas; the parameter boxes are
     * refilled by the listeners in configureListeners to suit the chosen class.
     */
    private ChoiceBox<String> xClassField;
    private ChoiceBox<String> xParameterField;
    private ChoiceBox<String> yClassField;
    private ChoiceBox<String> yParameterField;

    /**
     * Calls the dialogue.
     * @param sheet the related {@code Sheet}.
     * @return The Dialog.
     */
    public static HeatMap showDialog(Sheet sheet) {
        // Modality.NONE and no owner, so the window does not block the rest of the application
        // while it is open.
        HeatMap heatMap = new HeatMap(Modality.NONE,
                null,
                StageStyle.DECORATED,
                sheet);
        heatMap.show();
        return heatMap;
    }

    /**
     * Creates the dialog.
     * @param modality the modality
     * @param owner the owning window
     * @param style the style
     * @param sheet the related {@code Sheet}.
     */
    public HeatMap(Modality modality, Window owner, StageStyle style,
            Sheet sheet) {
        // The choice boxes and chart used below are created in getParent, so they must already
        // exist when configureListeners runs.
        super(modality, owner, style, sheet);

        this.relatedSheet = sheet;
        // Order matters: the listeners must be registered before configureControls selects the
        // class entries, otherwise the parameter boxes stay empty and GenerateEvent would call
        // toLowerCase on a null parameter.
        configureListeners();
        configureFormulas();
        configureControls();
    }

    /**
     * Initializes the JavaFX Scene Graph.
     *
     * @param sheet the related {@code Sheet}.
     */
    @Override
    protected Scene configureScene(Sheet sheet) {
        Scene scene = new Scene(getParent(sheet));
        // Releasing Escape anywhere in the scene asks the window to close.
        scene.setOnKeyReleased((event) -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                fireCloseRequest();
            }
        });

        return scene;
    }

    /**
     * Initializes the JavaFX Scene Graph.
     *
     * @param sheet the related {@code Sheet}.
     */
    @Override
    protected Parent getParent(Sheet sheet) {
        // Both class boxes start with only "Series"; configureFormulas later replaces their items
        // with "Series" followed by the fitting formulas.
        xClassField = ChoiceBoxBuilder.<String>create()
                .items(FXCollections.observableArrayList("Series")).build();
        xParameterField = ChoiceBoxBuilder.<String>create().build();
        yClassField = ChoiceBoxBuilder.<String>create()
                .items(FXCollections.observableArrayList("Series")).build();
        yParameterField = ChoiceBoxBuilder.<String>create().build();
        Button generateBtn = ButtonBuilder.create().text("Generate")
                .onAction(new GenerateEvent())
                .build();

        // Columns 1 and 3 hold the choice boxes and are kept from growing; the Generate button
        // sits in column 5 of the second row.
        GridPane inputPane = GuiUtils.getInputGridPane(3);
        inputPane.setPadding(GuiUtils.STD_INSETS);
        inputPane.getColumnConstraints().get(1).setHgrow(Priority.NEVER);
        inputPane.getColumnConstraints().get(3).setHgrow(Priority.NEVER);
        inputPane.add(new Label("x-Axis Class:"), 0, 0);
        inputPane.add(xClassField, 1, 0);
        inputPane.add(new Label("Parameter:"), 2, 0);
        inputPane.add(xParameterField, 3, 0);
        inputPane.add(new Label("y-Axis Class:"), 0, 1);
        inputPane.add(yClassField, 1, 1);
        inputPane.add(new Label("Parameter:"), 2, 1);
        inputPane.add(yParameterField, 3, 1);
        inputPane.add(generateBtn, 5, 1);

        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        // With zero not forced into range, each axis fits the plotted values, so points between 40
        // and 60 are not squeezed into a 0 to 60 scale.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);

        chart = new HeatChart(xAxis, yAxis);
        // The chart takes all vertical space left below the input grid.
        VBox.setVgrow(chart, Priority.ALWAYS);

        return VBoxBuilder.create()
                .children(inputPane, chart)
                .prefHeight(600)
                .prefWidth(800)
                .build();
    }

    private void configureListeners() {
        // Bound rather than set, so the title follows later renames of the sheet; a sheet named
        // "A" gives "Heat Map of A".
        titleProperty().bind(new SimpleStringProperty("Heat Map of ").concat(
                relatedSheet.nameProperty()));

        // Refills the x parameter list on each class change and selects its first entry, so
        // GenerateEvent always finds a selection. Entry order matters. For "Series", the index 0-5
        // becomes the plot type directly. For a formula, the four fixed entries take indexes 0-3
        // and the formula's own parameter names follow from index 4.
        xClassField.valueProperty().addListener(
                (ObservableValue<? extends String> observable,
                        String oldValue, String newValue) -> {

                    if (newValue != null) {
                        if (newValue.equals("Series")) {
                            xParameterField.getItems().setAll("Minimum",
                                    "Maximum",
                                    "Range",
                                    "Average",
                                    "Deviation",
                                    "Length");
                        } else {
                            xParameterField.getItems().setAll("Goodness",
                                    "Deviation",
                                    "Weight Start",
                                    "Weight End");
                            xParameterField.getItems().addAll(
                            LMAFormulaProvider
                                    .getStockOrCustom(newValue)
                                    .getParameterNames()
                            );
                        }

                        xParameterField.getSelectionModel().selectFirst();
                    }
                }
        );

        // Same as the x listener but without "Length", because refreshHeatChart handles type 5
        // only on the x axis.
        yClassField.valueProperty().addListener(
                (ObservableValue<? extends String> observable,
                        String oldValue, String newValue) -> {

                    if (newValue != null) {
                        if (newValue.equals("Series")) {
                            yParameterField.getItems().setAll("Minimum",
                                    "Maximum",
                                    "Range",
                                    "Average",
                                    "Deviation");
                        } else {
                            yParameterField.getItems().setAll("Goodness",
                                    "Deviation",
                                    "Weight Start",
                                    "Weight End");
                            yParameterField.getItems().addAll(
                            LMAFormulaProvider
                                    .getStockOrCustom(newValue)
                                    .getParameterNames()
                            );
                        }

                        yParameterField.getSelectionModel().selectFirst();
                    }
                }
        );
    }

    /**
     * Selecting the first class fires the listeners above, which fill the parameter boxes and
     * select their first entries; only after that can the chart be generated. handle accepts null
     * because it never reads its event.
     */
    private void configureControls() {
        xClassField.getSelectionModel().selectFirst();
        yClassField.getSelectionModel().selectFirst();
        new GenerateEvent().handle(null);
    }

    /**
     * Rebuilds both class lists as "Series" followed by each distinct fitting formula in sheet
     * order. The stream passes one series at a time through filter, map and forEach, so the
     * contains check already sees formulas added for earlier series. Series fitted with F1, F1 and
     * F2 give Series, F1, F2 in both boxes. Only xClassField is checked, which is enough because
     * both lists receive the same additions.
     */
    private void configureFormulas() {
        xClassField.getItems().clear();
        yClassField.getItems().clear();
        xClassField.getItems().add("Series");
        yClassField.getItems().add("Series");

        relatedSheet.stream()
                .filter((series) -> series.hasFitting()
                        && !xClassField.getItems().contains(
                                series.getFitting().getFormula())
                )
                .map((series) -> {
                    xClassField.getItems().add(series.getFitting().getFormula());
                    return series;
                })
                .forEach((series) -> {
                    yClassField.getItems().add(series.getFitting().getFormula());
                });
    }

    /**
     * One point per series. Types 0-4 are series statistics, 5 is an x value (x axis only), and 6
     * is a fitting value, where the expression is the formula a fitting must match. A coordinate
     * stays 0 for an unknown type, when the series has no matching fitting or, for type 5, when y
     * is no data point, and that series is still plotted.
     */
    private void refreshHeatChart(int xType, String xParameter, String xExpression,
            int yType, String yParameter, String yExpression) {
        List<Point2D> data = new ArrayList<>();

        // Every series yields a point, including those whose coordinates stay at 0.
        for (VirtualSeries series : relatedSheet) {
            double x = 0, y = 0;

            // y is computed before x because x type 5 looks up where y occurs in the series data.
            switch (yType) {
                case 0:
                    y = series.getMinimum();
                    break;
                case 1:
                    y = series.getMaximum();
                    break;
                case 2:
                    y = series.getYRange();
                    break;
                case 3:
                    y = series.getAverage();
                    break;
                case 4:
                    y = series.getDeviation();
                    break;
                // A fitting value counts only if the series' formula matches the class chosen for
                // this axis; other series keep y at 0. The four fixed names arrive lower-cased
                // from GenerateEvent, while parameter symbols keep their case and are compared
                // exactly.
                case 6:
                    if (series.hasFitting()
                            && FormulaUtils.match(
                                    series.getFitting().getFormula(),
                                    yExpression)) {
                        switch (yParameter) {
                            case "deviation":
                                y = series.getFitting().getDeviation();
                                break;
                            case "goodness":
                                y = series.getFitting().getGoodness();
                                break;
                            case "weight start":
                                // Weighting element 0 supplies "weight start" and element 1
                                // "weight end".
                                y = series.getFitting().getWeighting()[0];
                                break;
                            case "weight end":
                                y = series.getFitting().getWeighting()[1];
                                break;
                            default:
                                // The first parameter whose symbol equals the chosen name supplies
                                // y; if none matches, y stays 0.
                                for (Fitting.Parameter fitPara : series.getFitting().getParameters()) {
                                    if (fitPara.getSymbol().equals(yParameter)) {
                                        y = fitPara.getValue();
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            switch (xType) {
                case 0:
                    x = series.getMinimum();
                    break;
                case 1:
                    x = series.getMaximum();
                    break;
                case 2:
                    x = series.getYRange();
                    break;
                case 3:
                    x = series.getAverage();
                    break;
                case 4:
                    x = series.getDeviation();
                    break;
                case 5:
                    // The sheet's x value at the index where y occurs in the series data returned
                    // by PersistencyMgr. x stays 0 when y is no data point (e.g. Range, Average).
                    int index = PersistencyMgr.getInstance().getSeries(relatedSheet, series).indexOf(y);
                    // For example, series data 2, 5, 3 with y type Maximum gives y = 5 at index 1,
                    // so x becomes the sheet's x value at index 1.
                    if (index >= 0)
                        x = relatedSheet.getXValue(index);
                    break;
                case 6:
                    // Mirrors the y case, using the x class formula and the x parameter.
                    if (series.hasFitting()
                            && FormulaUtils.match(
                                    series.getFitting().getFormula(),
                                    xExpression)) {
                        switch (xParameter) {
                            case "deviation":
                                x = series.getFitting().getDeviation();
                                break;
                            case "goodness":
                                x = series.getFitting().getGoodness();
                                break;
                            case "weight start":
                                x = series.getFitting().getWeighting()[0];
                                break;
                            case "weight end":
                                x = series.getFitting().getWeighting()[1];
                                break;
                            default:
                                for (Fitting.Parameter fitPara : series.getFitting().getParameters()) {
                                    if (fitPara.getSymbol().equals(xParameter)) {
                                        x = fitPara.getValue();
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            data.add(new Point2D(x, y));
        }

        // Types 0-4 are statistics of y values and take the sheet's y dimension, type 5 takes its
        // x dimension, and fitting values are labelled with the parameter name.
        switch (xType) {
            case 0:
                chart.getXAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 1:
                chart.getXAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 2:
                chart.getXAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 3:
                chart.getXAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 4:
                chart.getXAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 5:
                chart.getXAxis().setLabel(relatedSheet.getXDimension());
                break;
            case 6:
                chart.getXAxis().setLabel(xParameter);
                break;
            default:
                break;
        }

        switch (yType) {
            case 0:
                chart.getYAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 1:
                chart.getYAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 2:
                chart.getYAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 3:
                chart.getYAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 4:
                chart.getYAxis().setLabel(relatedSheet.getYDimension());
                break;
            case 6:
                chart.getYAxis().setLabel(yParameter);
                break;
            default:
                break;
        }

        // The parameter is appended for every type; x type 1 gives "<y dimension> (maximum)".
        chart.getXAxis().setLabel(chart.getXAxis().getLabel()
                + " (" + xParameter + ")");
        chart.getYAxis().setLabel(chart.getYAxis().getLabel()
                + " (" + yParameter + ")");
        // Passes the full list, one point per sheet series, to the chart.
        chart.setData(data);
    }

    /**
     * Redraws after the sheet's series or fittings change. It rebuilds the class lists, reselects
     * the first entries and regenerates the chart, so the user's current axis choices are reset.
     */
    public void refresh() {
        configureFormulas();
        configureControls();
    }

    /**
     * Translates the four choice boxes into refreshHeatChart's arguments; it is also invoked
     * directly with a null event.
     */
    private class GenerateEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            // For "Series", the parameter index doubles as the plot type: Minimum 0, Maximum 1,
            // Range 2, Average 3, Deviation 4, Length 5. Any formula class maps to type 6.
            int xClass = xClassField.getValue().equals("Series") ?
                    xParameterField.getSelectionModel().getSelectedIndex() :
                    6;
            String xParameter = xParameterField.getValue();

            // Lower-cases every statistic name and the four fixed fitting entries at index 0-3 to
            // match the lower-case labels in refreshHeatChart's switch. Fitting parameter names
            // from index 4 keep their case because they are compared with parameter symbols.
            // "Weight Start" becomes "weight start", while a parameter "A" stays "A".
            if (xClass != 6
                    || xParameterField.getSelectionModel().getSelectedIndex()
                    < 4) {
                xParameter = xParameter.toLowerCase();
            }

            // Same mapping for y; its list has no index 5, so yClass is 0-4 or 6.
            int yClass = yClassField.getValue().equals("Series") ?
                    yParameterField.getSelectionModel().getSelectedIndex() :
                    6;
            String yParameter = yParameterField.getValue();

            if (yClass != 6
                    || yParameterField.getSelectionModel().getSelectedIndex()
                    < 4) {
                yParameter = yParameter.toLowerCase();
            }

            // The class values double as the expressions that each series' fitting formula must
            // match.
            refreshHeatChart(xClass, xParameter, xClassField.getValue(),
                    yClass, yParameter, yClassField.getValue());
        }
    }
}
