/*
 * Builds the tab for one Sheet, with a table of its series on the left of a split pane, a tab pane
 * of charts on the right, and an info bar underneath. The constructor's configure steps depend on
 * configureControls having created every column, the table and the series chart first. The table's
 * multi-row selection drives the series chart, is registered with GuiMgr, and supplies the series
 * that the context-menu actions rename, remove, combine, copy or manipulate. Listeners on the
 * sheet's name, color, means and histograms keep the tab title, color icon and chart tabs in step
 * with the data.
 */
package de.talnoren.nanocalc.gui;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.callback.ConstantCellValueFactory;
import de.talnoren.nanocalc.gui.callback.FittingCellValueFactory;
import de.talnoren.nanocalc.gui.callback.FormulaCellFactory;
import de.talnoren.nanocalc.gui.callback.IdCellFactory;
import de.talnoren.nanocalc.gui.callback.IdCellValueFactory;
import de.talnoren.nanocalc.gui.callback.ParameterCellValueFactory;
import de.talnoren.nanocalc.gui.callback.WeightingCellFactory;
import de.talnoren.nanocalc.gui.chart.HistogramChart;
import de.talnoren.nanocalc.gui.chart.MeanChart;
import de.talnoren.nanocalc.gui.chart.SeriesChart;
import de.talnoren.nanocalc.gui.dialog.CombineSeries;
import de.talnoren.nanocalc.gui.dialog.CopySeries;
import de.talnoren.nanocalc.gui.dialog.Filter;
import de.talnoren.nanocalc.gui.dialog.Manipulation;
import de.talnoren.nanocalc.gui.dialog.ProjectProperties;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Mean;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.comparator.NaturalStringComparator;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.callback.DoubleCellFactory;
import de.talnoren.util.gui.callback.IntegerCellFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ColorPickerBuilder;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.SplitPaneBuilder;
import javafx.scene.control.Tab;
import javafx.scene.control.TabBuilder;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;

import org.controlsfx.dialog.Dialog;

public class SheetTab extends Tab {
    
    /**
     * Display labels of the fourteen table columns, listed in the same order as the table's
     * columns and the fit group's sub-columns, and in the same order as the settings keys read in
     * configureColumnVisibilities.
     */
    public static final String[] TABLE_COLUMNS = {"ID", "Name", "Size",
        "Minimum", "Maximum", "Range", "Average", "Deviation", "Fit, Formula",
        "Fit, Constants", "Fit, Parameters", "Fit, Weighting",
        "Fit, Goodness", "Fit, Deviation"};
    
    /**
     * The sheet is used directly as the table's item list and streamed as a sequence of
     * VirtualSeries, so adding or removing series in it changes the rows shown.
     */
    private Sheet relatedSheet;
    private TableView<VirtualSeries> seriesView;
    private TableColumn<VirtualSeries, Long> idColumn;
    private TableColumn<VirtualSeries, String> nameColumn;
    private TableColumn<VirtualSeries, String> formulaColumn;
    private TableColumn<VirtualSeries, Integer> sizeColumn;
    /**
     * A group header with no value factory of its own; configureFitColumns fills it with one
     * sub-column per constant symbol found in the sheet's fittings.
     */
    private TableColumn<VirtualSeries, Double> constantsColumn;
    /**
     * A group header like constantsColumn, filled by configureFitColumns with one sub-column per
     * parameter symbol.
     */
    private TableColumn<VirtualSeries, Double> parametersColumn;
    private TableColumn<VirtualSeries, Double> minColumn;
    private TableColumn<VirtualSeries, Double> averageColumn;
    private TableColumn<VirtualSeries, Double> devColumn;
    private TableColumn<VirtualSeries, Double> maxColumn;
    private TableColumn<VirtualSeries, Double> rangeColumn;
    private TableColumn<VirtualSeries, Double> chiColumn;
    private TableColumn<VirtualSeries, Double> deviationColumn;
    private TableColumn<VirtualSeries, double[]> weightingColumn;
    /**
     * Groups the six fitting columns under one "Fit" header; it has no cell values itself.
     */
    private TableColumn<VirtualSeries, Object> fitColumn;
    /**
     * Holds the fixed "Series" chart tab plus one closable tab per Mean and per Histogram of the
     * sheet.
     */
    private TabPane chartPane;
    private InfoBar statusBar;
    private SeriesChart seriesChart;
    /**
     * A 12 by 12 square styled with the sheet color and used as this tab's graphic; the color
     * listener in configureListeners restyles it.
     */
    private StackPane colorIcon;
    private SplitPane splitPane;
    
    /**
     * Wires the tab to the sheet; configureControls must run first because each later step reads
     * the fields it creates.
     */
    public SheetTab(Sheet sheet) {
        this.relatedSheet = sheet;
        configureControls();
        configureFitColumns();
        configureColumnVisibilities();
        configureHistograms();
        configureMeans();
        configureContextMenu();
        configureListeners();
        // Registers the table's selection model with GuiMgr under this sheet, so code outside this
        // tab can reach the selected series.
        GuiMgr.getInstance().addSelectionModel(sheet, seriesView.getSelectionModel());
        // Selecting the first row gives the series chart a selected series to draw before refresh
        // is called.
        seriesView.getSelectionModel().selectFirst();
        seriesChart.refresh();
    }
    
    /**
     * Creates every column, the table, the series chart, the split pane, the status bar and the
     * color icon, and sets the tab content.
     */
    private void configureControls() {
        // basic series columns
        idColumn = TableColumnBuilder.<VirtualSeries, Long>create().text("ID")
                .minWidth(50d).cellValueFactory(new IdCellValueFactory())
                .cellFactory(new IdCellFactory()).build();
        // The natural comparator sorts names by their embedded numbers, so "ROI2" sorts before
        // "ROI10" rather than after it.
        nameColumn = TableColumnBuilder.<VirtualSeries, String>create().text("Name")
                .minWidth(50d)
                .cellValueFactory(new PropertyValueFactory("name"))
                .comparator(new NaturalStringComparator()).build();
        sizeColumn = TableColumnBuilder.<VirtualSeries, Integer>create().text("Size")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("size"))
                .cellFactory(new IntegerCellFactory<VirtualSeries>()).build();
        minColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Min.")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("minimum"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        averageColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Avg.")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("average"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        devColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Dev.")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("deviation"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        maxColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Max.")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("maximum"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        // The "Range" column reads the series property named "yRange", not "range".
        rangeColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Range")
                .minWidth(50d).cellValueFactory(new PropertyValueFactory("yRange"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        
        // fitting columns
        formulaColumn = TableColumnBuilder.<VirtualSeries, String>create().text("Formula")
                .minWidth(50d).cellValueFactory(new FittingCellValueFactory<String>("formula"))
                .cellFactory(new FormulaCellFactory()).build();
        // Constants and Parameters are bare headers here; their sub-columns are added later by
        // configureFitColumns.
        constantsColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Constants").build();
        parametersColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Parameters").build();
        weightingColumn = TableColumnBuilder.<VirtualSeries, double[]>create().text("Weighting")
                .minWidth(50d).cellValueFactory(new FittingCellValueFactory<double[]>("weighting"))
                .cellFactory(new WeightingCellFactory()).build();
        chiColumn = TableColumnBuilder.<VirtualSeries, Double>create().text("Goodness")
                .minWidth(50d).cellValueFactory(new FittingCellValueFactory<Double>("goodness"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        deviationColumn = TableColumnBuilder.<VirtualSeries, Double>create()
                .text("Deviation").minWidth(50d)
                .cellValueFactory(new FittingCellValueFactory<Double>("deviation"))
                .cellFactory(new DoubleCellFactory<VirtualSeries>()).build();
        fitColumn = TableColumnBuilder.<VirtualSeries, Object>create().text("Fit").columns(formulaColumn,
                constantsColumn, parametersColumn, weightingColumn,
                chiColumn, deviationColumn).build();
        // Unconstrained resizing lets the columns grow beyond the table's width and scroll, and a
        // minimum width of zero lets the split divider collapse the table completely.
        seriesView = TableViewBuilder.<VirtualSeries>create().items(relatedSheet).columns(idColumn,
                nameColumn, sizeColumn, minColumn, maxColumn, rangeColumn,
                averageColumn, devColumn, fitColumn)
                .columnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY)
                .minWidth(0d).build();
        // Multiple selection lets the context-menu actions and the series chart work on several
        // series at once.
        seriesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        // The chart receives the live list of selected items, not a copy, so it sees every
        // selection change.
        seriesChart = new SeriesChart(new NumberAxis(), new NumberAxis(),
                relatedSheet, seriesView.getSelectionModel().getSelectedItems());
        Tab seriesTab = new Tab();
        TabBuilder.create().text("Series").closable(false).content(seriesChart)
                .graphic(new ImageView("de/talnoren/nanocalc/res/chart_series.png")).applyTo(seriesTab);
        chartPane = new TabPane();
        chartPane.getTabs().add(seriesTab);
        // Every chart tab is closable by policy, but the Series tab opts out with closable(false),
        // so only mean and histogram tabs get a close button.
        chartPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        splitPane = SplitPaneBuilder.create().items(seriesView, chartPane)
                .focusTraversable(false).build();
        // Places the divider at one third of the width, giving the table a third and the charts
        // two thirds.
        splitPane.setDividerPosition(0, 0.333d);
        // Lets the split pane take all spare height in the VBox, so the status bar keeps its own
        // height at the bottom.
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        statusBar = new InfoBar(this);
        colorIcon = StackPaneBuilder.create()
                .style(NanocalcUtils.getColoredStyle(relatedSheet.getColor()))
                .prefHeight(12d).prefWidth(12d).build();
        setGraphic(colorIcon);
        setContent(VBoxBuilder.create().children(splitPane, statusBar).build());
    }
    
    /**
     * Adds a chart tab for each mean that already exists; means added later reach
     * addMeanCalculation through the listener in configureListeners.
     */
    private void configureMeans() {
        relatedSheet.getMeans().stream().forEach((Mean mean) -> {
            addMeanCalculation(mean);
        });
    }
    
    /**
     * Adds a chart tab for each histogram that already exists; later additions are handled by the
     * histogram list listener.
     */
    private void configureHistograms() {
        relatedSheet.getHistograms().stream().forEach((Histogram histo) -> {
            addHistogram(histo);
        });
    }
    
    /**
     * Sets two menus: one on the table for actions on the selected series, and one on the tab
     * itself for actions on the whole sheet.
     */
    private void configureContextMenu() {
        seriesView.setContextMenu(ContextMenuBuilder.create().items(
                MenuItemBuilder.create().text("Invert Selection")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/select_all.png"))
                .onAction(event -> {
                    // unselected rows keep their index, selected ones stay -1
                    int[] indices = new int[relatedSheet.size()];
                    // Example with four rows where rows 0 and 2 are selected: the array ends up as
                    // -1, 1, -1, 3, and after clearing only rows 1 and 3 are selected.
                    Arrays.fill(indices, -1);
                    for (int i = 0; i < relatedSheet.size(); i++) {
                        if (!seriesView.getSelectionModel().isSelected(i)) {
                            indices[i] = i;
                        }
                    }
                    seriesView.getSelectionModel().clearSelection();
                    // The selection model skips indices outside the row range, so passing -1 as
                    // the first index and as filler selects only the listed rows.
                    seriesView.getSelectionModel().selectIndices(-1, indices);
                }).build(),
                MenuItemBuilder.create().text("Select All")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/select_all.png"))
                .onAction(event -> {
                    seriesView.getSelectionModel().selectAll();
                }).build(),
                MenuItemBuilder.create().text("Filter")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/filter.png"))
                .onAction(event -> {
                    // The filter dialog gets both the sheet and the table, so it can read the
                    // series and change which rows are selected.
                    Filter.showDialog(getTabPane().getScene().getWindow(), relatedSheet, seriesView);
                }).build(),
                new SeparatorMenuItem(),
                MenuItemBuilder.create().text("Rename Selected Series")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/rename_series.png"))
                .onAction(event -> {
                    renameSelected();
                }).build(),
                MenuItemBuilder.create().text("Remove Selected Series")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/remove_series.png"))
                .onAction(event -> {
                    removeSelected();
                }).build(),
                MenuItemBuilder.create().text("Combine Selected Series")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/combine_series.png"))
                .onAction(event -> {
                    combineSelected();
                }).build(),
                MenuItemBuilder.create().text("Copy Selected Series to...")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/copy_series.png"))
                .onAction(event -> {
                    copySelected();
                }).build(),
                new SeparatorMenuItem(),
                MenuItemBuilder.create().text("Manipulate Selected Series...")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/manipulate.png"))
                .onAction(event -> {
                    manipulateSelected();
                }).build()
        ).build());
        ColorPicker picker = ColorPickerBuilder.create().disable(true).build();
        picker.valueProperty().bindBidirectional(relatedSheet.colorProperty());
        // Each sheet-level entry is handled by one of the inner event classes below, which all use
        // relatedSheet and the window of the owning tab pane.
        setContextMenu(ContextMenuBuilder.create().items(
                MenuItemBuilder.create().text("Rename")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/rename_sheet.png"))
                .onAction(new RenameEvent()).build(),
                MenuItemBuilder.create().text("Remove")
                .onAction(new CloseEvent())
                .graphic(new ImageView("/de/talnoren/nanocalc/res/remove_sheet.png")).build(),
                MenuItemBuilder.create().text("Copy")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/copy_sheet.png"))
                .onAction(new CopyEvent()).build(),
                new SeparatorMenuItem(),
                MenuItemBuilder.create().text("Export to CSV File")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/export_csv.png"))
                .onAction(new ExportCsvEvent()).build(),
                MenuItemBuilder.create().text("Export to XLS File")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/export_xls.png"))
                .onAction(new ExportXlsEvent()).build(),
                new SeparatorMenuItem(),
                MenuItemBuilder.create().text("Properties")
                .graphic(new ImageView("/de/talnoren/nanocalc/res/project_props.png"))
                .onAction(new PropertiesEvent()).build()
        ).build());
    }
    
    /**
     * Attaches the bindings and listeners that keep the tab in step with the sheet after
     * construction.
     */
    private void configureListeners() {
        // Binding the tab text to the sheet name means RenameEvent only has to set the name on the
        // sheet.
        textProperty().bind(relatedSheet.nameProperty());
        // Asks before closing; on yes GuiMgr removes the tab, and on no consuming the event keeps
        // the tab open.
        setOnCloseRequest(event -> {
            if (DialogUtils.showYesNo(getTabPane().getScene().getWindow(),
                    "Do you really want to remove \"" + relatedSheet + "\"?") == Dialog.Actions.YES) {
                GuiMgr.getInstance().removeTab(this);
            } else {
                event.consume();
            }
        });
        // Connects the table's rows to the series chart through NanocalcUtils.
        NanocalcUtils.linkTableToChart(seriesView, seriesChart);
        relatedSheet.colorProperty().addListener((observable,
                oldValue, newValue) -> {
            // Restyles the icon from the sheet's current color whenever the color property
            // changes.
            colorIcon.setStyle(NanocalcUtils.getColoredStyle(relatedSheet.getColor()));
        });
        // new mean calculations
        relatedSheet.getMeans().addListener((ListChangeListener.Change<? extends Mean> change) -> {
            // A single change can hold several sub-changes, so each is visited with next(); only
            // additions are handled, since removals happen through the close handler of the chart
            // tab.
            while (change.next()) {
                if (change.wasAdded()) {
                    change.getAddedSubList().stream().forEach((Mean mean) -> {
                        addMeanCalculation(mean);
                    });
                }
            }
        });
        // new histograms
        relatedSheet.getHistograms().addListener((ListChangeListener.Change<? extends Histogram> change) -> {
            // Same pattern as the mean listener: every histogram added to the sheet gets its own
            // chart tab.
            while (change.next()) {
                if (change.wasAdded()) {
                    change.getAddedSubList().stream().forEach((Histogram histo) -> {
                        addHistogram(histo);
                    });
                }
            }
        });
    }
    
    /**
     * Updates the fit table columns of this sheet according to the formula used
     * by each of its containing series.
     */
    void configureFitColumns() {
        // Clearing the sub-columns first makes this method rebuild them from scratch, so it can be
        // called again after fittings change.
        constantsColumn.getColumns().clear();
        parametersColumn.getColumns().clear();
        final List<String> addedFormulas = new ArrayList();
        final List<String> addedConst = new ArrayList();
        final List<String> addedParam = new ArrayList();
        // The stream takes one series at a time through the whole pipeline, so a formula recorded
        // in the final forEach already filters out later series that use the same formula.
        relatedSheet.stream().filter(VirtualSeries::hasFitting)
                .filter(series -> !addedFormulas.contains(series.getFitting().getFormula()))
                .map(series -> {
                    // Example: formula A uses constants a and b and formula B uses b and c; a and
                    // b are added for A, only c for B, giving columns a, b, c.
                    for (Fitting.Constant constant : series.getFitting().getConstants()) {
                        if (!addedConst.contains(constant.getSymbol())) {
                            constantsColumn.getColumns().add(TableColumnBuilder.<VirtualSeries, Double>create()
                                    .cellValueFactory(new ConstantCellValueFactory(constant.getSymbol()))
                                    .cellFactory(new DoubleCellFactory<VirtualSeries>())
                                    .text(constant.getSymbol()).minWidth(50d).build());
                            addedConst.add(constant.getSymbol());
                        }
                    }
                    return series;
                }).map(series -> {
                    // Parameter columns are collected the same way, by symbol, so a symbol shared
                    // by several formulas gets one column.
                    for (Fitting.Parameter parameter : series.getFitting().getParameters()) {
                        if (!addedParam.contains(parameter.getSymbol())) {
                            parametersColumn.getColumns().add(TableColumnBuilder.<VirtualSeries, Double>create()
                                    .cellValueFactory(new ParameterCellValueFactory(parameter.getSymbol()))
                                    .cellFactory(new DoubleCellFactory<VirtualSeries>())
                                    .text(parameter.getSymbol()).minWidth(50d).build());
                            addedParam.add(parameter.getSymbol());
                        }
                    }
                    return series;
                }).forEach((series) -> {
                    // Recording the formula only after both column passes means each distinct
                    // formula's symbols are scanned once.
                    addedFormulas.add(series.getFitting().getFormula());
                });
        // A new column is visible. It takes its group's visibility, so a hidden group hides it.
        constantsColumn.getColumns().forEach(column -> column.setVisible(constantsColumn.isVisible()));
        parametersColumn.getColumns().forEach(column -> column.setVisible(parametersColumn.isVisible()));
        // An empty group header is shrunk to zero width so it takes no space in the table.
        if (constantsColumn.getColumns().isEmpty()) {
            constantsColumn.setMinWidth(0);
            constantsColumn.setPrefWidth(0);
        }
        if (parametersColumn.getColumns().isEmpty()) {
            parametersColumn.setMinWidth(0);
            parametersColumn.setPrefWidth(0);
        }
    }
    
    /**
     * Updates the visibility of all table columns according to the user
     * settings.
     */
    void configureColumnVisibilities() {
        // Each column's visibility comes from a boolean setting whose key is "table_column."
        // followed by the column's name.
        final SettingsMap settings = DataMgr.getInstance().getSettings();
        idColumn.setVisible(settings.get("table_column.id").toBool());
        nameColumn.setVisible(settings.get("table_column.name").toBool());
        sizeColumn.setVisible(settings.get("table_column.size").toBool());
        minColumn.setVisible(settings.get("table_column.minimum").toBool());
        maxColumn.setVisible(settings.get("table_column.maximum").toBool());
        rangeColumn.setVisible(settings.get("table_column.range").toBool());
        averageColumn.setVisible(settings.get("table_column.average").toBool());
        devColumn.setVisible(settings.get("table_column.deviation").toBool());
        formulaColumn.setVisible(settings.get("table_column.fit_formula").toBool());
        constantsColumn.setVisible(settings.get("table_column.fit_constants").toBool());
        parametersColumn.setVisible(settings.get("table_column.fit_parameters").toBool());
        weightingColumn.setVisible(settings.get("table_column.fit_weighting").toBool());
        chiColumn.setVisible(settings.get("table_column.fit_goodness").toBool());
        deviationColumn.setVisible(settings.get("table_column.fit_deviation").toBool());
    }
    
    /**
     * Adds a new chart for the specified <code>Mean</code> calculation.
     *
     * @param mean New <code>Mean</code> object
     */
    private void addMeanCalculation(Mean mean) {
        // Each mean gets its own MeanChart with new axes, drawn from the sheet and that mean.
        MeanChart meanChart = new MeanChart(new NumberAxis(), new NumberAxis(),
                relatedSheet, mean);
        Tab meanTab = new Tab();
        TabBuilder.create().closable(true).content(meanChart)
                .graphic(new ImageView("de/talnoren/nanocalc/res/chart_mean.png"))
                .text(mean.getType()).applyTo(meanTab);
        // Closing asks first; on yes the mean is removed from the sheet and the tab closes, and on
        // no the event is consumed so both stay.
        meanTab.setOnCloseRequest(event -> {
            if (DialogUtils.showYesNo(getTabPane().getScene().getWindow(), "Do you really want to remove this mean calculation?") == Dialog.Actions.YES) {
                relatedSheet.getMeans().remove(mean);
            } else {
                event.consume();
            }
        });
        // The new tab is appended after the existing chart tabs.
        chartPane.getTabs().add(meanTab);
    }
    
    /**
     * Adds a new chart for the specified <code>Histogram</code> calculation.
     *
     * @param histo New <code>Histogram</code> object
     */
    private void addHistogram(Histogram histo) {
        // Each histogram gets its own HistogramChart with new axes, drawn from the sheet and that
        // histogram.
        HistogramChart histoChart = new HistogramChart(new NumberAxis(), new NumberAxis(),
                relatedSheet, histo);
        Tab histoTab = new Tab();
        TabBuilder.create().closable(true).content(histoChart)
                .graphic(new ImageView("de/talnoren/nanocalc/res/chart_histogram.png"))
                .text(histo.getType()).applyTo(histoTab);
        // On yes the histogram leaves the sheet and the tab closes; on no the event is consumed
        // and the tab stays.
        histoTab.setOnCloseRequest(event -> {
            if (DialogUtils.showYesNo(getTabPane().getScene().getWindow(),
                    "Do you really want to remove this histogram?") == Dialog.Actions.YES) {
                relatedSheet.getHistograms().remove(histo);
            } else {
                event.consume();
            }
        });
        chartPane.getTabs().add(histoTab);
    }
    
    /**
     * With no selection only a notice is shown; otherwise the confirmation states how many series
     * will be removed.
     */
    public void removeSelected() {
        if (seriesView.getSelectionModel().getSelectedItems().isEmpty()) {
            DialogUtils.showInformation(getTabPane().getScene().getWindow(), "No series have been selected.");
        } else if (DialogUtils.showYesNo(getTabPane().getScene().getWindow(),
                "Do you really want to remove the "
                + seriesView.getSelectionModel().getSelectedItems().size()
                + " selected series?") == Dialog.Actions.YES) {
            // A snapshot of the selection is passed, so the list handed to GuiMgr does not change
            // while series are removed from the sheet and the selection follows.
            GuiMgr.getInstance().removeSeries(relatedSheet,
                    new ArrayList(seriesView.getSelectionModel().getSelectedItems()));
        }
    }
    
    /**
     * A cancelled input dialog returns null and leaves every name as it was.
     */
    public void renameSelected() {
        if (seriesView.getSelectionModel().getSelectedItems().isEmpty()) {
            DialogUtils.showInformation(getTabPane().getScene().getWindow(), "No series have been selected.");
        } else {
            String newName = DialogUtils.showInput(getTabPane().getScene().getWindow(),
                    "Enter new name pattern for selected series:",
                    "Use zeros, e.g. \" ROI000 \", for automatic numeration");
            if (newName != null) {
                int counter = 0;
                for (VirtualSeries series : seriesView.getSelectionModel().getSelectedItems()) {
                    // A pattern ending in "0" is numbered, with the counter starting at 0 and
                    // going up by one per selected series in selection order; any other pattern
                    // gives every selected series the same name.
                    if (newName.endsWith("0")) {
                        series.setName(GuiUtils.getIntegerFormat(newName).format(counter++));
                    } else {
                        series.setName(newName);
                    }
                }
            }
        }
    }
    
    /**
     * Copy, manipulate and combine all share this check, and their dialogs receive the live
     * selected items of the table.
     */
    public void copySelected() {
        if (seriesView.getSelectionModel().getSelectedItems().isEmpty()) {
            DialogUtils.showInformation(getTabPane().getScene().getWindow(), "No series have been selected.");
        } else {
            CopySeries.showDialog(getTabPane().getScene().getWindow(), relatedSheet, seriesView.getSelectionModel().getSelectedItems());
        }
    }
    
    public void manipulateSelected() {
        if (seriesView.getSelectionModel().getSelectedItems().isEmpty()) {
            DialogUtils.showInformation(getTabPane().getScene().getWindow(), "No series have been selected.");
        } else {
            Manipulation.showDialog(getTabPane().getScene().getWindow(), relatedSheet, seriesView.getSelectionModel().getSelectedItems());
        }
    }
    
    public void combineSelected() {
        if (seriesView.getSelectionModel().getSelectedItems().isEmpty()) {
            DialogUtils.showInformation(getTabPane().getScene().getWindow(), "No series have been selected.");
        } else {
            CombineSeries.showDialog(getTabPane().getScene().getWindow(), relatedSheet, seriesView.getSelectionModel().getSelectedItems());
        }
    }
    
    public Sheet getSheet() {
        return relatedSheet;
    }
    
    /**
     * Returns the table's selection model, the same one registered with GuiMgr in the constructor.
     */
    public TableView.TableViewSelectionModel<VirtualSeries> getSelectionModel() {
        return seriesView.getSelectionModel();
    }
    
    /**
     * Redraws only the series chart; the mean and histogram charts are not refreshed here.
     */
    public void refreshChart() {
        seriesChart.refresh();
    }
    
    /**
     * Handles the "Remove" menu entry; unlike the close request in configureListeners there is no
     * event to consume, so a "no" answer simply does nothing.
     */
    private class CloseEvent implements EventHandler {
        
        @Override
        public void handle(Event event) {
            if (DialogUtils.showYesNo(getTabPane().getScene().getWindow(),
                    "Do you really want to remove \"" + relatedSheet + "\"?") == Dialog.Actions.YES) {
                GuiMgr.getInstance().removeTab(SheetTab.this);
            }
        }
        
    }
    
    private class PropertiesEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(ActionEvent event) {
            // The properties dialog is given the position of this tab within its tab pane.
            ProjectProperties.showDialog(getTabPane().getScene().getWindow(),
                    getTabPane().getTabs().indexOf(SheetTab.this));
        }
        
    }
    
    private class ExportXlsEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(ActionEvent event) {
            // The file chooser offers the Excel filter and an all-files filter; a cancelled
            // chooser returns null and nothing is exported.
            File file = GuiMgr.getInstance().getFile("Export as XLS",
                    GuiMgr.SAVE_FILE, getTabPane().getScene().getWindow(),
                    IOUtils.getExcelFilter(), IOUtils.getAllFilter());
            if (file != null) {
                // The export runs as the task returned by PersistencyMgr, with a progress dialog
                // over the window.
                DialogUtils.showProgress(getTabPane().getScene().getWindow(),
                        "Exporting " + relatedSheet,
                        PersistencyMgr.getInstance().exportSheetAsXls(relatedSheet, file));
            }
        }
        
    }
    
    private class ExportCsvEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(ActionEvent event) {
            // Same flow as the XLS export, using the CSV filter and the CSV export task.
            File file = GuiMgr.getInstance().getFile("Export as CSV",
                    GuiMgr.SAVE_FILE, getTabPane().getScene().getWindow(),
                    IOUtils.getCsvFilter(), IOUtils.getAllFilter());
            if (file != null) {
                DialogUtils.showProgress(getTabPane().getScene().getWindow(), "Exporting " + relatedSheet,
                        PersistencyMgr.getInstance().exportSheetAsCsv(relatedSheet, file));
            }
        }
        
    }
    
    private class CopyEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(ActionEvent event) {
            // Copying the sheet is a task from DataMgr shown with a progress dialog.
            DialogUtils.showProgress(getTabPane().getScene().getWindow(), "Copying sheet " + relatedSheet,
                    DataMgr.getInstance().copySheet(relatedSheet));
        }
        
    }
    
    private class RenameEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(ActionEvent event) {
            // Only a non-null answer renames the sheet, and the bound tab text changes with it.
            String newName = DialogUtils.showInput(getTabPane().getScene().getWindow(), "Enter new name for \"" + relatedSheet + "\":");
            if (newName != null) {
                relatedSheet.setName(newName);
            }
        }
        
    }
    
}
