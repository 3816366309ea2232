/*
 * Draws one series from each sheet of a project as coloured symbols, chosen by index or by name
 * depending on which selection property changed last. redoSeries clears three sheet-keyed maps and
 * the plot children, then rebuilds them whenever the index, the name or the project invalidates.
 * layoutPlotChildren places the symbols with the same stride used to create them, and
 * updateAxisRange takes the auto ranges from the same maps. A primary-button drag draws a
 * rectangle that fixes both axes to the area it covers. Every button release first hides the
 * context menu, and a secondary release shows it.
 */
package de.talnoren.nanocalc.gui.chart;

import com.sun.javafx.charts.Legend;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * Draws one series of every sheet of a project, each in its sheet's colour: the series at the
 * selected index, or the series with the selected name, whichever of the two changed last.
 */
public class MultiSheetChart extends XYChart<Number, Number> {

	/**
	 * Filled by updateLegend with one item per drawn sheet, and set in place of the legend XYChart
	 * would build.
	 */
	private Legend legend = new Legend();
	private NumberAxis xAxis, yAxis;
	private ContextMenu chartContextMenu;

	private Project relatedProject;
	private Sheet relatedSheet;
	private IntegerProperty selectedIndex;
	private StringProperty selectedName;
	/**
	 * Starts false, so the first redoSeries picks by index.
	 */
	private boolean byName = false;

	private Map<Sheet, VirtualSeries> shownSeries; // series drawn for each sheet, in project order
	private Map<Sheet, List<Double>> yData; // Y values of every drawn series by its sheet
	private Map<Sheet, Group> yNodes; // Group representation of every drawn series
	/**
	 * Divisor for the symbol stride in seriesAdded and layoutPlotChildren; read once, so later
	 * setting changes are not seen.
	 */
	private int nodeLimit;

	private StackPane zoomRect;
	/**
	 * bufferPoint is the press position in chart coordinates; offsetPoint is subtracted from it to
	 * place zoomRect inside the plot content.
	 */
	private Point2D bufferPoint, offsetPoint;

	public MultiSheetChart(NumberAxis xAxis, NumberAxis yAxis, Project relatedProject, Sheet relatedSheet, IntegerProperty selectedIndex, StringProperty selectedName) {
		super(xAxis, yAxis);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.relatedProject = relatedProject;
		this.relatedSheet = relatedSheet;
		this.selectedIndex = selectedIndex;
		this.selectedName = selectedName;
		nodeLimit = DataMgr.getInstance().getSettings().get("chart.node_limit").toInt();
		// configure must come first, because it creates the maps and zoomRect that the listeners
		// and redoSeries use.
		configure();
		configureListeners();
		redoSeries();
	}

	/**
	 * Makes another sheet the reference for the axis labels and redraws.
	 */
	public void setRelatedSheet(Sheet relatedSheet) {
		// Only the axis labels come from this sheet; series from every sheet of the project are
		// still drawn against the same axes.
		this.relatedSheet = relatedSheet;
		xAxis.setLabel(relatedSheet.getXDimension());
		yAxis.setLabel(relatedSheet.getYDimension());
		redoSeries();
	}

	private void configure() {
		// Insertion-ordered maps, so the legend lists sheets in the order redoSeries visits the
		// project.
		shownSeries = new LinkedHashMap<>();
		yData = new LinkedHashMap<>();
		yNodes = new LinkedHashMap<>();
		setAnimated(false);
		setAlternativeRowFillVisible(true);
		setPadding(new Insets(7, 24, 7, 7));
		// The chart's own series list is set to an empty list; drawing goes through the maps and
		// getPlotChildren instead.
		setData(FXCollections.<XYChart.Series<Number, Number>> observableArrayList());

		xAxis.setAnimated(false);
		yAxis.setAnimated(false);
		xAxis.setLabel(relatedSheet.getXDimension());
		yAxis.setLabel(relatedSheet.getYDimension());
		xAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		yAxis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
		// Without this, auto ranging would stretch each axis to include zero, even for data far
		// from it.
		xAxis.setForceZeroInRange(false);
		yAxis.setForceZeroInRange(false);

		zoomRect = new StackPane();
		zoomRect.getStyleClass().add("zoom-rectangle");
	}

	private void configureListeners() {
		// The cast selects the InvalidationListener overload of addListener.
		selectedIndex.addListener((InvalidationListener) observable -> {
			byName = false;
			redoSeries();
		});
		selectedName.addListener((InvalidationListener) observable -> {
			byName = true;
			redoSeries();
		});
		relatedProject.addListener((InvalidationListener) observable -> redoSeries());
		setOnMousePressed(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				// Added on each primary press and removed again on release, so its parent during
				// the drag is the plot content.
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
				// Worked example: press at (100, 80), drag to (60, 120), offset (30, 20) gives x
				// 30, y 60, w 40, h 40.
				double x = Math.min(bufferPoint.getX(), event.getX()) - offsetPoint.getX();
				double y = Math.min(bufferPoint.getY(), event.getY()) - offsetPoint.getY();
				double w = Math.abs(event.getX() - bufferPoint.getX());
				double h = Math.abs(event.getY() - bufferPoint.getY());
				zoomRect.resizeRelocate(x, y, w, h);
			}
		});
		setOnMouseReleased(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				// Guards against a primary release that had no primary press to add the rectangle.
				if (getPlotChildren().contains(zoomRect)) {
					// A rectangle of 10 px or less in either direction counts as a click.
					if (zoomRect.getWidth() > 10 && zoomRect.getHeight() > 10) {
						xAxis.setAutoRanging(false);
						yAxis.setAutoRanging(false);
						// Pixel edges are turned into axis values; the top edge gives the upper Y
						// bound, because screen y grows downward.
						double newXUpper = xAxis.getValueForDisplay(zoomRect.getLayoutX() + zoomRect.getWidth()).doubleValue();
						double newXLower = xAxis.getValueForDisplay(zoomRect.getLayoutX()).doubleValue();
						double newYUpper = yAxis.getValueForDisplay(zoomRect.getLayoutY()).doubleValue();
						double newYLower = yAxis.getValueForDisplay(zoomRect.getLayoutY() + zoomRect.getHeight()).doubleValue();
						xAxis.setUpperBound(newXUpper);
						xAxis.setLowerBound(newXLower);
						// Ten ticks on x and eight on y, so a range of 2 to 7 gives a tick unit of
						// 0.5.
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
	}

	/**
	 * Rebuilds everything from scratch. An index outside 0..size-1 gives null, and any null series
	 * is skipped, so that sheet simply draws nothing.
	 */
	private void redoSeries() {
		shownSeries.clear();
		yData.clear();
		yNodes.clear();
		getPlotChildren().clear();
		for (Sheet sheet : relatedProject) {
			VirtualSeries s;
			if (byName)
				s = sheet.get(selectedName.get());
			else
				s = selectedIndex.get() >= 0 && selectedIndex.get() < sheet.size() ? sheet.get(selectedIndex.get()) : null;
			if (s != null)
				seriesAdded(s, sheet);
		}
		// Ranges are set before the layout request, so the symbols are placed against the new
		// bounds.
		updateAxisRange();
		requestChartLayout();
		updateLegend();
	}

	/**
	 * Loads the Y values through PersistencyMgr, records them with their series and symbol group
	 * under the sheet, and adds the group to the plot.
	 */
	private void seriesAdded(VirtualSeries series, Sheet seriesSheet) {
		List<Double> tmpList = PersistencyMgr.getInstance().getSeries(seriesSheet, series);
		shownSeries.put(seriesSheet, series);
		yData.put(seriesSheet, tmpList);
		Group nodeGroup = new Group();
		String style = NanocalcUtils.getColoredStyle(seriesSheet.getColor());
		// About nodeLimit symbols per series, as in SeriesChart; layoutPlotChildren uses the same
		// stride.
		for (int j = 0; j < tmpList.size(); j += Math.max(tmpList.size() / nodeLimit, 1)) {
			StackPane symbol = new StackPane();
			symbol.setStyle(style);
			nodeGroup.getChildren().add(symbol);
			// Tooltip shows sheet, series, point index and the x and y values with units, at zero
			// to three decimals.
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
		yNodes.put(seriesSheet, nodeGroup);
	}

	/**
	 * Axes with auto ranging turned off keep their bounds, so a zoom or manual range survives
	 * redoSeries.
	 */
	protected void updateAxisRange() {
		if (xAxis.isAutoRanging()) {
			List<Number> tmpX = new ArrayList<>();
			// Every series is drawn over the x values of its own sheet.
			yData.forEach((sheet, list) -> tmpX.addAll(sheet.getXValues(0, list.size())));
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

	/**
	 * Rebuilt from shownSeries on each redoSeries; each item reads "sheet – series" and uses the
	 * sheet's colour.
	 */
	protected void updateLegend() {
		legend.getItems().clear();
		shownSeries.forEach((sheet, s) -> {
			Legend.LegendItem item = new Legend.LegendItem(sheet + " – " + s);
			item.getSymbol().setStyle(NanocalcUtils.getColoredStyle(sheet.getColor()));
			legend.getItems().add(item);
		});
		if (legend.getItems().size() > 0) {
			// XYChart installs a legend of its own series; this one replaces it.
			if (getLegend() != legend)
				setLegend(legend);
		} else {
			// With no drawn series, the chart shows no legend at all.
			setLegend(null);
		}
	}

	/**
	 * Must walk the same stride as seriesAdded, so nodeIndex stays within each group's children.
	 */
	@Override
	protected void layoutPlotChildren() {
		yData.forEach((sheet, data) -> {
			int nodeIndex = 0;
			// Integer division: 2500 values with a limit of 1000 give stride 2 and 1250 symbols at
			// 0, 2, …, 2498, while 800 values give stride 1.
			for (int i = 0; i < data.size(); i += Math.max(data.size() / nodeLimit, 1)) {
				double x = xAxis.getDisplayPosition(sheet.getXValue(i));
				double y = yAxis.getDisplayPosition(data.get(i));
				Node node = yNodes.get(sheet).getChildren().get(nodeIndex++);
				// Subtracting half the preferred size centres each symbol on its data point.
				node.relocate(
					x - (node.prefWidth(-1) / 2),
					y - (node.prefHeight(-1) / 2));
			}
		});
	}

	/**
	 * These XYChart callbacks are empty, because the chart's own series list is not used for
	 * drawing.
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

	/**
	 * A new instance is made on every release; the constructor builds the shared chartContextMenu
	 * only on the first one.
	 */
	private class ChartMenuEvent implements EventHandler<MouseEvent> {

		ChartMenuEvent() {
			// The menu is built on the first release only and reused after that.
			if (chartContextMenu == null) {
				CheckMenuItem displayLegend = new CheckMenuItem("Display Legend", new ImageView("/de/talnoren/nanocalc/res/chart_legend.png"));
				displayLegend.setSelected(legend.isVisible());
				// From here on, the chart's legend visibility follows the check item.
				legendVisibleProperty().bind(displayLegend.selectedProperty());

				Menu autoRange = new Menu("Auto Range", new ImageView("/de/talnoren/nanocalc/res/chart_range_auto.png"));
				MenuItem autoBoth = new MenuItem("Both Axis", new ImageView("/de/talnoren/nanocalc/res/chart_reset_axis.png"));
				// Auto ranging is switched back on and recomputed at once from the drawn data.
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
					// Both bounds are parsed before the axis is changed; any exception leaves the
					// range as it was.
					try {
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
						// Ten ticks, matching the drag zoom.
						xAxis.setTickUnit((u - l) / 10);
					} catch (Exception e) {
					}
				});
				MenuItem manualY = new MenuItem("Y-Axis", new ImageView("/de/talnoren/nanocalc/res/chart_yaxis.png"));
				manualY.setOnAction(event -> {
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
						// Eight ticks, matching the drag zoom.
						yAxis.setTickUnit((u - l) / 8);
					} catch (Exception e) {
					}
				});
				manualRange.getItems().addAll(manualX, manualY);

				MenuItem copy = new MenuItem("Copy to Clipboard", new ImageView("/de/talnoren/nanocalc/res/chart_clipboard.png"));
				// MultiSheetChart.this is needed, because a bare this would be the menu handler.
				copy.setOnAction(event -> GuiMgr.getInstance().copyNodeToClipboard(MultiSheetChart.this));
				MenuItem save = new MenuItem("Save As...", new ImageView("/de/talnoren/nanocalc/res/chart_save.png"));
				save.setOnAction(event -> GuiMgr.getInstance().saveNodeAsImage(MultiSheetChart.this, getScene().getWindow()));

				chartContextMenu = new ContextMenu(autoRange, manualRange, new SeparatorMenuItem(), copy, save, new SeparatorMenuItem(), displayLegend);
				// With autoHide, the menu also closes on a click outside it.
				chartContextMenu.setAutoHide(true);
			}
		}

		@Override
		public void handle(MouseEvent t) {
			// Hiding first means any release closes an open menu; only a secondary release reopens
			// it at the pointer.
			chartContextMenu.hide();
			if (t.getButton() == MouseButton.SECONDARY) {
				chartContextMenu.show(MultiSheetChart.this, t.getScreenX(), t.getScreenY());
			}
		}
	}
}
