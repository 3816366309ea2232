/*
 * Draws a Mean as a polyline over the sheet's x values, with a vertical error bar at each point,
 * and lets the user zoom by dragging or set ranges from a right-click menu. The constructor calls
 * its three setup steps in a fixed order: configure creates the containers and sets up the axes,
 * configureMean adds one bar node per mean entry plus the polyline, and configureListeners wires
 * up the mouse and the axis labels. The chart ignores XYChart's series data. Each layout pass
 * reads relatedSheet and relatedMean directly to place the polyline and the bars. A zoom or a
 * manual range turns auto-ranging off, and the "Auto Range" items turn it back on.
 */
package de.talnoren.nanocalc.gui.chart;

import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.Mean;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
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
import javafx.scene.shape.Polyline;
import javafx.scene.shape.PolylineBuilder;

/**
 * Creates a chart that visualizes a {@link Mean} of a given {@link Sheet} with its deviations as error bars.
 * 
 */
public class MeanChart extends XYChart<Number, Number> {

	private NumberAxis xAxis, yAxis;
	private ContextMenu chartContextMenu;
	private Sheet relatedSheet;
	private Mean relatedMean;
	/**
	 * Error bar nodes, kept in the same order as the mean entries, so index i belongs to mean
	 * point i in layoutPlotChildren.
	 */
	private List<Node> yErrNodes;
	private Polyline yPoly;

	/**
	 * One rectangle, reused for each drag: it is added to the plot on primary press and removed on
	 * primary release.
	 */
	private StackPane zoomRect;
	/**
	 * offsetPoint converts chart coordinates to plot coordinates; bufferPoint is the press
	 * position, the fixed corner of the drag.
	 */
	private Point2D offsetPoint, bufferPoint;
	// The sheet holds these only weakly, so a closed chart is not kept alive by its sheet.
	private InvalidationListener xLabelListener = observable -> xAxis.setLabel(relatedSheet.getXDimension());
	private InvalidationListener yLabelListener = observable -> yAxis.setLabel(relatedSheet.getYDimension());

	public MeanChart(NumberAxis xAxis, NumberAxis yAxis, Sheet sheet, Mean mean) {
		super(xAxis, yAxis);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		relatedSheet = sheet;
		relatedMean = mean;
		// configure must run first, because it creates yErrNodes and yPoly, which configureMean
		// fills and adds to the plot.
		configure();
		configureMean();
		configureListeners();
	}

	private void configure() {
		yErrNodes = new ArrayList<Node>();
		yPoly = PolylineBuilder.create().style(GuiUtils.LINE_STYLES[0]).build();
		setAnimated(false);
		setAlternativeRowFillVisible(true);
		setPadding(new Insets(7, 24, 7, 7));
		// An empty series list; the data callbacks below are empty because drawing never uses
		// series.
		setData(FXCollections.<XYChart.Series<Number, Number>> observableArrayList());
		xAxis.setAnimated(false);
		yAxis.setAnimated(false);
		xAxis.setLabel(relatedSheet.getXDimension());
		yAxis.setLabel(relatedSheet.getYDimension());
		xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		// Without forcing zero, auto-range fits the data tightly; data around 100 to 110 is not
		// stretched down to 0.
		xAxis.setForceZeroInRange(false);
		yAxis.setForceZeroInRange(false);
		zoomRect = StackPaneBuilder.create().styleClass("zoom-rectangle").build();
	}

	private void configureListeners() {
		setOnMousePressed(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				getPlotChildren().add(zoomRect);
				zoomRect.resizeRelocate(0, 0, 0, 0);
				// The added 7 equals the left and top padding set in configure.
				offsetPoint = new Point2D(zoomRect.getParent().getLayoutX() + 7, zoomRect.getParent().getLayoutY() + 7);
				bufferPoint = new Point2D(event.getX(), event.getY());
			}
		});

		setOnMouseDragged(event -> {
			if (event.isPrimaryButtonDown()) {
				double left, top, width, height;
				// The left edge is whichever x is smaller, so dragging leftwards also works:
				// anchor 200 dragged to 150 gives left at 150 minus the offset and width 50.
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
				width = Math.abs(event.getX() - bufferPoint.getX());
				height = Math.abs(event.getY() - bufferPoint.getY());
				zoomRect.resizeRelocate(left, top, width, height);
			}
		});

		setOnMouseReleased(event -> {
			if (event.getButton() == MouseButton.PRIMARY && getPlotChildren().contains(zoomRect)) {
				// A rectangle 10 px or less in either direction counts as a click: the axes stay
				// as they are, but the rectangle is still removed.
				if (zoomRect.getWidth() > 10 && zoomRect.getHeight() > 10) {
					xAxis.setAutoRanging(false);
					yAxis.setAutoRanging(false);
					double xMax = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
					double xMin = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
					// Screen y grows downward, so the rectangle's top edge maps to yMax and its
					// bottom edge to yMin.
					double yMax = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
					double yMin = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();
					xAxis.setUpperBound(xMax);
					xAxis.setLowerBound(xMin);
					// Ten tick steps on x and eight on y; a zoom from 0 to 5 on x gives a tick
					// unit of 0.5.
					xAxis.setTickUnit((xMax - xMin) / 10.0);
					yAxis.setUpperBound(yMax);
					yAxis.setLowerBound(yMin);
					yAxis.setTickUnit((yMax - yMin) / 8.0);
				}
				getPlotChildren().remove(zoomRect);
			}
			// Every release reaches the menu handler. A new handler object is made each time, but
			// the menu is built only once because chartContextMenu is shared.
			new ChartMenuEvent().handle(event);
		});

		// A change to either quantity or unit rebuilds the whole label from getXDimension; the y
		// axis works the same way.
		relatedSheet.xQuantityProperty().addListener(
				new WeakInvalidationListener(xLabelListener));
		relatedSheet.xUnitProperty().addListener(new WeakInvalidationListener(xLabelListener));
		relatedSheet.yQuantityProperty().addListener(
				new WeakInvalidationListener(yLabelListener));
		relatedSheet.yUnitProperty().addListener(new WeakInvalidationListener(yLabelListener));
	}

	private void configureMean() {
		// Each bar's tooltip shows its index, its x value with unit, its mean with unit, and its
		// deviation. It reads sheet x value i for each mean index i.
		for (int i = 0; i < relatedMean.size(); i++) {
			Node errorSymbol = StackPaneBuilder
					.create()
					.style("-fx-background-color: #0006;" + "-fx-background-insets: 0 2 0 2;" + "-fx-border-color: #606060;"
							+ "-fx-border-width: 1 0 1 0").build();
			yErrNodes.add(errorSymbol);
			getPlotChildren().add(errorSymbol);
			Tooltip.install(
					errorSymbol,
					new Tooltip("Point: " + i + "\n" + "[" + GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getXValue(i))
							+ " " + relatedSheet.getXUnit() + ", " + GuiUtils.getDoubleFormat(0, 3, false).format(relatedMean.get(i))
							+ " " + relatedSheet.getYUnit() + "]\n" + "Dev.: "
							+ GuiUtils.getDoubleFormat(0, 5, false).format(relatedMean.getDeviations().get(i))));
		}
		// The polyline is added after the bars, so it is drawn on top of them.
		getPlotChildren().add(yPoly);
		updateAxisRange();
		requestChartLayout();
		updateLegend();
	}

	@Override
	protected void updateAxisRange() {
		// Only auto-ranging axes are recalculated, so a zoomed or manually set axis keeps its
		// bounds until "Auto Range" turns it back on.
		if (xAxis.isAutoRanging()) {
			List<Number> tmpX = new ArrayList<Number>();
			// The x range covers every x value of the sheet. The y range below comes from the mean
			// values alone and leaves out the deviations.
			tmpX.addAll(relatedSheet.getXValues(0, relatedSheet.length()));
			xAxis.invalidateRange(tmpX);
		}
		if (yAxis.isAutoRanging()) {
			yAxis.invalidateRange(new ArrayList<Number>(relatedMean));
		}
	}

	@Override
	protected void layoutPlotChildren() {
		// The points are rebuilt from scratch on every pass as flat x, y pairs; without the clear,
		// each layout would add to the line again.
		yPoly.getPoints().clear();
		for (int i = 0; i < relatedMean.size(); i++) {
			// add polyline point
			double x = xAxis.getDisplayPosition(relatedSheet.getXValue(i));
			double y = yAxis.getDisplayPosition(relatedMean.get(i));
			yPoly.getPoints().addAll(x, y);
			// relocate error bar
			double y1 = yAxis.getDisplayPosition(relatedMean.getDeviations().get(i) / 2.0 + relatedMean.get(i));
			double y2 = yAxis.getDisplayPosition(relatedMean.get(i) - relatedMean.getDeviations().get(i) / 2.0);
			// A fixed width of 5 px, centred on the point's x position.
			double w = 5;
			double h = Math.abs(y1 - y2);
			Node symbol = yErrNodes.get(i);
			symbol.resizeRelocate(x - w / 2.0, y1, w, h);
		}
	}

	/**
	 * Left empty, so the chart shows no legend entries.
	 */
	@Override
	protected void updateLegend() {
	}

	/**
	 * The series callbacks do nothing, since the chart draws straight from the sheet and the mean.
	 */
	@Override
	protected void dataItemAdded(Series<Number, Number> series, int itemIndex, Data<Number, Number> item) {
	}

	@Override
	protected void dataItemRemoved(Data<Number, Number> item, Series<Number, Number> series) {
	}

	@Override
	protected void dataItemChanged(Data<Number, Number> item) {
	}

	@Override
	protected void seriesAdded(Series<Number, Number> series, int seriesIndex) {
	}

	@Override
	protected void seriesRemoved(Series<Number, Number> series) {
	}

	/**
	 * Builds the chart's context menu on first use and shows it on right-click.
	 */
	private class ChartMenuEvent implements EventHandler<MouseEvent> {

		ChartMenuEvent() {
			// Built once and stored in the outer chart, so later handlers reuse the same menu.
			if (chartContextMenu == null) {
				chartContextMenu = ContextMenuBuilder
						.create()
						.autoHide(true)
						.items(MenuBuilder
								.create()
								.text("Auto Range")
								.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_auto.png"))
								.items(MenuItemBuilder
										.create()
										.text("Both Axis")
										.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_reset_axis.png"))
										.onAction(event -> {
											xAxis.setAutoRanging(true);
											yAxis.setAutoRanging(true);
											// Recalculates the ranges now that the axes are
											// auto-ranging again.
											updateAxisRange();
										})
										.build(),

										MenuItemBuilder
												.create()
												.text("X-Axis")
												.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png"))
												.onAction(event -> {
													xAxis.setAutoRanging(true);
													updateAxisRange();
												})
												.build(),

										MenuItemBuilder
												.create()
												.text("Y-Axis")
												.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png"))
												.onAction(event -> {
													yAxis.setAutoRanging(true);
													updateAxisRange();
												}).build()).build(),

								MenuBuilder
										.create()
										.text("Manual Range")
										.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_range_manual.png"))
										.items(MenuItemBuilder
												.create()
												.text("X-Axis")
												.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_xaxis.png"))
												.onAction(
														event -> {
															try {
																String[] s = DialogUtils
																		.showInput(getScene().getWindow(),
																				"Enter lower and upper bound for x-axis:",
																				"Split bounds with ' ', ';' or ','")
																		.split("[' '';'',']+");
																double lower = NanocalcUtils.toNumber(s[0]).doubleValue();
																double upper = NanocalcUtils.toNumber(s[1]).doubleValue();
																// Auto-ranging is switched off only after both
																// numbers have parsed, so input that fails leaves
																// the axis exactly as it was.
																xAxis.setAutoRanging(false);
																xAxis.setUpperBound(upper);
																xAxis.setLowerBound(lower);
																xAxis.setTickUnit((upper - lower) / 10.0);
															} catch (Exception nfe) {
															}
														}).build(),

												MenuItemBuilder
														.create()
														.text("Y-Axis")
														.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png"))
														.onAction(
																event -> {
																	try {
																		String[] s = DialogUtils
																				.showInput(
																						getScene().getWindow(),
																						"Enter lower and upper bound for y-axis:",
																						"Split bounds with ' ', ';' or ','")
																				.split("[' '';'',']+");
																		double lower = NanocalcUtils.toNumber(s[0]).doubleValue();
																		double upper = NanocalcUtils.toNumber(s[1]).doubleValue();
																		yAxis.setAutoRanging(false);
																		yAxis.setUpperBound(upper);
																		yAxis.setLowerBound(lower);
																		// Eight tick steps, as in drag zoom on the y axis.
																		yAxis.setTickUnit((upper - lower) / 8.0);
																	} catch (Exception nfe) {
																	}
																}).build()).build(),

								new SeparatorMenuItem(),

								MenuItemBuilder
										.create()
										.text("Copy to Clipboard")
										.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_clipboard.png"))
										.onAction(event -> {
											// The title is set only for the copy and cleared
											// afterwards, so the copied image is labelled but the
											// chart on screen keeps no title.
											setTitle(relatedMean + " of sheet \"" + relatedSheet + "\"");
											GuiMgr.getInstance().copyNodeToClipboard(MeanChart.this);
											setTitle(null);
										}).build(),

								MenuItemBuilder
										.create()
										.text("Save As...")
										.graphic(new ImageView("/de/talnoren/nanocalc/res/chart_save.png"))
										.onAction(
												event -> {
													setTitle(relatedMean + " of sheet \"" + relatedSheet + "\"");
													GuiMgr.getInstance().saveNodeAsImage(MeanChart.this, getScene().getWindow());
													setTitle(null);
												}).build()).build();
			}
		}

		@Override
		public void handle(MouseEvent t) {
			// hide any shown menu
			chartContextMenu.hide();
			// on right click show context menu
			if (t.getButton() == MouseButton.SECONDARY) {
				chartContextMenu.show(MeanChart.this, t.getScreenX(), t.getScreenY());
			}
		}
	}
}
