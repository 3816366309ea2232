/*
 * Draws a scatter-style chart of several stored series against the x values of one related sheet,
 * with drag-to-zoom and a right-click menu for axis ranges, the clipboard, image saving and the
 * legend. Each series is paired by list index with a sheet. The XYChart data list stays empty.
 * Instead, redoSeries fetches each series' y values into yData and builds one Group of
 * tooltip-bearing symbols per series in yNodes, and layoutPlotChildren places those symbols by
 * index. Any change to the sheet or series lists clears both maps and the plot children, then
 * rebuilds them. Axis labels follow the related sheet's quantity and unit properties.
 */
package de.talnoren.nanocalc.gui.chart;

import com.sun.javafx.charts.Legend;

import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

public class NormalizationChart extends XYChart<Number, Number> {

	private Legend legend = new Legend();
	private NumberAxis xAxis, yAxis;
	private ContextMenu chartContextMenu;

	private Sheet relatedSheet;
	private ObservableList<Sheet> relatedSheets;
	private ObservableList<VirtualSeries> relatedSeries;

	private Map<Long, List<Double>> yData; // Y values of every series by its ID
	private Map<Long, Group> yNodes; // Group representation of every series

	/**
	 * Rubber-band rectangle shown in the plot area while the primary button drags. bufferPoint
	 * holds the press position in chart coordinates and offsetPoint the plot area's origin; both
	 * are set on each primary press.
	 */
	private StackPane zoomRect;
	private Point2D bufferPoint, offsetPoint;
	// The sheet holds these only weakly, so a closed chart is not kept alive by its sheet.
	private InvalidationListener xLabelListener = observable -> xAxis.setLabel(relatedSheet.getXDimension());
	private InvalidationListener yLabelListener = observable -> yAxis.setLabel(relatedSheet.getYDimension());

	/**
	 * Builds the chart for relatedSheet, whose x values are the x coordinates of every series.
	 * relatedSeries.get(i) pairs with relatedSheets.get(i). configure must run first, since it
	 * creates the maps that redoSeries fills.
	 */
	public NormalizationChart(NumberAxis xAxis, NumberAxis yAxis, Sheet relatedSheet, ObservableList<Sheet> relatedSheets, ObservableList<VirtualSeries> relatedSeries) {
		super(xAxis, yAxis);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.relatedSheet = relatedSheet;
		this.relatedSheets = relatedSheets;
		this.relatedSeries = relatedSeries;
		configure();
		configureListeners();
		redoSeries();
	}

	private void configure() {
		yData = new HashMap<>();
		yNodes = new HashMap<>();
		setAnimated(false);
		setAlternativeRowFillVisible(true);
		// The left and top padding of 7 is the same 7 added to offsetPoint in the mouse-press
		// handler, so changing one needs the other changed too.
		setPadding(new Insets(7, 24, 7, 7));
		// Stays empty because points are drawn from yNodes, so the Series callbacks below have
		// nothing to handle.
		setData(FXCollections.<XYChart.Series<Number, Number>> observableArrayList());

		xAxis.setAnimated(false);
		yAxis.setAnimated(false);
		xAxis.setLabel(relatedSheet.getXDimension());
		yAxis.setLabel(relatedSheet.getYDimension());
		xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		// Lets the axes fit the data range tightly instead of stretching to include zero.
		xAxis.setForceZeroInRange(false);
		yAxis.setForceZeroInRange(false);

		zoomRect = StackPaneBuilder.create().styleClass("zoom-rectangle").build();
	}

	private void configureListeners() {
		// Any change to either list rebuilds every series from scratch rather than patching the
		// one that changed.
		relatedSheets.addListener((InvalidationListener) observable -> {
			clearSeries();
			redoSeries();
		});
		relatedSeries.addListener((InvalidationListener) observable -> {
			clearSeries();
			redoSeries();
		});
		setOnMousePressed(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				// The rectangle starts with zero size at the plot origin and only gets a size
				// during a drag.
				getPlotChildren().add(zoomRect);
				zoomRect.resizeRelocate(0, 0, 0, 0);
				// Offset of the plot area, including the chart padding
				offsetPoint = new Point2D(
					zoomRect.getParent().getLayoutX() + 7,
					zoomRect.getParent().getLayoutY() + 7);
				bufferPoint = new Point2D(event.getX(), event.getY());
			}
		});
		setOnMouseDragged(event -> {
			if (event.isPrimaryButtonDown()) {
				// The rectangle's corner is whichever end of the drag is smaller on each axis,
				// shifted into plot coordinates. For example, pressing at x 200 and dragging left
				// to 150 with an offset of 57 gives x 93 and width 50.
				double x = bufferPoint.getX() < event.getX() ? bufferPoint.getX() - offsetPoint.getX() : event.getX() - offsetPoint.getX();
				double y = bufferPoint.getY() < event.getY() ? bufferPoint.getY() - offsetPoint.getY() : event.getY() - offsetPoint.getY();
				double w = Math.abs(event.getX() - bufferPoint.getX());
				double h = Math.abs(event.getY() - bufferPoint.getY());
				zoomRect.resizeRelocate(x, y, w, h);
			}
		});
		setOnMouseReleased(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				if (getPlotChildren().contains(zoomRect)) {
					// Drags of 10 pixels or less in either direction count as a click and leave
					// the range alone. The y bounds swap ends because display y grows downward, so
					// the rectangle's top edge gives the upper value.
					if (zoomRect.getWidth() > 10 && zoomRect.getHeight() > 10) {
						xAxis.setAutoRanging(false);
						yAxis.setAutoRanging(false);
						double newXUpper = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
						double newXLower = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
						double newYUpper = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
						double newYLower = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();
						xAxis.setUpperBound(newXUpper);
						xAxis.setLowerBound(newXLower);
						// Ten x ticks and eight y ticks span the new range; for example, zooming x
						// from 2 to 4 gives a tick unit of 0.2.
						xAxis.setTickUnit((newXUpper - newXLower) / 10);
						yAxis.setUpperBound(newYUpper);
						yAxis.setLowerBound(newYLower);
						yAxis.setTickUnit((newYUpper - newYLower) / 8);
					}
					getPlotChildren().remove(zoomRect);
				}
			}
			(new ChartMenuEvent()).handle(event);
		});
		// A change to either the quantity or the unit rebuilds the full axis label from
		// getXDimension or getYDimension.
		relatedSheet.xQuantityProperty().addListener(new WeakInvalidationListener(xLabelListener));
		relatedSheet.xUnitProperty().addListener(new WeakInvalidationListener(xLabelListener));
		relatedSheet.yQuantityProperty().addListener(new WeakInvalidationListener(yLabelListener));
		relatedSheet.yUnitProperty().addListener(new WeakInvalidationListener(yLabelListener));
	}

	/**
	 * Pairs series and sheets by position, so relatedSheets needs at least as many entries as
	 * relatedSeries or get throws. A pair with a null on either side is skipped and gets no points
	 * and no legend item. Range, layout and legend are refreshed only after all groups are added.
	 */
	private void redoSeries() {
		int counter = 0;
		for (VirtualSeries s : relatedSeries) {
			Sheet currentSheet = relatedSheets.get(counter++);
			if (s != null && currentSheet != null)
				seriesAdded(s, currentSheet);
		}
		updateAxisRange();
		requestChartLayout();
		updateLegend();
	}

	private void seriesAdded(VirtualSeries series, Sheet seriesSheet) {
		// tmpList holds the y values read through PersistencyMgr for this series on its sheet. A
		// second series with the same ID replaces the first one's entry in both maps.
		List<Double> tmpList = PersistencyMgr.getInstance().getSeries(seriesSheet, series);
		yData.put(series.getID(), tmpList);
		Group nodeGroup = new Group();
		// The symbols take the colour of the series' own sheet.
		String style = NanocalcUtils.getColoredStyle(seriesSheet.getColor());
		// One symbol per point of the series. Its tooltip shows the sheet, the series, the point
		// index, the x value from seriesSheet and the y value from tmpList, both numbers formatted
		// with GuiUtils.getDoubleFormat(0, 3, false).
		for (int j = 0; j < series.size(); j++) {
			Node symbol = StackPaneBuilder.create().style(style).build();
			nodeGroup.getChildren().add(symbol);
			Tooltip.install(symbol, new Tooltip(
				new StringBuilder()
					.append(seriesSheet)
					.append("\n")
					.append(series)
					.append("\nPoint: ")
					.append(j)
					.append("\n")
					.append("[")
					.append(GuiUtils.getDoubleFormat(0, 3, false).format(seriesSheet.getXValue(j)))
					.append(" ")
					.append(seriesSheet.getXUnit())
					.append(", ")
					.append(GuiUtils.getDoubleFormat(0, 3, false).format(tmpList.get(j)))
					.append(" ")
					.append(seriesSheet.getYUnit())
					.append("]")
					.toString()));
		}
		getPlotChildren().addAll(nodeGroup);
		yNodes.put(series.getID(), nodeGroup);
	}

	/**
	 * Clearing the plot children also removes the zoom rectangle during a drag, so the following
	 * release finds it absent and does not zoom.
	 */
	private void clearSeries() {
		yData.clear();
		yNodes.clear();
		getPlotChildren().clear();
	}

	/**
	 * Auto range on x uses only relatedSheet's x values, since layoutPlotChildren places every
	 * series on them; auto range on y covers all values in yData. An axis given a manual range by
	 * zoom or by the menu keeps its bounds.
	 */
	protected void updateAxisRange() {
		if (xAxis.isAutoRanging()) {
			List<Number> tmpX = new ArrayList<>();
			tmpX.addAll(relatedSheet.getXValues(0, relatedSheet.length()));
			xAxis.invalidateRange(tmpX);
		}
		if (yAxis.isAutoRanging()) {
			List<Number> tmpY = new ArrayList<>();
			yData.values().stream().forEach(list -> {
				tmpY.addAll(list);
			});
			yAxis.invalidateRange(tmpY);
		}
	}

	protected void updateLegend() {
		// The legend is rebuilt fully each time, and each item's symbol takes the colour of its
		// series' sheet, matching the plot symbols.
		legend.getItems().clear();
		if (!relatedSeries.isEmpty()) {
			relatedSeries.stream().filter(s -> s != null && relatedSheets.get(relatedSeries.indexOf(s)) != null).map(
				s -> {
					// A series pairs with the sheet at its own index, as in redoSeries; pairs
					// that redoSeries skips have no legend item.
					Sheet related = relatedSheets.get(relatedSeries.indexOf(s));
					Legend.LegendItem item = new Legend.LegendItem(related + " – " + s);
					item.getSymbol().setStyle(NanocalcUtils.getColoredStyle(related.getColor()));
					return item;
				}).forEach(item -> {
				legend.getItems().add(item);
			});
		}
		// The legend node is attached only when there is at least one item and is removed
		// otherwise, so an empty chart shows no legend area.
		if (legend.getItems().size() > 0) {
			if (getLegend() == null)
				setLegend(legend);
		} else {
			setLegend(null);
		}
	}

	@Override
	protected void layoutPlotChildren() {
		// Only series that seriesAdded stored in yData and yNodes are placed.
		relatedSeries.stream().filter(s -> s != null && yData.containsKey(s.getID())).forEach(s -> {
			List<Double> data = yData.get(s.getID());
			for (int i = 0; i < data.size(); i++) {
				// x comes from relatedSheet at index i for every series, so point i of each series
				// lines up on the same x value. Each symbol is centred on its position by
				// subtracting half its preferred size.
				double x = xAxis.getDisplayPosition(relatedSheet.getXValue(i));
				double y = yAxis.getDisplayPosition(data.get(i));
				Node node = yNodes.get(s.getID()).getChildren().get(i);
				node.relocate(
					x - (node.prefWidth(-1) / 2),
					y - (node.prefHeight(-1) / 2));
			}
		});
	}

	/**
	 * Left empty because the XYChart data list is never filled; series enter through the private
	 * seriesAdded overload instead.
	 */
	@Override
	protected void seriesAdded(Series<Number, Number> series, int i) {

	}

	@Override
	protected void seriesRemoved(Series<Number, Number> series) {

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

	private class ChartMenuEvent implements EventHandler<MouseEvent> {

		/**
		 * Built once, on the first mouse release, and shared by later handlers through
		 * chartContextMenu. The legend check item starts from the legend's current visibility and
		 * then drives legendVisibleProperty.
		 */
		ChartMenuEvent() {
			if (chartContextMenu == null) {
				CheckMenuItem displayLegend =
					CheckMenuItemBuilder.create().text("Display Legend").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_legend.png")).selected(true).build();
				displayLegend.setSelected(legend.isVisible());
				legendVisibleProperty().bind(displayLegend.selectedProperty());
				chartContextMenu = ContextMenuBuilder.create().autoHide(true).items(
					MenuBuilder.create().text("Auto Range").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_auto.png")).items(
						MenuItemBuilder.create().text("Both Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_reset_axis.png")).onAction(
							event -> {
								// Turning auto ranging back on and calling updateAxisRange returns
								// the axis to the data range after a zoom or a manual range.
								xAxis.setAutoRanging(true);
								yAxis.setAutoRanging(true);
								updateAxisRange();
							}).build(),
						MenuItemBuilder.create().text("X-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png")).onAction(
							event -> {
								xAxis.setAutoRanging(true);
								updateAxisRange();
							}).build(),
						MenuItemBuilder.create().text("Y-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png")).onAction(
							event -> {
								yAxis.setAutoRanging(true);
								updateAxisRange();
							}).build()).build(),
					MenuBuilder.create().text("Manual Range").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_manual.png")).items(
						MenuItemBuilder.create().text("X-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png")).onAction(
							event -> {
								try {
									// Input is split on runs of the listed separators; for
									// example, '1; 5' gives lower bound 1, upper bound 5 and a
									// tick unit of 0.4. Any exception, such as too few values or a
									// failed number conversion, is swallowed, and one raised
									// before setAutoRanging leaves the axis unchanged.
									String[] bounds =
										DialogUtils.showInput(
											getScene().getWindow(),
											"Enter lower and upper bound for x-axis:",
											"Split bounds with ' ', ';' or ','").split("[' '';'',']+");
									double l = NanocalcUtils.toNumber(bounds[0]).doubleValue();
									double u = NanocalcUtils.toNumber(bounds[1]).doubleValue();
									xAxis.setAutoRanging(false);
									xAxis.setUpperBound(u);
									xAxis.setLowerBound(l);
									xAxis.setTickUnit((u - l) / 10);
								} catch (Exception e) {
								}
							}).build(),
						MenuItemBuilder.create().text("Y-Axis").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png")).onAction(
							event -> {
								try {
									String[] bounds =
										DialogUtils.showInput(
											getScene().getWindow(),
											"Enter lower and upper bound for y-axis:",
											"Split bounds with ' ', ';' or ','").split("[' '';'',']+");
									double l = NanocalcUtils.toNumber(bounds[0]).doubleValue();
									double u = NanocalcUtils.toNumber(bounds[1]).doubleValue();
									yAxis.setAutoRanging(false);
									yAxis.setUpperBound(u);
									yAxis.setLowerBound(l);
									// Eight ticks on y against ten on x, as in the zoom handler.
									yAxis.setTickUnit((u - l) / 8);
								} catch (Exception e) {
								}
							}).build()).build(),
					new SeparatorMenuItem(),
					MenuItemBuilder.create().text("Copy to Clipboard").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_clipboard.png")).onAction(
						event -> {
							GuiMgr.getInstance().copyNodeToClipboard(NormalizationChart.this);
						}).build(),
					MenuItemBuilder.create().text("Save As...").graphic(new ImageView("/de/talnoren/nanocalc/res/chart_save.png")).onAction(
						event -> {
							GuiMgr.getInstance().saveNodeAsImage(NormalizationChart.this, getScene().getWindow());
						}).build(),
					new SeparatorMenuItem(),
					displayLegend)
				.build();
			}
		}

		@Override
		public void handle(MouseEvent t) {
			// Every mouse release first hides an open menu; only a secondary-button release opens
			// it again at the pointer.
			chartContextMenu.hide();
			if (t.getButton() == MouseButton.SECONDARY) {
				chartContextMenu.show(NormalizationChart.this, t.getScreenX(), t.getScreenY());
			}
		}
	}
}
