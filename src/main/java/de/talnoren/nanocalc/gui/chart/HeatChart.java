package de.talnoren.nanocalc.gui.chart;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * <code>HeatChart</code> draws the density of a set of points as a grid of
 * cells over the data range. A cell's colour grows in intensity with the
 * number of points in it.
 */
public class HeatChart extends XYChart<Number, Number> {

    // <editor-fold defaultstate="collapsed" desc="fields">
    /**
     * The xAxis.
     */
    private NumberAxis xAxis;
    /**
     * The yAxis.
     */
    private NumberAxis yAxis;
    /**
     * The right-click context menu of the chart.
     */
    private ContextMenu chartContextMenu;
    /**
     * Grid bounds in axis units: minimum x, maximum x, minimum y, maximum y.
     */
    private double[] bounds;
    /**
     * Cell count of the grid, read from the settings at each setData.
     */
    private int columns, rows;
    /**
     * The filled cells and the column and row each one stands for.
     */
    private List<Rectangle> cells = new ArrayList<>();
    private List<int[]> cellPositions = new ArrayList<>();
    /**
     * Zoom rectangle.
     */
    private StackPane zoomRect;
    /**
     * Mouse drag buffering.
     */
    private Point2D bufferPoint;
    private Point2D offsetPoint;
    // </editor-fold>

    /**
     * Creates a new, empty instance of HeatChart.
     *
     * @param xAxis the x axis
     * @param yAxis the y axis
     */
    public HeatChart(NumberAxis xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis);
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        configure();
        configureListeners();
    }

    /**
     * Configures the heatChart.
     */
    private void configure() {
        setAnimated(false);
        setAlternativeRowFillVisible(true);
        setPadding(new Insets(7, 24, 7, 7));
        // Cells are drawn as plot children, so the series list stays empty.
        setData(FXCollections.<Series<Number, Number>>observableArrayList());
        xAxis.setAnimated(false);
        yAxis.setAnimated(false);
        xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        zoomRect = new StackPane();
        zoomRect.getStyleClass().add("zoom-rectangle");
    }

    /**
     * Configures the zoom and context menu listeners, as in HistogramChart.
     */
    private void configureListeners() {
        setOnMousePressed(
                (MouseEvent event) -> {
                    if (event.getButton().equals(MouseButton.PRIMARY)) {
                        getPlotChildren().add(zoomRect);
                        zoomRect.resizeRelocate(0, 0, 0, 0);
                        // The 7 matches the top and left padding set in configure.
                        offsetPoint = new Point2D(
                                zoomRect.getParent().getLayoutX() + 7,
                                zoomRect.getParent().getLayoutY() + 7);
                        bufferPoint = new Point2D(event.getX(), event.getY());
                    }
                });

        setOnMouseDragged(
                (MouseEvent event) -> {
                    if (event.isPrimaryButtonDown()) {
                        double x = Math.min(bufferPoint.getX(), event.getX()) - offsetPoint.getX();
                        double y = Math.min(bufferPoint.getY(), event.getY()) - offsetPoint.getY();
                        double width = Math.abs(event.getX() - bufferPoint.getX());
                        double height = Math.abs(event.getY() - bufferPoint.getY());
                        zoomRect.resizeRelocate(x, y, width, height);
                    }
                });

        setOnMouseReleased(
                (MouseEvent event) -> {
                    if (event.getButton().equals(MouseButton.PRIMARY)) {
                        if (getPlotChildren().contains(zoomRect)) {
                            // A drag of 10 pixels or less in either direction is a click and does
                            // not zoom.
                            if ((zoomRect.getWidth() > 10) && (zoomRect.getHeight() > 10)) {
                                xAxis.setAutoRanging(false);
                                yAxis.setAutoRanging(false);
                                double upperX = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
                                double lowerX = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
                                // Screen y grows downward, so the top edge maps to the upper value.
                                double upperY = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
                                double lowerY = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();
                                xAxis.setUpperBound(upperX);
                                xAxis.setLowerBound(lowerX);
                                xAxis.setTickUnit((upperX - lowerX) / 10);
                                yAxis.setUpperBound(upperY);
                                yAxis.setLowerBound(lowerY);
                                yAxis.setTickUnit((upperY - lowerY) / 8);
                            }
                            getPlotChildren().remove(zoomRect);
                        }
                    }
                    new ChartMenuEvent().handle(event);
                });
    }

    /**
     * Replaces the drawn points. The grid size, colour and full-intensity
     * count are read from the settings on every call, so a redraw picks up
     * changed options.
     *
     * @param data the points, one per series
     */
    public void setData(List<Point2D> data) {
        SettingsMap settings = DataMgr.getInstance().getSettings();
        columns = Math.max(settings.get("heatchart.columns").toInt(), 1);
        rows = Math.max(settings.get("heatchart.rows").toInt(), 1);
        int maxIntensity = Math.max(settings.get("heatchart.max_intensity").toInt(), 1);
        Color color = (Color) settings.get("heatchart.color").get();

        getPlotChildren().removeAll(cells);
        cells.clear();
        cellPositions.clear();
        bounds = gridBounds(data);
        int[][] counts = countCells(data, columns, rows, bounds);
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (counts[c][r] == 0) {
                    continue;
                }
                // The cell is fully coloured once it holds maxIntensity points.
                Rectangle cell = new Rectangle();
                cell.setFill(color.deriveColor(0, 1, 1, Math.min((double) counts[c][r] / maxIntensity, 1)));
                Tooltip.install(cell, new Tooltip("Count: " + counts[c][r] + "\n"
                        + "[" + GuiUtils.getDoubleFormat(0, 3, false).format(cellLower(c, columns, bounds[0], bounds[1]))
                        + ", " + GuiUtils.getDoubleFormat(0, 3, false).format(cellLower(c + 1, columns, bounds[0], bounds[1]))
                        + "] x [" + GuiUtils.getDoubleFormat(0, 3, false).format(cellLower(r, rows, bounds[2], bounds[3]))
                        + ", " + GuiUtils.getDoubleFormat(0, 3, false).format(cellLower(r + 1, rows, bounds[2], bounds[3]))
                        + "]"));
                cells.add(cell);
                cellPositions.add(new int[]{c, r});
            }
        }
        getPlotChildren().addAll(0, cells);
        // New data is shown whole, whatever was zoomed before.
        xAxis.setAutoRanging(true);
        yAxis.setAutoRanging(true);
        updateAxisRange();
        requestChartLayout();
    }

    /**
     * The range of the points on both axes. A range of a single value is
     * widened by 0.5 to each side, so that its cells keep a size.
     *
     * @param data the points
     * @return minimum x, maximum x, minimum y, maximum y
     */
    static double[] gridBounds(List<Point2D> data) {
        if (data.isEmpty()) {
            return new double[]{0, 1, 0, 1};
        }
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Point2D p : data) {
            b[0] = Math.min(b[0], p.getX());
            b[1] = Math.max(b[1], p.getX());
            b[2] = Math.min(b[2], p.getY());
            b[3] = Math.max(b[3], p.getY());
        }
        for (int i = 0; i < 4; i += 2) {
            if (b[i] == b[i + 1]) {
                b[i] -= 0.5;
                b[i + 1] += 0.5;
            }
        }
        return b;
    }

    /**
     * Counts the points falling into each cell of a grid over the given
     * bounds. Cells include their lower edge; the upper edge of the grid
     * belongs to the last cell.
     *
     * @return the counts, indexed [column][row]
     */
    static int[][] countCells(List<Point2D> data, int columns, int rows, double[] bounds) {
        int[][] counts = new int[columns][rows];
        for (Point2D p : data) {
            counts[cellIndex(p.getX(), columns, bounds[0], bounds[1])][cellIndex(p.getY(), rows, bounds[2], bounds[3])]++;
        }
        return counts;
    }

    private static int cellIndex(double value, int cellCount, double lower, double upper) {
        int index = (int) ((value - lower) / (upper - lower) * cellCount);
        return Math.max(0, Math.min(index, cellCount - 1));
    }

    private static double cellLower(int index, int cellCount, double lower, double upper) {
        return lower + (upper - lower) * index / cellCount;
    }

    /**
     * Updates the x- and y-Axis range to the grid.
     */
    @Override
    protected void updateAxisRange() {
        if (bounds == null) {
            return;
        }
        if (xAxis.isAutoRanging()) {
            xAxis.invalidateRange(Arrays.<Number>asList(bounds[0], bounds[1]));
        }
        if (yAxis.isAutoRanging()) {
            yAxis.invalidateRange(Arrays.<Number>asList(bounds[2], bounds[3]));
        }
    }

    /**
     * Places every filled cell at its grid position.
     */
    @Override
    protected void layoutPlotChildren() {
        for (int i = 0; i < cells.size(); i++) {
            int c = cellPositions.get(i)[0];
            int r = cellPositions.get(i)[1];
            double x1 = xAxis.getDisplayPosition(cellLower(c, columns, bounds[0], bounds[1]));
            double x2 = xAxis.getDisplayPosition(cellLower(c + 1, columns, bounds[0], bounds[1]));
            double y1 = yAxis.getDisplayPosition(cellLower(r, rows, bounds[2], bounds[3]));
            double y2 = yAxis.getDisplayPosition(cellLower(r + 1, rows, bounds[2], bounds[3]));
            Rectangle cell = cells.get(i);
            cell.setX(Math.min(x1, x2));
            cell.setY(Math.min(y1, y2));
            cell.setWidth(Math.abs(x2 - x1));
            cell.setHeight(Math.abs(y2 - y1));
        }
    }
    // <editor-fold defaultstate="collapsed" desc="override">

    @Override
    protected void updateLegend() {
    }

    @Override
    protected void dataItemAdded(Series<Number, Number> series, int i, Data<Number, Number> data) {
    }

    @Override
    protected void dataItemRemoved(Data<Number, Number> data, Series<Number, Number> series) {
    }

    @Override
    protected void dataItemChanged(Data<Number, Number> data) {
    }

    @Override
    protected void seriesAdded(Series<Number, Number> series, int i) {
    }

    @Override
    protected void seriesRemoved(Series<Number, Number> series) {
    }
    // </editor-fold>

    /**
     * Builds the context menu once and shows it on a right click.
     */
    private class ChartMenuEvent implements EventHandler<MouseEvent> {

        ChartMenuEvent() {
            if (chartContextMenu == null) {
                Menu autoRange = new Menu("Auto Range", new ImageView("/de/talnoren/nanocalc/res/chart_range_auto.png"));
                MenuItem autoBoth = new MenuItem("Both Axis", new ImageView("/de/talnoren/nanocalc/res/chart_reset_axis.png"));
                autoBoth.setOnAction(event -> {
                    xAxis.setAutoRanging(true);
                    yAxis.setAutoRanging(true);
                    updateAxisRange();
                });
                MenuItem autoX = new MenuItem("X-Axis", new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png"));
                autoX.setOnAction(event -> {
                    xAxis.setAutoRanging(true);
                    updateAxisRange();
                });
                MenuItem autoY = new MenuItem("Y-Axis", new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png"));
                autoY.setOnAction(event -> {
                    yAxis.setAutoRanging(true);
                    updateAxisRange();
                });
                autoRange.getItems().addAll(autoBoth, autoX, autoY);

                Menu manualRange = new Menu("Manual Range", new ImageView("/de/talnoren/nanocalc/res/chart_range_manual.png"));
                MenuItem manualX = new MenuItem("X-Axis", new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png"));
                manualX.setOnAction(event -> {
                    // Both bounds are parsed before the axis changes; a cancelled dialog or a bad
                    // number leaves the range as it was.
                    try {
                        String[] ss = DialogUtils.showInput(getScene().getWindow(),
                                "Enter lower and upper bound for x-axis:", "Split bounds with ' ', ';' or ','").split("[' '';'',']+");
                        double min = NanocalcUtils.toNumber(ss[0]).doubleValue();
                        double max = NanocalcUtils.toNumber(ss[1]).doubleValue();
                        xAxis.setAutoRanging(false);
                        xAxis.setUpperBound(max);
                        xAxis.setLowerBound(min);
                        xAxis.setTickUnit((max - min) / 10);
                    } catch (Exception e) {
                    }
                });
                MenuItem manualY = new MenuItem("Y-Axis", new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png"));
                manualY.setOnAction(event -> {
                    try {
                        String[] ss = DialogUtils.showInput(getScene().getWindow(),
                                "Enter lower and upper bound for y-axis:", "Split bounds with ' ', ';' or ','").split("[' '';'',']+");
                        double min = NanocalcUtils.toNumber(ss[0]).doubleValue();
                        double max = NanocalcUtils.toNumber(ss[1]).doubleValue();
                        yAxis.setAutoRanging(false);
                        yAxis.setUpperBound(max);
                        yAxis.setLowerBound(min);
                        yAxis.setTickUnit((max - min) / 8);
                    } catch (Exception e) {
                    }
                });
                manualRange.getItems().addAll(manualX, manualY);

                MenuItem copy = new MenuItem("Copy to Clipboard", new ImageView("/de/talnoren/nanocalc/res/chart_clipboard.png"));
                copy.setOnAction(event -> GuiMgr.getInstance().copyNodeToClipboard(HeatChart.this));
                MenuItem save = new MenuItem("Save As...", new ImageView("/de/talnoren/nanocalc/res/chart_save.png"));
                save.setOnAction(event -> GuiMgr.getInstance().saveNodeAsImage(HeatChart.this, getScene().getWindow()));

                chartContextMenu = new ContextMenu(autoRange, manualRange, new SeparatorMenuItem(), copy, save);
                chartContextMenu.setAutoHide(true);
            }
        }

        @Override
        public void handle(MouseEvent t) {
            chartContextMenu.hide();
            if (t.getButton() == MouseButton.SECONDARY) {
                chartContextMenu.show(HeatChart.this, t.getScreenX(), t.getScreenY());
            }
        }
    }
}
