/*
 * Draws the selected series of a sheet as symbol nodes, plus a polyline of the fitted curve where
 * a series has a fitting. It bypasses XYChart's own series list: the standard data callbacks are
 * empty, and refresh() syncs private maps keyed by series ID (values, style index, node group,
 * polyline) against the selected-series list. After each sync it recomputes the axis ranges,
 * requests a layout and rebuilds the legend. layoutPlotChildren then places the nodes and the fit
 * points in display coordinates, thinned to roughly nodeLimit per series. Mouse handlers give
 * drag-to-zoom, click-to-toggle vertical markers and a right-click menu that is built once, and
 * display options are read from and written back to the DataMgr settings.
 */
package de.talnoren.nanocalc.gui.chart;

import com.google.common.base.Stopwatch;
import com.sun.javafx.charts.Legend;

import de.talnoren.lma.LMAException;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CheckMenuItemBuilder;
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
import javafx.scene.shape.Polyline;
import javafx.scene.shape.PolylineBuilder;

/**
 * <code>SeriesChart</code> is a type of <code>XYChart</code> using linear axis
 * and graphical representations such as Marker or Area. It also offers the
 * possibility to improve visualization of various Series.
 */
public class SeriesChart extends XYChart<Number, Number> {

    /**
     * Legend instance
     */
    private Legend legend = new Legend();

    /**
     * Number axis for x axis
     */
    private NumberAxis xAxis;

    /**
     * Number axis for y axis
     */
    private NumberAxis yAxis;

    /**
     * Provides quick access to options to customize chart
     */
    private ContextMenu chartContextMenu;

    /**
     * Sheet containing series
     */
    private Sheet relatedSheet;

    /**
     * Selected Series by chart owner
     */
    private ObservableList<VirtualSeries> selectedSeries;

    /**
     * Saves the style index with which every Series has been created
     */
    private Map<Long, Integer> yStyle = new HashMap<>();

    /**
     * Contains the values of every Series.
     */
    private Map<Long, List<Double>> yData = new LinkedHashMap<>();

    /**
     * Groups holding the symbol nodes which represent the Y-points of every
     * Series
     */
    private Map<Long, Group> yNodes = new HashMap<>();

    /**
     * List of Polylines painted between nodes
     */
    private Map<Long, Polyline> yPolies = new HashMap<>();

    /**
     * List of markers in chart
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * Area
     */
    private Area area;

    /**
     * Maximum number of series to be painted
     */
    private int seriesLimit;

    /**
     * Maximum number of nodes painted per series
     */
    private int nodeLimit;

    /**
     * Counter for rotation of symbol style
     */
    private int styleCounter = 0;

    /**
     * When true, refresh draws only the last selected series, and each of its symbols gets a
     * tooltip.
     */
    private BooleanProperty singleSeries;

    /**
     * Created on first use with the stored setting as its start value. Once the context menu is
     * built, the property is bound to its check item, so from then on it can only change through
     * that item; setting a bound JavaFX property throws.
     */
    public BooleanProperty singleSeriesProperty() {
        if (singleSeries == null) {
            singleSeries = new SimpleBooleanProperty(this, "singleSeries",
                    DataMgr.getInstance().getSettings().get("chart.single_series").toBool());
        }
        return singleSeries;
    }

    /**
     * Rectangle used for zooming into series
     */
    private StackPane zoomRect;

    /**
     * Axis label listeners; the sheet holds them only weakly, so a closed chart is not kept alive by its sheet.
     */
    private InvalidationListener xLabelListener = observable -> xAxis.setLabel(relatedSheet.getXDimension());
    /**
     * Both y-axis properties, quantity and unit, go through this one listener; it ignores the
     * changed value and rereads the whole dimension text from the sheet.
     */
    private InvalidationListener yLabelListener = observable -> yAxis.setLabel(relatedSheet.getYDimension());

    /**
     * Point where mouse was pressed
     */
    private Point2D bufferPoint;

    /**
     * Point offset
     */
    private Point2D offsetPoint;

    /**
     * Stopwatch measuring the refresh time
     */
    private Stopwatch swatch = new Stopwatch();

    /**
     * Default Constructor
     *
     * @param xAxis xAxis
     * @param yAxis yAxis
     * @param sheet related sheet
     * @param selectedSeries from sheet
     */
    public SeriesChart(NumberAxis xAxis, NumberAxis yAxis, Sheet sheet, ObservableList<VirtualSeries> selectedSeries) {
        super(xAxis, yAxis);
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.relatedSheet = sheet;
        this.selectedSeries = selectedSeries;

        // The limits are read once per chart, so later changes to the settings do not affect a
        // chart that is already open. seriesLimit caps how many series yData may hold, and
        // nodeLimit sets the thinning stride for symbols and fit points.
        seriesLimit = DataMgr.getInstance().getSettings().get("chart.series_limit").toInt();
        nodeLimit = DataMgr.getInstance().getSettings().get("chart.node_limit").toInt();

        // configure creates zoomRect, which the mouse handlers registered next add to and remove
        // from the plot.
        configure();
        configureListeners();
    }

    /**
     * Configuration before showing
     */
    private void configure() {
        // legend
        setLegendVisible(DataMgr.getInstance().getSettings().get("chart.legend").toBool());
        // instanciate data series list
        setData(FXCollections.<Series<Number, Number>>observableArrayList());
        // performance
        setAnimated(false);
        // Keeps the stripes that XYChart paints between horizontal grid lines.
        setAlternativeRowFillVisible(true);
        // design
        setPadding(new Insets(7, 24, 7, 7));
        // axis
        xAxis.setAnimated(false);
        yAxis.setAnimated(false);
        // These are the start values only; the listeners registered in configureListeners update
        // the labels when the sheet's quantity or unit changes.
        xAxis.setLabel(relatedSheet.getXDimension());
        yAxis.setLabel(relatedSheet.getYDimension());
        xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        // Without this the auto range would stretch to include zero, so values from 100 to 110
        // would be squeezed into the top of a 0 to 110 axis.
        xAxis.setForceZeroInRange(false);
        yAxis.setForceZeroInRange(false);
        // zoom rect
        zoomRect = StackPaneBuilder.create()
                .styleClass("zoom-rectangle")
                .build();
    }

    /**
     * Attaches listeners to chart
     */
    private void configureListeners() {
        // Mouse listener
        // Choose rectangle start point and...
        setOnMousePressed((MouseEvent event) -> {
            // Only the primary button starts a zoom rectangle; the secondary button is handled on
            // release by the context menu.
            if (event.getButton() == MouseButton.PRIMARY) {
                getPlotChildren().add(zoomRect);
                // The rectangle starts at zero size, so a plain click with no drag stays under the
                // size threshold and is treated as a marker click on release.
                zoomRect.resizeRelocate(0, 0, 0, 0);

                // Mouse coordinates are relative to the chart, but the rectangle lives in the plot
                // content, so the parent's layout position is subtracted; the added 7 equals the
                // top and left padding set in configure.
                offsetPoint = new Point2D(zoomRect.getParent().getLayoutX() + 7, zoomRect.getParent().getLayoutY() + 7);

                // Anchor of the drag in chart coordinates; the rectangle always spans from here to
                // the current mouse position.
                bufferPoint = new Point2D(event.getX(), event.getY());
            }
        });
        // ... mark the rectangle's area while the mouse is pressed. Update rectangle's position and size up.
        setOnMouseDragged((MouseEvent event) -> {
            // bufferPoint is only set by a primary press, so dragging with any other button does
            // nothing.
            if (event.isPrimaryButtonDown()) {
                double left, top;
                // Left and top take the smaller of anchor and mouse, so dragging up or left also
                // works. With anchor x 200 and mouse x 150, left is 150 minus the offset and the
                // width is 50.
                if (bufferPoint.getX() < event.getX()) {
                    left = bufferPoint.getX() - offsetPoint.getX();
                } else {
                    left = event.getX() - offsetPoint.getX();
                }
                if (bufferPoint.getY() < event.getY()) {
                    top = bufferPoint.getY() - offsetPoint.getY();
                } else {
                    top = event.getY() - offsetPoint.getY();
                }
                double width = Math.abs(event.getX() - bufferPoint.getX());
                double height = Math.abs(event.getY() - bufferPoint.getY());

                zoomRect.resizeRelocate(left, top, width, height);
            }
        });
        // ... get overlapping area and define behaviour. Hide it.
        setOnMouseReleased((MouseEvent event) -> {
            // The contains check skips releases with no matching press on this chart. Every
            // release, whatever the button, then goes on to a new ChartMenuEvent, which hides the
            // menu and shows it again on a secondary click.
            if (event.getButton() == MouseButton.PRIMARY && getPlotChildren().contains(zoomRect)) {
                // A rectangle up to 10 px wide or high counts as a click and toggles a marker;
                // only a larger one zooms.
                if (zoomRect.getWidth() > 10 && zoomRect.getHeight() > 10) {
                    // Auto ranging is switched off first, or updateAxisRange would replace the
                    // zoomed bounds with the data range on the next refresh.
                    xAxis.setAutoRanging(false);
                    yAxis.setAutoRanging(false);

                    double xMax = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
                    double xMin = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
                    // Display y grows downwards, so the top edge of the rectangle gives the upper
                    // y bound and the bottom edge gives the lower one.
                    double yMax = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
                    double yMin = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();

                    xAxis.setUpperBound(xMax);
                    xAxis.setLowerBound(xMin);
                    // The zoomed x range gets 10 tick intervals and the y range gets 8; for
                    // example, x from 0 to 5 gives a tick unit of 0.5.
                    xAxis.setTickUnit((xMax - xMin) / 10);

                    yAxis.setUpperBound(yMax);
                    yAxis.setLowerBound(yMin);
                    yAxis.setTickUnit((yMax - yMin) / 8);
                } else {
                    // The marker position comes from the press point, not the release point, and
                    // is converted to x-axis units.
                    double markerX = xAxis.getValueForDisplay(bufferPoint.getX() - offsetPoint.getX()).doubleValue();
                    // A click made while the context menu is open adds no marker; it can still
                    // remove an existing one.
                    boolean addMarker = !(chartContextMenu != null && chartContextMenu.isShowing());
                    for (Marker marker : markers) {
                        // The tolerance is ±5 in axis units, not pixels: a marker at 12 is removed
                        // by a click at 15. Only the first match is removed, and the break also
                        // ends the loop before the list that was just changed is iterated again.
                        if (marker.getX() < markerX + 5 && marker.getX() > markerX - 5) {
                            markers.remove(marker);
                            getPlotChildren().remove(marker);
                            addMarker = false;
                            break;
                        }
                    }
                    if (addMarker) {
                        Marker marker = new Marker(markerX);
                        markers.add(marker);
                        // Index 0 puts the marker behind the symbols and lines. layoutMarkers
                        // places it at once rather than waiting for the next layout pass.
                        getPlotChildren().add(0, marker);
                        this.layoutMarkers();
                    }
                }
                // The rectangle leaves the plot after every primary release, whether it zoomed or
                // toggled a marker.
                getPlotChildren().remove(zoomRect);
            }
            (new ChartMenuEvent()).handle(event);
        });

        // change measurement unit of x axis
        relatedSheet.xQuantityProperty().addListener(new WeakInvalidationListener(xLabelListener));
        // The same listener watches both x properties. The weak wrappers do not keep it alive on
        // their own; the chart's field does, as long as the chart exists.
        relatedSheet.xUnitProperty().addListener(new WeakInvalidationListener(xLabelListener));
        // change measurement unit of y axis
        relatedSheet.yQuantityProperty().addListener(new WeakInvalidationListener(yLabelListener));
        relatedSheet.yUnitProperty().addListener(new WeakInvalidationListener(yLabelListener));
    }

    /**
     * A private overload, distinct from XYChart's seriesAdded(Series, int). Once yData holds
     * seriesLimit entries it returns without drawing; because refresh only adds IDs that are
     * missing from yData, a skipped series is tried again on each later refresh. It loads the
     * values through PersistencyMgr and builds one symbol per thinned point, plus an empty
     * polyline that layoutPlotChildren fills.
     */
    private void seriesAdded(VirtualSeries series) {
        if (yData.size() >= seriesLimit) {
            return;
        }
        // add data
        List<Double> tmpList = PersistencyMgr.getInstance().getSeries(relatedSheet, series);
        // yData keeps insertion order, which sets the order of the legend entries and of layout.
        yData.put(series.getID(), tmpList);
        // The index is saved before styleCounter is incremented below, so the polyline and the
        // legend use the same style as this series' symbols.
        yStyle.put(series.getID(), styleCounter);
        // add nodes
        Group nodeGroup = new Group();
        String style = NanocalcUtils.getSymbolStyle(styleCounter++);
        // Stride is max(size / nodeLimit, 1): with 2500 points and a nodeLimit of 1000 it is 2,
        // giving nodes for 0, 2, …, 2498 (1250 nodes). layoutPlotChildren walks the points with
        // the same rule and picks the nodes in order, so the two loops must stay in step.
        for (int i = 0; i < series.size(); i += Math.max(series.size() / nodeLimit, 1)) {
            if (i > series.size() - 1) {
                i = series.size() - 1;
            }
            Node symbol = StackPaneBuilder.create()
                    .style(style)
                    .build();
            nodeGroup.getChildren().add(symbol);
            // tooltip
            if (singleSeriesProperty().get()) {
                Tooltip.install(symbol, new Tooltip(series + "\nPoint: " + i + "\n"
                        + "[" + GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getXValue(i)) + " "
                        + relatedSheet.getXUnit() + ", " + GuiUtils.getDoubleFormat(0, 3, false).format(tmpList.get(i)) + " " + relatedSheet.getYUnit() + "]"));
            }
        }
        // The symbol group is added before the polyline, so the fit line paints on top of the
        // symbols.
        yNodes.put(series.getID(), nodeGroup);
        getPlotChildren().add(nodeGroup);
        // add Polyline
        Polyline polyline = PolylineBuilder.create()
                .style(NanocalcUtils.getLineStyle(yStyle.get(series.getID())))
                .build();
        getPlotChildren().add(polyline);
        yPolies.put(series.getID(), polyline);
    }

    /**
     * Drops the ID from all four maps and takes its nodes and line off the plot. The style counter
     * resets only when no series remains, so the series still drawn keep their styles and new ones
     * continue the rotation.
     */
    private void seriesRemoved(Long id) {
        yData.remove(id);
        yStyle.remove(id);
        Group nodeGroup = yNodes.remove(id);
        Polyline poly = yPolies.remove(id);
        getPlotChildren().removeAll(nodeGroup, poly);
        if (yData.isEmpty()) {
            styleCounter = 0;
        }
    }

    private void clearSeries() {
        // Only the series' symbols and lines leave the plot. Markers, the area and the zoom
        // rectangle stay, as when series are removed one by one.
        getPlotChildren().removeAll(yNodes.values());
        getPlotChildren().removeAll(yPolies.values());
        yData.clear();
        yNodes.clear();
        yStyle.clear();
        // With the counter back at zero, single-series mode always draws its one series in the
        // first style.
        styleCounter = 0;
    }

    /**
     * The five data callbacks are left empty because this chart's own data list never receives
     * series; all drawing follows refresh() and the private maps.
     */
    @Override
    protected void dataItemAdded(Series<Number, Number> series, int i, Data<Number, Number> data) {
    }

    @Override
    protected void dataItemRemoved(Data<Number, Number> data, Series<Number, Number> series) {
    }

    @Override
    protected void dataItemChanged(Data<Number, Number> data) {
    }

    /**
     * Empty for the same reason; the private seriesAdded(VirtualSeries) overload does the actual
     * work.
     */
    @Override
    protected void seriesAdded(Series<Number, Number> series, int i) {
    }

    @Override
    protected void seriesRemoved(Series<Number, Number> series) {
    }

    /**
     * Synchronizes the painted series with the selected series.
     */
    public void refresh() {
        // Logs the painted and selected counts to standard output before syncing.
        System.out.println("Refreshing series chart. " + new Date().toString() + " - " + yData.size() + " - " + selectedSeries.size());
        // Times only the sync of the series, not the axis, layout and legend steps after it. The
        // Guava stopwatch adds up across start/stop cycles, so it is reset after each reading.
        swatch.start();
        // In single mode the last element of the selection is drawn. An empty selection falls
        // through to the else branch, which removes every painted series.
        if (singleSeriesProperty().get() && !selectedSeries.isEmpty()) {
            clearSeries();
            seriesAdded(selectedSeries.get(selectedSeries.size() - 1));
        } else {
            // collect first, removing while iterating the key set is not allowed
            List<Long> toBeRemoved = new ArrayList<>();
            for (Long id : yData.keySet()) {
                boolean found = false;
                for (VirtualSeries series : selectedSeries) {
                    if (series.getID() == id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    toBeRemoved.add(id);
                }
            }
            // Removals run before additions, so the room freed under seriesLimit can be used by
            // newly selected series in the same refresh.
            toBeRemoved.stream().forEach(id -> seriesRemoved(id));

            // Series that are not drawn yet are added in selection order, so the earlier ones win
            // when seriesLimit is reached.
            selectedSeries.stream()
                    .filter(series -> !yData.containsKey(series.getID()))
                    .forEach(series -> seriesAdded(series));
        }
        swatch.stop();
        System.out.println(swatch.elapsed(TimeUnit.MILLISECONDS) + " ms - " + yData.size() + " - " + selectedSeries.size());
        swatch.reset();
        // These follow the sync: axis ranges from the new data, then a layout pass, then a legend
        // that matches yData.
        updateAxisRange();
        requestChartLayout();
        updateLegend();
    }

    /**
     * Marks the range between start and end with an area
     *
     * @param start start point of area
     * @param end end point of area
     */
    public void setArea(double start, double end) {
        // Only one area exists at a time; it is placed at index 0, behind markers and series, and
        // positioned at once.
        removeArea();
        area = new Area(start, end);
        getPlotChildren().add(0, area);
        layoutArea();
    }

    /**
     * Removes a marked area
     */
    public void removeArea() {
        // Only takes the area node off the plot.
        if (area != null) {
            if (getPlotChildren().contains(area)) {
                getPlotChildren().remove(area);
            }
        }
    }

    /**
     * Less overhead method to update only range of axis
     */
    @Override
    protected void updateAxisRange() {
        // Only axes that are still auto ranging are recomputed; a zoom or a manual range switches
        // auto ranging off. The x range uses all of the sheet's x values, not just the thinned
        // ones.
        if (xAxis.isAutoRanging()) {
            List<Number> tmpX = new ArrayList<>();
            tmpX.addAll(relatedSheet.getXValues(0, relatedSheet.length()));
            xAxis.invalidateRange(tmpX);
        }

        // The y range covers every drawn series' full list of values, not the fitted curves.
        if (yAxis.isAutoRanging()) {
            List<Number> tmpY = new ArrayList<>();
            yData.values().stream().forEach((list) -> {
                tmpY.addAll(list);
            });
            yAxis.invalidateRange(tmpY);
        }
    }

    /**
     * Less overhead method to update only legend
     */
    @Override
    protected void updateLegend() {
        // Rebuilt from scratch in yData order, with each symbol styled by the index saved when the
        // series was added.
        legend.getItems().clear();
        if (!yData.isEmpty()) {
            yData.keySet().stream()
                    .map(l -> relatedSheet.get(l))
                    .map(series -> {
                        Legend.LegendItem item = new Legend.LegendItem(series.getName());
                        item.getSymbol().setStyle(NanocalcUtils.getSymbolStyle(yStyle.get(series.getID())));
                        return item;
                    })
                    .forEach(item -> legend.getItems().add(item));
        }
        // Our legend is installed only when it is not already the chart's legend. With no entries
        // the legend is set to null, which takes it out of the chart layout.
        if (legend.getItems().size() > 0) {
            if (getLegend() != legend) { // no legend or XYChart's own set
                setLegend(legend);
            }
        } else {
            setLegend(null); // remove legend
        }
    }

    /**
     * responsible to position area
     */
    private void layoutArea() {
        if (area != null) {
            // Start and end are axis values converted to pixels; the area spans the full chart
            // height.
            double x1 = xAxis.getDisplayPosition(area.getStart());
            double x2 = xAxis.getDisplayPosition(area.getEnd());
            double w = Math.abs(x2 - x1);
            area.resizeRelocate(x1, 0, w, getHeight());
        }
    }

    /**
     * responsible to position markers
     */
    private void layoutMarkers() {
        markers.stream().forEach((marker) -> {
            double displayPosition = xAxis.getDisplayPosition(marker.getX());
            // A 2 px wide marker centred on its x: a display position of 150 gives a bar from 149
            // to 151.
            double markerWidth = 2;
            marker.resizeRelocate(displayPosition - ((markerWidth) / 2), 0, markerWidth, getHeight());
        });
    }

    @Override
    protected void layoutPlotChildren() {
        // Called by XYChart during layout. Area and markers are placed first, then each drawn
        // series, looked up in the sheet by its ID.
        layoutArea();
        layoutMarkers();
        yData.keySet().stream()
                .map(l -> relatedSheet.get(l))
                .forEach(series -> {
                    List<Double> list = yData.get(series.getID());
                    Polyline polyline = yPolies.get(series.getID());
                    LMAFormulaAdapter adapter = null;
                    // The fit line is cleared on every layout and refilled below only when the
                    // formula resolves. If looking it up or setting its constants throws, a
                    // warning is logged and the line stays empty.
                    if (series.hasFitting()) {
                        polyline.getPoints().clear();
                        try {
                            adapter = LMAFormulaProvider.getStockOrCustom(series.getFitting().getFormula());
                            adapter.setConstants(series.getFitting().getConstantArray());
                        } catch (IllegalArgumentException e) {
                            NanocalcUtils.LOGGER.log(Level.WARNING, "{0} could not be found.", series.getFitting().getFormula());
                            adapter = null;
                        } catch (LMAException le) {
                            NanocalcUtils.LOGGER.log(Level.WARNING, "Formula does not exist yet.", series.getFitting().getFormula());
                            adapter = null;
                        }
                    } else if (!polyline.getPoints().isEmpty()) {
                        polyline.getPoints().clear();
                    }

                    int nodeIndex = 0;
                    // Same stride rule as seriesAdded; nodeIndex moves through the symbol group in
                    // the order the nodes were created.
                    for (int pointIndex = 0; pointIndex < list.size(); pointIndex += Math.max(list.size() / nodeLimit, 1)) {
                        if (pointIndex > list.size() - 1) {
                            pointIndex = list.size() - 1;
                        }

                        // The y list and the sheet's x values share the same index.
                        double x = xAxis.getDisplayPosition(relatedSheet.getXValue(pointIndex));
                        double y = yAxis.getDisplayPosition(list.get(pointIndex));
                        Node node = yNodes.get(series.getID()).getChildren().get(nodeIndex++);

                        // Centres the symbol on the point, using its preferred size with -1,
                        // meaning no size constraint.
                        node.relocate(x - node.prefWidth(-1) / 2, y - node.prefHeight(-1) / 2);
                        if (adapter != null) {
                            // The fit is evaluated only at the thinned x positions, so the curve
                            // has as many points as there are symbols.
                            double fitY = yAxis.getDisplayPosition(adapter.getY(relatedSheet.getXValue(pointIndex), series.getFitting().getParameterArray()));
                            polyline.getPoints().addAll(x, fitY);
                        }
                    }
                });
    }

    /**
     * Colored area
     */
    public static class Area extends StackPane {

        private double start, end;

        /**
         * Default constructor
         *
         * @param start start point
         * @param end end point
         */
        public Area(double start, double end) {
            // Bounds are put in order, so Area(5, 2) covers 2 to 5 and layoutArea always gets
            // start ≤ end.
            if (end < start) {
                double tmp = end;
                end = start;
                start = tmp;
            }

            this.start = start;
            this.end = end;

            setStyle("-fx-background-color: #009900; -fx-opacity: 0.3;");
        }

        public double getStart() {
            return start;
        }

        public double getEnd() {
            return end;
        }
    }

    /**
     * A new instance is made on every mouse release, but the menu is built only by the first one,
     * while chartContextMenu is still null; later instances only hide or show it.
     */
    private class ChartMenuEvent implements EventHandler<MouseEvent> {

        ChartMenuEvent() {
            if (chartContextMenu == null) {
                final CheckMenuItem displaySingle = CheckMenuItemBuilder.create()
                        .text("Display Single Series")
                        .graphic(new ImageView("/de/talnoren/nanocalc/res/chart_single.png"))
                        .selected(DataMgr.getInstance().getSettings().get("chart.single_series").toBool())
                        .build();
                // From here on singleSeries follows the check item, and each change is written
                // back to the settings.
                singleSeriesProperty().bind(displaySingle.selectedProperty());
                singleSeriesProperty().addListener((observable, oldValue, newValue) -> {
                    DataMgr.getInstance().getSettings().put("chart.single_series", newValue);
                });
                final CheckMenuItem displayLegend = CheckMenuItemBuilder.create()
                        .text("Display Legend")
                        .graphic(new ImageView("/de/talnoren/nanocalc/res/chart_legend.png"))
                        .selected(DataMgr.getInstance().getSettings().get("chart.legend").toBool())
                        .build();
                // Replaces the stored setting given to the builder with the legend node's
                // visibility as the check item's start value.
                displayLegend.setSelected(legend.isVisible());
                // Legend visibility now follows the check item and is saved to the settings on
                // each change.
                legendVisibleProperty().bind(displayLegend.selectedProperty());
                legendVisibleProperty().addListener((observable, oldValue, newValue) -> {
                    DataMgr.getInstance().getSettings().put("chart.legend", newValue);
                });
                chartContextMenu = ContextMenuBuilder.create().autoHide(true).items(
                        MenuBuilder.create().text("Auto Range").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_auto.png")).items(
                                MenuItemBuilder.create().text("Both Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_reset_axis.png")).onAction((ActionEvent event) -> {
                                    // Turns auto ranging back on and recomputes at once, undoing a
                                    // zoom or a manual range.
                                    xAxis.setAutoRanging(true);
                                    yAxis.setAutoRanging(true);
                                    updateAxisRange();
                                }).build(),
                                MenuItemBuilder.create().text("X-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png")).onAction((ActionEvent event) -> {
                                    xAxis.setAutoRanging(true);
                                    updateAxisRange();
                                }).build(),
                                MenuItemBuilder.create().text("Y-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png")).onAction((ActionEvent event) -> {
                                    yAxis.setAutoRanging(true);
                                    updateAxisRange();
                                }).build()).build(),
                        MenuBuilder.create().text("Manual Range").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_manual.png")).items(
                                MenuItemBuilder.create().text("X-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png")).onAction((ActionEvent event) -> {
                                    try {
                                        // The regex splits on runs of spaces, semicolons, commas
                                        // and apostrophes, so "1, 5" gives "1" and "5". Any
                                        // exception, such as fewer than two parts or an unparsable
                                        // number, is swallowed and leaves the axis as it was.
                                        String[] ss = DialogUtils.showInput(getScene().getWindow(),
                                                "Enter lower and upper bound for x-axis:", "Split bounds with ' ', ';' or ','").split("[' '';'',']+");
                                        double min = NanocalcUtils.toNumber(ss[0]).doubleValue();
                                        double max = NanocalcUtils.toNumber(ss[1]).doubleValue();
                                        // Auto ranging is switched off before the bounds are set,
                                        // so the next refresh keeps the entered range.
                                        xAxis.setAutoRanging(false);
                                        xAxis.setUpperBound(max);
                                        xAxis.setLowerBound(min);
                                        xAxis.setTickUnit((max - min) / 10);
                                    } catch (Exception e) {

                                    }
                                }).build(),
                                MenuItemBuilder.create().text("Y-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png")).onAction((ActionEvent event) -> {
                                    // Same parsing as for the x-axis; the y range gets 8 tick
                                    // intervals instead of 10.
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
                                }).build()).build(),
                        new SeparatorMenuItem(),
                        MenuItemBuilder.create().text("Copy to Clipboard").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_clipboard.png")).onAction((ActionEvent event) -> {
                            // The title is set just around the copy call and cleared after it.
                            setTitle("Series of sheet \"" + relatedSheet + "\"");
                            GuiMgr.getInstance().copyNodeToClipboard(SeriesChart.this);
                            setTitle(null);
                        }).build(),
                        MenuItemBuilder.create().text("Save As...").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_save.png")).onAction((ActionEvent event) -> {
                            setTitle("Series of sheet \"" + relatedSheet + "\"");
                            // Same titling as the clipboard copy, around the save call.
                            GuiMgr.getInstance().saveNodeAsImage(SeriesChart.this, getScene().getWindow());
                            setTitle(null);
                        }).build(),
                        new SeparatorMenuItem(),
                        MenuItemBuilder.create().text("Remove All Markers").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_markers.png")).onAction((ActionEvent event) -> {
                            // Removes every marker from the plot and the list; the area is not
                            // touched.
                            markers.stream().forEach((marker) -> {
                                getPlotChildren().remove(marker);
                            });
                            markers.clear();
                        }).build(),
                        displaySingle,
                        displayLegend).build();
            }
        }

        @Override
        public void handle(MouseEvent t) {
            // Any open menu is hidden on every release; a secondary click then shows it at the
            // mouse's screen position.
            chartContextMenu.hide();
            if (t.getButton() == MouseButton.SECONDARY) {
                chartContextMenu.show(SeriesChart.this, t.getScreenX(), t.getScreenY());
            }
        }
    }

    /**
     * Marker at specific X-value spanning whole chart
     */
    public static class Marker extends StackPane {

        /**
         * Held in x-axis units; layoutMarkers turns it into a pixel position on each layout.
         */
        private double x;

        /**
         * Default constructor
         *
         * @param x x-value corresponding to axis unit
         */
        public Marker(double x) {
            this.x = x;
            setStyle("-fx-background-color: #990000; -fx-opacity: 0.6;");
            // The tooltip shows the marker's x value, formatted the same way as the symbol
            // tooltips.
            Tooltip.install(this, new Tooltip(GuiUtils.getDoubleFormat(0, 3, false).format(x)));
        }

        public double getX() {
            return x;
        }
    }
}
