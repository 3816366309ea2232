/*
 * Draws a histogram as one bar-shaped StackPane per class on a JavaFX XYChart, leaving the chart's
 * own series data empty so the data callbacks do nothing. The constructor runs configure,
 * configureHistogram and configureListeners in that order: configure creates the bar list and the
 * zoom rectangle that the other two use. configureHistogram builds the bars and the initial axis
 * bounds, and layoutPlotChildren moves each bar to the pixel position of its class bounds on every
 * layout pass. Primary-button dragging draws a zoom rectangle that becomes fixed axis bounds, and
 * a right-button release opens a menu for auto or manual ranges, copying and saving. When the
 * histogram has open classes, its first and last entries are skipped throughout by the shared
 * start/end indices.
 */
package de.talnoren.nanocalc.gui.chart;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.MenuBuilder;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;

/**
 * The axes' autoRanging flag works as a request flag: updateAxisRange only computes bounds for an
 * axis whose flag is true and then sets it to false, so zooming and manual bounds stay until a
 * menu item sets the flag again.
 */
public class HistogramChart extends XYChart<Number, Number> {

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
     * The referenced sheet.
     */
    private Sheet relatedSheet;
    /**
     * The referenced histogram.
     */
    private Histogram relatedHisto;
    /**
     * Chart nodes.
     */
    private List<Node> yNodes;
    /**
     * Zoom rectangle.
     */
    private StackPane zoomRect;
    /**
     * Mouse drag buffering.
     */
    private Point2D bufferPoint;
    /**
     * Position of the plot content's parent plus 7 on each axis, matching the top and left padding
     * set in configure; subtracting it turns chart mouse coordinates into plot-area coordinates
     * for the zoom rectangle.
     */
    private Point2D offsetPoint;
    // </editor-fold>

    /**
     * Creates a new instance of HistogramChart.
     *
     * @param xAxis the x axis
     * @param yAxis the y axis
     * @param sheet the related sheet
     * @param histo the related histogram
     */
    public HistogramChart(NumberAxis xAxis, NumberAxis yAxis, Sheet sheet, Histogram histo) {
        // Both axes are also kept in fields so they can be used as NumberAxis without casting the
        // base class getters.
        super(xAxis, yAxis);
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.relatedSheet = sheet;
        this.relatedHisto = histo;
        // configure has to run first: configureHistogram adds to yNodes and configureListeners
        // adds zoomRect, both created there, and either would fail on a null field otherwise.
        configure();
        configureHistogram();
        configureListeners();
    }

    /**
     * Configures the histogramChart.
     */
    private void configure() {
        // Holds one node per drawn class in histogram order, offset by start, so
        // layoutPlotChildren finds the bar of class i at index i - start.
        yNodes = new ArrayList<>();
        // With animation off, new axis bounds from zooming or the menu take effect at once instead
        // of through a transition.
        setAnimated(false);
        setAlternativeRowFillVisible(true);
        // Top 7, right 24, bottom 7, left 7; the top and left values are the 7 that the
        // mouse-press handler adds to offsetPoint.
        setPadding(new Insets(7, 24, 7, 7));
        // The data list stays empty because the bars are placed as plot children, not as series
        // data.
        setData(FXCollections.<Series<Number, Number>>observableArrayList());
        // axis
        xAxis.setAnimated(false);
        yAxis.setAnimated(false);
        // The label follows later changes of the histogram parameter through the listener in
        // configureListeners.
        xAxis.setLabel(relatedHisto.getParameter());
        yAxis.setLabel("Frequency");
        xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        // Without this, auto-ranging or zooming into a range away from zero would be stretched
        // back to include zero.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);
        // Minor ticks are hidden only on the x axis; the zoom rectangle created next is styled
        // through the "zoom-rectangle" CSS class.
        xAxis.setMinorTickVisible(false);
        // zoom rectangle
        zoomRect = StackPaneBuilder.
                create().
                styleClass("zoom-rectangle").
                build();
    }

    /**
     * Configures the listeners of the histogramChart.
     */
    @SuppressWarnings("unchecked")
    private void configureListeners() {

        // A primary press starts a zoom: the rectangle is added at zero size and the press point
        // is stored as the fixed corner for the drag handler.
        setOnMousePressed(
                (MouseEvent event) -> {
                    if (event.getButton().equals(MouseButton.PRIMARY)) {
                        getPlotChildren().add(zoomRect);
                        // Resetting to zero size keeps a rectangle from an earlier drag from
                        // flashing before the first drag event arrives.
                        zoomRect.resizeRelocate(0, 0, 0, 0);
                        // getParent is only set once the rectangle has been added to the plot
                        // children, so this must come after the add above.
                        offsetPoint = new Point2D(
                                zoomRect.getParent().getLayoutX() + 7,
                                zoomRect.getParent().getLayoutY() + 7);
                        bufferPoint = new Point2D(event.getX(), event.getY());
                    }
                });

        // The top-left corner is the smaller of the press and current coordinates, so dragging
        // left or up also works. Example: press (100,50), current (60,80), offset (7,7) gives x =
        // 60 - 7 = 53, y = 50 - 7 = 43, width 40, height 30.
        setOnMouseDragged(
                (MouseEvent event) -> {
                    if (event.isPrimaryButtonDown()) {
                        double x, y, width, height;
                        if (bufferPoint.getX() < event.getX()) {
                            x = bufferPoint.getX() - offsetPoint.getX();
                        } else {
                            x = event.getX() - offsetPoint.getX();
                        }
                        if (bufferPoint.getY() < event.getY()) {
                            y = bufferPoint.getY() - offsetPoint.getY();
                        } else {
                            y = event.getY() - offsetPoint.getY();
                        }
                        width = Math.abs(event.getX() - bufferPoint.getX());
                        height = Math.abs(event.getY() - bufferPoint.getY());
                        zoomRect.resizeRelocate(x, y, width, height);
                    }
                });

        // Every release, of any button, ends by passing the event to a new ChartMenuEvent, which
        // hides the menu and shows it again only for the right button.
        setOnMouseReleased(
                (MouseEvent event) -> {
                    // The contains check skips a release when no rectangle was added, for instance
                    // when the press did not use the primary button.
                    if (event.getButton().equals(MouseButton.PRIMARY)) {
                        if (getPlotChildren().contains(zoomRect)) {
                            // A rectangle of 10 pixels or less in either direction counts as a
                            // plain click and leaves the bounds unchanged; it is removed either
                            // way.
                            if ((zoomRect.getWidth() > 10) && (zoomRect.getHeight() > 10)) {
                                // Screen y grows downward, so the top edge (layoutY) maps to the
                                // upper y bound and the bottom edge to the lower one, while x maps
                                // left edge to lower and right edge to upper.
                                xAxis.setAutoRanging(false);
                                yAxis.setAutoRanging(false);
                                // calculate new bounds
                                double upperX = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
                                double lowerX = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
                                double upperY = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
                                double lowerY = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();
                                // set new bounds
                                xAxis.setUpperBound(upperX);
                                xAxis.setLowerBound(lowerX);
                                // The zoomed x range gets 10 tick intervals and the y range 8, the
                                // same counts the manual range items use.
                                xAxis.setTickUnit((upperX - lowerX) / 10);
                                yAxis.setUpperBound(upperY);
                                yAxis.setLowerBound(lowerY);
                                yAxis.setTickUnit((upperY - lowerY) / 8);
                            }
                            // The rectangle is removed on every primary release that found it, so
                            // the next press adds it fresh.
                            getPlotChildren().remove(zoomRect);
                        }
                    }
                    // catch right click from zoom rectangle
                    new ChartMenuEvent().handle(event);
                });

        // Keeps the x-axis label in step with the histogram parameter after construction.
        relatedHisto.parameterProperty().
                addListener(
                        (ObservableValue<? extends String> value, String oldValue, String newValue) -> {
                            xAxis.setLabel(newValue);
                        });
    }

    /**
     * Configures histogram.
     */
    private void configureHistogram() {
        // With open classes the first and last entries are not drawn. Example: size 12 with open
        // classes gives start 1 and end 11, so 10 bars stored at yNodes indices 0 to 9.
        int start = relatedHisto.hasOpenClasses() ? 1 : 0;
        int end = relatedHisto.size() - (relatedHisto.hasOpenClasses() ? 1 : 0);
        // highlight chart data
        for (int i = start; i < end; i++) {
            Node symbol;
            // The colour is read from the "histogram.color" setting once per bar at construction,
            // so later changes of that setting do not recolour an existing chart; the radius
            // rounds only the top two corners.
            symbol = StackPaneBuilder.
                    create().
                    style(
                    GuiUtils.COLOR_STYLES[
                    DataMgr.getInstance().getSettings().
                    get("histogram.color").toInt()] +
                    "-fx-background-insets: 0, 1 1 0 1; "
                    + "-fx-background-radius: 0.5em 0.5em 0 0;").
                    build();
            // Adding to yNodes and to the plot children in the same step keeps yNodes
            // index-aligned with the classes; a tooltip then shows the class count and its [lower,
            // upper] bounds with up to three decimals.
            yNodes.add(symbol);
            getPlotChildren().add(symbol);
            // add tooltip description
            Tooltip.install(
                    symbol,
                    new Tooltip("Count: "
                    + relatedHisto.get(i).getCount() + "\n"
                    + "[" + GuiUtils.getDoubleFormat(0, 3, false).format(relatedHisto.get(i).getLower())
                    + ", " + GuiUtils.getDoubleFormat(0, 3, false).format(relatedHisto.get(i).getUpper())
                    + "]"));
        }
        // Both axes start auto-ranging, so this call sets the initial bounds from the histogram
        // and switches auto-ranging off before the layout request places the bars.
        updateAxisRange();
        requestChartLayout();
        updateLegend();
    }

    /**
     * Updates the x- and y-Axis range.
     */
    protected void updateAxisRange() {
        // Uses the same start/end as configureHistogram so the bounds cover exactly the drawn
        // bars.
        int start = relatedHisto.hasOpenClasses() ? 1 : 0;
        int end = relatedHisto.size() - (relatedHisto.hasOpenClasses() ? 1 : 0);
        // if chart is auto-ranging
        if (xAxis.isAutoRanging()) {
            // calculate new bounds
            xAxis.setAutoRanging(false);
            // Reads get(start) and get(end - 1), so the histogram needs at least one drawn class
            // here.
            double upperX, lowerX;
            upperX = relatedHisto.get(end - 1).getUpper();
            lowerX = relatedHisto.get(start).getLower();
            // set new bounds
            xAxis.setUpperBound(upperX);
            xAxis.setLowerBound(lowerX);
            // The divisor equals end - start, one tick per drawn class. Example: bounds 0 to 50
            // with 12 entries and open classes gives 50 / 10 = 5.
            xAxis.setTickUnit((upperX - lowerX) / (relatedHisto.size() - (relatedHisto.hasOpenClasses() ? 2 : 0)));
        }
        // if chart is auto-ranging
        if (yAxis.isAutoRanging()) {
            // calculate new bounds
            yAxis.setAutoRanging(false);
            double upperY, lowerY, max;
            // The upper bound is the largest drawn count rounded up to a multiple of 8, at least
            // 8. Example: max 19 gives 8, 16, 24, so bounds 0 to 24 with tick unit 3; max 0 keeps
            // 8 with tick unit 1.
            upperY = 8;
            lowerY = 0;
            max = 0;
            for (int i = start; i < end; i++) {
                max = Math.max(relatedHisto.get(i).getCount(), max);
            }

            while (upperY < max) {
                upperY += 8;
            }
            // set new bounds
            yAxis.setUpperBound(upperY);
            yAxis.setLowerBound(lowerY);
            // Eight intervals from zero to a multiple of 8 give whole-number tick steps.
            yAxis.setTickUnit((upperY - lowerY) / 8);
        }
    }

    /**
     * Layout method that will be called for updating chart data.
     */
    @Override
    protected void layoutPlotChildren() {
        // Called by the chart on each layout pass, so bars follow any bound change from zooming,
        // the menu or resizing.
        int start = relatedHisto.hasOpenClasses() ? 1 : 0;
        int end = relatedHisto.size() - (relatedHisto.hasOpenClasses() ? 1 : 0);
        // highlight chart data
        for (int i = start; i < end; i++) {
            double x1 = xAxis.getDisplayPosition(relatedHisto.get(i).getLower());
            double x2 = xAxis.getDisplayPosition(relatedHisto.get(i).getUpper());
            double y1 = yAxis.getDisplayPosition(relatedHisto.get(i).getCount());
            // y2 is the pixel row of a zero count, the bar base; higher counts map to smaller y,
            // so y1 is the top edge and the absolute values give positive sizes even when a bound
            // change flips their order.
            double y2 = yAxis.getDisplayPosition(0);
            double w, h;
            w = Math.abs(x2 - x1);
            h = Math.abs(y2 - y1);
            // Relies on yNodes holding end - start nodes in class order, as built in
            // configureHistogram.
            Node symbol = yNodes.get(i - start);
            symbol.resizeRelocate(x1, y1, w, h);
        }
    }
    // <editor-fold defaultstate="collapsed" desc="override">

    /**
     * Update legend of the chart.
     */
    @Override
    protected void updateLegend() {
    }

    /**
     * Data item added to a series.
     *
     * @param series series object
     * @param i index of item
     * @param data data item
     */
    @Override
    protected void dataItemAdded(Series series, int i, Data data) {
    }

    /**
     * Left empty like the other series callbacks, since the chart's data list is never filled.
     */
    @Override
    protected void dataItemRemoved(Data data, Series series) {
    }

    /**
     * Value changes of data items also need no handling, since no bar comes from a Data item.
     */
    @Override
    protected void dataItemChanged(Data data) {
    }

    /**
     * Series added to this chart
     *
     * @param series series object
     * @param i index of series
     */
    @Override
    protected void seriesAdded(Series series, int i) {
    }

    /**
     * Series removed from this chart.
     *
     * @param series series object
     */
    @Override
    protected void seriesRemoved(Series series) {
    }
    // </editor-fold>

    /**
     * Catches a right click from zoom rectangle.
     */
    @SuppressWarnings("unchecked")
    private class ChartMenuEvent implements EventHandler<MouseEvent> {

        /**
         * Creates a new ChartMenuEvent instance.
         */
        ChartMenuEvent() {
            /*
             * Create context menu of chart.
             */
            if (chartContextMenu == null) {
                // A new ChartMenuEvent is created on every mouse release, but the menu is built
                // only when the shared chartContextMenu field is still null, so it is built once
                // per chart and reused.
                chartContextMenu = ContextMenuBuilder.
                        create().
                        autoHide(true).
                        items(
                                MenuBuilder.
                                create().
                                text("Auto Range").
                                graphic(
                                        new ImageView(
                                        "/de/talnoren/nanocalc/res/chart_range_auto.png")).
                                items(
                                        MenuItemBuilder.
                                        create().
                                        text("Both Axis").
                                        graphic(
                                                new ImageView(
                                                "/de/talnoren/nanocalc/res/chart_reset_axis.png")).
                                        onAction(
                                                (event) -> {
                                                    // Setting the flags back to true is what makes
                                                    // updateAxisRange recompute; the call then sets both
                                                    // flags to false again.
                                                    xAxis.setAutoRanging(true);
                                                    yAxis.setAutoRanging(true);
                                                    updateAxisRange();
                                                }).
                                        build(),
                                        MenuItemBuilder.
                                        create().
                                        text("X-Axis").
                                        graphic(
                                                new ImageView(
                                                "/de/talnoren/nanocalc/res/chart_xaxis.png")).
                                        onAction(
                                                (event) -> {
                                                    // Only the x flag is set, so updateAxisRange
                                                    // recomputes the x bounds and leaves the current y
                                                    // bounds in place.
                                                    xAxis.setAutoRanging(true);
                                                    updateAxisRange();
                                                }).
                                        build(),
                                        MenuItemBuilder.
                                        create().
                                        text("Y-Axis").
                                        graphic(
                                                new ImageView(
                                                "/de/talnoren/nanocalc/res/chart_yaxis.png")).
                                        onAction(
                                                (event) -> {
                                                    // Only the y flag is set, so the x bounds, zoomed or
                                                    // manual, stay as they are.
                                                    yAxis.setAutoRanging(true);
                                                    updateAxisRange();
                                                }).
                                        build()).
                                build(),
                                MenuBuilder.
                                create().
                                text("Manual Range").
                                graphic(
                                        new ImageView(
                                        "/de/talnoren/nanocalc/res/chart_range_manual.png")).
                                items(
                                        MenuItemBuilder.
                                        create().
                                        text("X-Axis").
                                        graphic(
                                                new ImageView(
                                                "/de/talnoren/nanocalc/res/chart_xaxis.png")).
                                        onAction(
                                                (event) -> {
                                                    // Any exception while reading or parsing the input
                                                    // is caught and ignored; since the axis setters come
                                                    // after both toNumber calls, an input that fails to
                                                    // parse leaves the axis unchanged.
                                                    try {
                                                        String bounds = DialogUtils.
                                                        showInput(
                                                                getScene().getWindow(),
                                                                "Enter lower and upper bound for x-axis:",
                                                                "Split bounds with \' \', \';\' or \',\'");
                                                        // A run of spaces, semicolons, commas and
                                                        // apostrophes splits, so "1, 2" gives two tokens.
                                                        // Only the first two tokens are used.
                                                        String[] split = bounds.split("[\' \'\';\'\',\']+");
                                                        double lower = NanocalcUtils.toNumber(split[0]).doubleValue();
                                                        double upper = NanocalcUtils.toNumber(split[1]).doubleValue();
                                                        // Auto-ranging is turned off so a later
                                                        // updateAxisRange call does not overwrite these
                                                        // bounds; the range gets 10 tick intervals.
                                                        xAxis.setAutoRanging(false);
                                                        xAxis.setUpperBound(upper);
                                                        xAxis.setLowerBound(lower);
                                                        xAxis.setTickUnit((upper - lower) / 10);
                                                    } catch (Exception e) {
                                                    }
                                                }).
                                        build(),
                                        MenuItemBuilder.
                                        create().
                                        text("Y-Axis").
                                        graphic(
                                                new ImageView(
                                                "/de/talnoren/nanocalc/res/chart_yaxis.png")).
                                        onAction(
                                                (event) -> {
                                                    try {
                                                        String bounds = DialogUtils.
                                                        showInput(
                                                                getScene().getWindow(),
                                                                "Enter lower and upper bound for y-axis:",
                                                                "Split bounds with \' \', \';\' or \',\'");
                                                        // Same splitting and error handling as the x-axis
                                                        // item, but the y range gets 8 tick intervals.
                                                        String[] split = bounds.split("[\' \'\';\'\',\']+");
                                                        double lower = NanocalcUtils.toNumber(split[0]).doubleValue();
                                                        double upper = NanocalcUtils.toNumber(split[1]).doubleValue();
                                                        yAxis.setAutoRanging(false);
                                                        yAxis.setUpperBound(upper);
                                                        yAxis.setLowerBound(lower);
                                                        yAxis.setTickUnit((upper - lower) / 8);
                                                    } catch (Exception e) {
                                                    }
                                                }).
                                        build()).
                                build(),
                                new SeparatorMenuItem(),
                                MenuItemBuilder.
                                create().
                                text("Copy to Clipboard").
                                graphic(
                                        new ImageView(
                                        "/de/talnoren/nanocalc/res/chart_clipboard.png")).
                                onAction(
                                        (event) -> {
                                            // The title is set only around the copy so the image
                                            // carries the histogram and sheet text, produced by
                                            // their toString, and is removed right after.
                                            setTitle(
                                                    relatedHisto + " "
                                                    + "of sheet \""
                                                    + relatedSheet + "\"");
                                            GuiMgr.getInstance().
                                            copyNodeToClipboard(HistogramChart.this);
                                            // Clearing the title restores the on-screen chart
                                            // without a caption.
                                            setTitle(null);
                                        }).
                                build(),
                                MenuItemBuilder.
                                create().
                                text("Save As...").
                                graphic(
                                        new ImageView(
                                        "/de/talnoren/nanocalc/res/chart_save.png")).
                                onAction(
                                        (event) -> {
                                            // Same temporary title as for the clipboard copy, so
                                            // the saved image is captioned too.
                                            setTitle(
                                                    relatedHisto + " "
                                                    + "of sheet \""
                                                    + relatedSheet + "\"");
                                            GuiMgr.getInstance().
                                            saveNodeAsImage(
                                                    HistogramChart.this,
                                                    getScene().getWindow());
                                            // Removes the caption again once the image has been
                                            // saved.
                                            setTitle(null);
                                        }).
                                build()).
                        build();
            }
        }
        // showtime of the popup menu

        @Override
        public void handle(MouseEvent t) {
            // Hiding on every release closes an open menu on a left click; the menu is shown again
            // only for the right button, at the screen position of the release.
            chartContextMenu.hide();
            if (t.getButton().equals(MouseButton.SECONDARY)) {
                chartContextMenu.show(
                        HistogramChart.this,
                        t.getScreenX(),
                        t.getScreenY());
            }
        }
    }

}
