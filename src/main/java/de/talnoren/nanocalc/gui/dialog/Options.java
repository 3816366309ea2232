/*
 * Builds and runs the modal options dialog: getParent() creates the page buttons and the outer
 * layout, configureParent() builds six pages of controls, configureListeners() wires the controls
 * that depend on each other, and configureControls() loads every control from the SettingsMap. All
 * six pages sit stacked in one StackPane, and each is visible only while its toggle button is
 * selected. OkEvent parses and checks the fields and writes them back into the settings one key at
 * a time. A background Updater task ticks about once a second to refresh the next-update label
 * and, every fifth tick, the memory and cache strip charts. Reset, Restore Settings and the Clear
 * buttons change settings or lists at once rather than waiting for OK.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.gui.SheetTab;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.nanocalc.plugin.Plugin;
import de.talnoren.nanocalc.plugin.PluginMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.cache.Cache;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.chart.StripChart;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ColorPickerBuilder;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.HyperlinkBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioButtonBuilder;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPaneBuilder;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleButtonBuilder;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToggleGroupBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneBuilder;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.dialog.Dialog;

import static de.talnoren.nanocalc.util.NanocalcUtils.STD_DECIMAL_SEPARATORS;
import static de.talnoren.nanocalc.util.NanocalcUtils.toNumber;
import static de.talnoren.nanocalc.util.NanocalcUtils.Separator.COMMA;
import static de.talnoren.nanocalc.util.NanocalcUtils.Separator.NEWLINE;
import static de.talnoren.nanocalc.util.NanocalcUtils.Separator.PERIOD;
import static de.talnoren.nanocalc.util.NanocalcUtils.Separator.SEMICOLON;
import static de.talnoren.nanocalc.util.NanocalcUtils.Separator.TAB;
import static de.talnoren.util.OSUtils.FREE_RAM;
import static de.talnoren.util.OSUtils.MAX_RAM;
import static de.talnoren.util.OSUtils.OS_FREE_RAM;
import static de.talnoren.util.OSUtils.OS_TOTAL_RAM;
import static de.talnoren.util.OSUtils.TOTAL_RAM;
import static de.talnoren.util.gui.GuiUtils.COLOR_STYLES;
import static de.talnoren.util.gui.GuiUtils.LINE_STYLES;
import static de.talnoren.util.gui.GuiUtils.SHAPE_STYLES;
import static de.talnoren.util.gui.GuiUtils.STD_HGAP;
import static de.talnoren.util.gui.GuiUtils.STD_INSETS;
import static de.talnoren.util.gui.GuiUtils.STD_VGAP;
import static de.talnoren.util.gui.GuiUtils.WIDE_GAP;

/**
 * Options dialog.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Options extends AbstractDialog {

    // Settings map obtained from DataMgr in getParent(); configureControls() reads every control's
    // value from it, and OkEvent, Reset and Restore Settings write into it.
    private SettingsMap settings;
    // Series cache whose current size and maximum size feed the cache slot chart in
    // updateCharts().
    private Cache seriesCache;
    // Background task that refreshes the next-update label and the charts; configureControls()
    // replaces it on each call and onCloseRequest() cancels it.
    private Updater updateTimer;
    // Holds the six page buttons so that at most one is selected; the listener in
    // configureListeners() keeps it from being left with none.
    private ToggleGroup toggleGroup;
    // One button per page; the visibility of each page's scroll pane is bound to its button's
    // selected property.
    private ToggleButton uiButton, dataButton, chartButton, performanceButton, notifyButton, pluginButton;
    // Holds all six page scroll panes stacked on top of each other; the bound visibility shows the
    // page of the selected button.
    private StackPane content;
    // interface
    private CheckBox ui_titleBox, info_panelBox;
    // Selected from files.mode by configureControls(); a ToggleGroup built in configureParent()
    // keeps them exclusive, but the group itself is not kept.
    private RadioButton files_allRadio, files_projectRadio, files_otherRadio;
    // One check box per entry of SheetTab.TABLE_COLUMNS, in the same order; each maps to a
    // table_column.* key derived from the column name.
    private CheckBox[] ui_tableColumns = new CheckBox[SheetTab.TABLE_COLUMNS.length];
    // data
    private ChoiceBox<String> data_csvType;
    // The three separator boxes are disabled and only show the separators that the listener
    // derives from data_csvType; OkEvent stores none of them.
    private ChoiceBox<NanocalcUtils.Separator> data_csvColumnSep;
    private ChoiceBox<NanocalcUtils.Separator> data_csvLineSep;
    private ChoiceBox<NanocalcUtils.Separator> data_csvDecSep;
    // Text form of data.view_count; OkEvent parses it back and rejects input that toNumber()
    // cannot parse.
    private TextField data_viewCount;
    // charts
    private TextField chart_shapeSize;
    // Sized from COLOR_STYLES; box i stands for COLOR_STYLES[i] and LINE_STYLES[i] and for index i
    // of the chart.colors Boolean array.
    private CheckBox[] chart_colors = new CheckBox[GuiUtils.COLOR_STYLES.length];
    private ToggleGroup chart_histoToggleGroup;
    // Sized from DEFAULT_COLORS but drawn with COLOR_STYLES[i]; the index of the selected radio is
    // stored as histogram.color.
    private RadioButton[] chart_histoColors = new RadioButton[GuiUtils.DEFAULT_COLORS.length];
    // Box i stands for SHAPE_STYLES[i] and for index i of the chart.shapes Boolean array.
    private CheckBox[] chart_shapes = new CheckBox[GuiUtils.SHAPE_STYLES.length];
    private ColorPicker chart_heatColor;
    // Columns, rows and intensity are plain text fields that OkEvent parses to integers before
    // storing the heatchart.* keys.
    private TextField chart_heatColumns;
    private TextField chart_heatRows;
    private TextField chart_heatIntensity;
    // performance
    private TextField perf_seriesCount, perf_pointCount, perf_cacheSize;
    // statistics
    private StripChart.Data memData_totalUsed, memData_totalFree, memData_totalJvm, memData_sysFree;
    private StripChart.Data memData_jvmFree, memData_jvmUsed, memData_jvmMax, cacheData_free, cacheData_used;
    // notify
    private Label notify_nextCheck;
    private CheckBox notify_updatesBox;
    // Enabled only while notify_updatesBox is checked, through the listener in
    // configureListeners().
    private RadioButton notify_immediateRadio, notify_threeDaysRadio, notify_weekRadio, notify_twoWeeksRadio;
    private RadioButton notify_ask, notify_download;
    // plug-ins
    private VBox pluginPane;

    // Opens the dialog modal to the owner window in utility style and blocks until it is closed.
    public static void showDialog(Window owner) {
        new Options(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }

    // settings is assigned only in getParent(), yet it is read right after super(), so the
    // superclass constructor is expected to have called getParent() by then. The three calls below
    // must keep their order: configureParent() creates the page controls, configureListeners()
    // attaches listeners to them, and configureControls() then sets values, so the listeners
    // already react to the loaded values.
    public Options(Modality modality, Window owner, StageStyle style) {
        super(modality, owner, style);
        setTitle("Options");
        setMinWidth(600d);
        setMinHeight(400d);
        // Restores the size that onCloseRequest() saved when the dialog was last closed.
        setWidth(settings.get("ui.options_width").toDouble());
        setHeight(settings.get("ui.options_height").toDouble());

        configureParent();
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent() {
        // Fetched here because the constructor reads settings right after super(); the page
        // buttons, toggleGroup and content made here are then used by configureParent() and
        // configureControls().
        settings = DataMgr.getInstance().getSettings();
        seriesCache = PersistencyMgr.getInstance().getSeriesCache();

        uiButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_interface.png"))
                .tooltip(new Tooltip("Interface")).build();
        dataButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_data.png"))
                .tooltip(new Tooltip("Data")).build();
        chartButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_charts.png"))
                .tooltip(new Tooltip("Charts and Plotting")).build();
        performanceButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_performance.png"))
                .tooltip(new Tooltip("Performance")).build();
        notifyButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_notify.png"))
                .tooltip(new Tooltip("Notifications")).build();
        pluginButton = ToggleButtonBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/options_plugins.png"))
                .tooltip(new Tooltip("Plug-ins")).build();

        // The same six buttons, in the same order, are laid out here and put into toggleGroup;
        // configureControls() selects getToggles().get(0), which is uiButton.
        HBox toggleControls = HBoxBuilder.create().spacing(STD_HGAP).children(
                uiButton, dataButton, chartButton, performanceButton, notifyButton, pluginButton
        ).padding(new Insets(14d, 0d, 14d, 0d)).alignment(Pos.CENTER).build();
        toggleGroup = ToggleGroupBuilder.create().toggles(
                uiButton, dataButton, chartButton, performanceButton, notifyButton, pluginButton
        ).build();

        // Starts empty; configureParent() adds the six page scroll panes. A minimum height of 0
        // with Vgrow ALWAYS lets this region take the leftover height and shrink below its
        // content's preferred height, so scrolling is left to the inner ScrollPanes.
        content = StackPaneBuilder.create()
                .padding(new Insets(0d, 24d, 0d, 24d))
                .minHeight(0d).build();
        VBox.setVgrow(content, Priority.ALWAYS);

        // Stacks the page buttons, the pages, the restart hint and the button row. defaultButton
        // makes Enter trigger OK and cancelButton makes Escape trigger Cancel.
        return VBoxBuilder.create().spacing(STD_VGAP).children(
                toggleControls,
                new Separator(),
                content,

                StackPaneBuilder.create()
                        .padding(new Insets(14d, 14d, 0d, 14d))
                        .children(
                                LabelBuilder.create()
                                        .graphic(new ImageView("/de/talnoren/nanocalc/res/exclam_mark.png"))
                                        .text("The program needs to be restarted for some settings to apply. Some UI elements might need to be refreshed manually.")
                                        .wrapText(true)
                                        .build()
                        ).build(),

                new Separator(),

                HBoxBuilder.create().spacing(STD_HGAP).children(
                        ButtonBuilder.create().text("Reset").onAction(new ResetEvent()).tooltip(new Tooltip("Resets all settings to default values.")).build(),
                        ButtonBuilder.create().text("OK").onAction(new OkEvent()).defaultButton(true).build(),
                        ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()
                ).alignment(Pos.CENTER_RIGHT).padding(new Insets(16d, 14d, 14d, 0d)).build()
        ).build();
    }

    // Saves the current window size under the keys the constructor reads, then stops the Updater
    // so its loop ends together with the dialog.
    @Override
    protected void onCloseRequest(WindowEvent t) {
        // store options dialog size
        settings.put("ui.options_width", getWidth());
        settings.put("ui.options_height", getHeight());
        // Task.cancel() interrupts the Updater's thread, which ends its wait(1000) early, so the
        // loop stops without waiting out the rest of the second.
        updateTimer.cancel();
    }

    // Creates the controls and layout of all six pages; the controls get their values later in
    // configureControls().
    private void configureParent() {
        /* interface --------------------------------- */
        ui_titleBox = new CheckBox("Show project path in window title.");
        info_panelBox = new CheckBox("Show info panel when no project is loaded.");
        files_allRadio = new RadioButton("Show all File Types");
        files_projectRadio = new RadioButton("Show Only Project Files");
        files_otherRadio = new RadioButton("Show Only Other Files");
        // The group is not stored; it only makes the three radios exclusive, and OkEvent reads
        // each radio's isSelected() directly.
        ToggleGroupBuilder.create().toggles(files_allRadio, files_projectRadio, files_otherRadio).build();

        GridPane tableColumnPane = GridPaneBuilder.create().hgap(WIDE_GAP).vgap(STD_VGAP).build();
        // Lays the check boxes out three per row: index i goes to column i % 3 and row i / 3, so
        // index 4 lands in column 1 of row 1.
        for (int i = 0; i < ui_tableColumns.length; i++) {
            ui_tableColumns[i] = new CheckBox(SheetTab.TABLE_COLUMNS[i]);
            tableColumnPane.add(ui_tableColumns[i], i % 3, i / 3);
        }

        VBox uiPane = VBoxBuilder.create().children(
                getTitledPane("General", ui_titleBox, info_panelBox),

                getTitledPane("Recent Files",
                        files_allRadio, files_projectRadio, files_otherRadio, getBlankSeparator(),
                        LabelBuilder.create().text("Clear list of recent files:").graphicTextGap(STD_HGAP)
                                .graphic(ButtonBuilder.create().text("Clear").onAction((ActionEvent event) -> {
                                    // Empties the list at once; this does not wait for OK, and
                                    // Cancel does not bring it back.
                                    DataMgr.getInstance().getRecentFiles().clear();
                                }).build())
                                .contentDisplay(ContentDisplay.RIGHT).build(),
                        getBlankSeparator(),
                        LabelBuilder.create().text("Clear project browser:").graphicTextGap(STD_HGAP)
                                .graphic(ButtonBuilder.create().text("Clear").onAction((ActionEvent event) -> {
                                    DataMgr.getInstance().getRecentProjects().clear();
                                }).build())
                                .contentDisplay(ContentDisplay.RIGHT).build()
                ),

                getTitledPane("Sheet Table Columns", tableColumnPane)
        ).spacing(WIDE_GAP).build();

        // Each page goes into its own scroll pane, and the binding shows it only while its page
        // button is selected.
        ScrollPane uiScroll = getScrollPane(uiPane);
        uiScroll.visibleProperty().bind(uiButton.selectedProperty());

        /* data -------------------------------------- */
        data_viewCount = TextFieldBuilder.create().prefWidth(75d).build();
        data_csvType = ChoiceBoxBuilder.create().items(
                FXCollections.observableArrayList("Unicode (UTF-8)", "Windows (ANSI)"))
                .prefWidth(125d).build();
        data_csvColumnSep = ChoiceBoxBuilder.create().disable(true).items(
                FXCollections.observableArrayList(TAB, SEMICOLON, COMMA))
                .prefWidth(125d).build();
        data_csvLineSep = ChoiceBoxBuilder.create().disable(true).items(
                FXCollections.observableArrayList(NEWLINE))
                .prefWidth(125d).build();
        data_csvDecSep = ChoiceBoxBuilder.create().disable(true).items(
                FXCollections.observableArrayList(STD_DECIMAL_SEPARATORS))
                .prefWidth(125d).build();

        // Labels go in column 0 and inputs in column 1, one row per CSV setting.
        GridPane csvPane = GuiUtils.getInputGridPane(1);
        csvPane.add(new Label("CSV File Format:"), 0, 0);
        csvPane.add(data_csvType, 1, 0);
        csvPane.add(new Label("CSV Column Separator:"), 0, 1);
        csvPane.add(data_csvColumnSep, 1, 1);
        csvPane.add(new Label("CSV Line Separator:"), 0, 2);
        csvPane.add(data_csvLineSep, 1, 2);
        csvPane.add(new Label("CSV Decimal Separator:"), 0, 3);
        csvPane.add(data_csvDecSep, 1, 3);

        VBox dataPane = VBoxBuilder.create().children(
                getTitledPane("Save and Restore",
                        HBoxBuilder.create().children(
                                ButtonBuilder.create().text("Save Settings").onAction(event -> {
                                    // Nothing is written if getFile() returns null.
                                    File file = GuiMgr.getInstance().getFile("Save Settings", GuiMgr.SAVE_FILE, this, IOUtils.getXmlFilter(), IOUtils.getAllFilter());
                                    if (file != null) {
                                        try {
                                            // Writes the settings map as it stands, so edits in
                                            // the dialog that were not yet confirmed with OK are
                                            // not in the file; the file name goes through
                                            // ensureFileExtension with xml first.
                                            IOUtils.xWrite(IOUtils.ensureFileExtension(file, "xml"), settings);
                                        } catch (IOException ex) {
                                            DialogUtils.showException(Options.this, "Could not save settings:\n" + ex, ex);
                                        }
                                    }
                                }).build(),
                                ButtonBuilder.create().text("Restore Settings").onAction(event -> {
                                    // Asks before restoring, because the restored values replace
                                    // current ones at once, before OK.
                                    if (DialogUtils.showYesNo(Options.this,
                                                    "Do you really want to restore the settings from a file?\n" +
                                                    "It may not be possible to restore all settings.") == Dialog.Actions.YES) {
                                        File file = GuiMgr.getInstance().getFile("Save Settings", GuiMgr.OPEN_FILE, this, IOUtils.getXmlFilter(), IOUtils.getAllFilter());
                                        if (file != null) {
                                            try {
                                                // putAll merges: keys found in the file overwrite
                                                // their current values, and keys missing from the
                                                // file keep theirs. configureControls() then reloads
                                                // every control, restarts the Updater and rebuilds
                                                // the plug-in list. If the file's root object is not
                                                // a Map, the cast fails and the catch below reports
                                                // it.
                                                settings.putAll((Map) IOUtils.xRead(file));
                                                configureControls();
                                            } catch (Exception ex) {
                                                // Inside the lambda, this still refers to the
                                                // Options instance, the same owner as Options.this
                                                // above.
                                                DialogUtils.showException(this, "Could not restore settings.\nThe file may be corrupted or faulty.", ex);
                                            }
                                        }
                                    }
                                }).build()
                        ).spacing(STD_HGAP).build()
                ),

                getTitledPane("Data Export", csvPane),

                getTitledPane("Data View",
                        LabelBuilder.create().text("Series View Count:").graphicTextGap(STD_HGAP)
                                .graphic(data_viewCount).contentDisplay(ContentDisplay.RIGHT).build()
                )
        ).spacing(WIDE_GAP).build();

        ScrollPane dataScroll = getScrollPane(dataPane);
        dataScroll.visibleProperty().bind(dataButton.selectedProperty());

        /* charts ------------------------------------- */
        chart_shapeSize = TextFieldBuilder.create().prefWidth(75d).build();
        // Explains the asterisk on the Triangle and Cross labels; it is placed below the shape
        // column.
        Label label = LabelBuilder.create().graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
                .text("* may decrease rendering performance.").wrapText(true).build();

        // Each box shows a small swatch: the style at SHAPE_STYLES[1] (labelled Square below)
        // gives its form, COLOR_STYLES[i] its color and the 0.5em padding its size.
        for (int i = 0; i < chart_colors.length; i++) {
            chart_colors[i] = CheckBoxBuilder.create().graphic(
                    StackPaneBuilder.create().style(SHAPE_STYLES[1] + COLOR_STYLES[i] + "-fx-padding: 0.5em;").build()
            ).build();
        }
        // Labels are set by fixed index, so COLOR_STYLES must have at least ten entries in this
        // order; any entry past the tenth stays unlabelled.
        chart_colors[0].setText("Red");
        chart_colors[1].setText("Yellow");
        chart_colors[2].setText("Green");
        chart_colors[3].setText("Cyan");
        chart_colors[4].setText("Blue");
        chart_colors[5].setText("Purple");
        chart_colors[6].setText("Magenta");
        chart_colors[7].setText("Gray");
        chart_colors[8].setText("Black");
        chart_colors[9].setText("White");

        // Every shape swatch uses two background layers, #666 outside and white inside, on top of
        // its SHAPE_STYLES entry.
        for (int i = 0; i < chart_shapes.length; i++) {
            chart_shapes[i] = CheckBoxBuilder.create().graphic(
                    StackPaneBuilder.create().style(SHAPE_STYLES[i] +
                                    "-fx-background-color: #666, white;" +
                                    "-fx-padding: 0.5em;").build()
            ).build();
        }
        chart_shapes[0].setText("Circle");
        chart_shapes[1].setText("Square");
        chart_shapes[2].setText("Diamond");
        chart_shapes[3].setText("Triangle*");
        chart_shapes[4].setText("Cross*");
        // Replaces the cross style so both background layers are #666 instead of #666 and white.
        chart_shapes[4].getGraphic().setStyle(
                SHAPE_STYLES[4] + "-fx-background-color: #666, #666; -fx-padding: 0.5em;");

        // Colors fill two columns (index i goes to column i % 2, row i / 2, so ten colors take
        // rows 0 to 4), column 2 holds a vertical separator, and the shapes take column 3 with one
        // per row.
        GridPane colorShapePane = GridPaneBuilder.create().hgap(WIDE_GAP).vgap(STD_VGAP).build();
        for (int i = 0; i < chart_colors.length; i++) {
            colorShapePane.add(chart_colors[i], i % 2, i / 2);
        }
        // A row span of Integer.MAX_VALUE stretches the separator across every row the grid ends
        // up with.
        colorShapePane.add(new Separator(Orientation.VERTICAL), 2, 0, 1, Integer.MAX_VALUE);
        for (int i = 0; i < chart_shapes.length; i++) {
            colorShapePane.add(chart_shapes[i], 3, i);
        }
        // Goes in column 3 just below the last shape, spans the remaining cells and sits at the
        // bottom of its cell.
        colorShapePane.add(label, 3, chart_shapes.length, Integer.MAX_VALUE, Integer.MAX_VALUE);
        GridPane.setValignment(label, VPos.BOTTOM);

        // Kept in a field, unlike the other groups, because OkEvent needs the index of its
        // selected toggle.
        chart_histoToggleGroup = new ToggleGroup();
        for (int i = 0; i < chart_histoColors.length; i++) {
            chart_histoColors[i] = RadioButtonBuilder.create().graphic(
                    StackPaneBuilder.create().style(SHAPE_STYLES[1] + COLOR_STYLES[i] + "-fx-padding: 0.5em;").build()
            ).build();
            // Toggles are added in index order, so getToggles().indexOf() in OkEvent returns the
            // same index i that configureControls() selects.
            chart_histoToggleGroup.getToggles().add(chart_histoColors[i]);
        }
        // Labels are set by fixed index, so DEFAULT_COLORS needs at least eight entries;
        // COLOR_STYLES, used for the swatches, needs at least as many as DEFAULT_COLORS.
        chart_histoColors[0].setText("Red");
        chart_histoColors[1].setText("Yellow");
        chart_histoColors[2].setText("Green");
        chart_histoColors[3].setText("Cyan");
        chart_histoColors[4].setText("Blue");
        chart_histoColors[5].setText("Purple");
        chart_histoColors[6].setText("Magenta");
        chart_histoColors[7].setText("Gray");

        GridPane histoColorPane = GridPaneBuilder.create().hgap(WIDE_GAP).vgap(STD_VGAP).build();
        for (int i = 0; i < chart_histoColors.length; i++) {
            histoColorPane.add(chart_histoColors[i], i % 2, i / 2);
        }

        chart_heatColor = ColorPickerBuilder.create().build();
        chart_heatColumns = TextFieldBuilder.create().prefWidth(75d).build();
        chart_heatRows = TextFieldBuilder.create().prefWidth(75d).build();
        chart_heatIntensity = TextFieldBuilder.create().prefWidth(75d)
                .tooltip(new Tooltip("The maximum intensity of a block is reached at this count.")).build();

        // Column constraints 1 and 3 are accessed below, so the grid must come with at least four;
        // the inputs in those columns are kept from growing wider.
        GridPane heatPane = GuiUtils.getInputGridPane(2);
        heatPane.getColumnConstraints().get(1).setHgrow(Priority.NEVER);
        heatPane.getColumnConstraints().get(3).setHgrow(Priority.NEVER);
        heatPane.add(new Label("Intensity Threshold:"), 0, 0);
        heatPane.add(chart_heatIntensity, 1, 0);
        heatPane.add(new Label("Rectangle Color:"), 0, 1);
        heatPane.add(chart_heatColor, 1, 1);
        heatPane.add(new Label("Column Count:"), 2, 0);
        heatPane.add(chart_heatColumns, 3, 0);
        heatPane.add(new Label("Row Count:"), 2, 1);
        heatPane.add(chart_heatRows, 3, 1);

        VBox chartPane = VBoxBuilder.create().children(
                getTitledPane("Shapes and Colors",
                        LabelBuilder.create().text("Shape Size (in Pixels):").graphicTextGap(STD_HGAP)
                                .graphic(chart_shapeSize).contentDisplay(ContentDisplay.RIGHT).build(),
                        colorShapePane
                ),

                getTitledPane("Histogram Colors", histoColorPane),

                getTitledPane("Heatmap", heatPane)
        ).spacing(WIDE_GAP).build();

        ScrollPane chartScroll = getScrollPane(chartPane);
        chartScroll.visibleProperty().bind(chartButton.selectedProperty());

        /* performance -------------------------------- */
        perf_seriesCount = TextFieldBuilder.create().prefWidth(75d).build();
        perf_pointCount = TextFieldBuilder.create().prefWidth(75d).build();
        perf_cacheSize = TextFieldBuilder.create().prefWidth(75d).build();

        GridPane chartPerfPane = GuiUtils.getInputGridPane(1);
        chartPerfPane.getColumnConstraints().get(1).setHgrow(Priority.NEVER);
        chartPerfPane.add(new Label("Series Render Limit:"), 0, 0);
        chartPerfPane.add(perf_seriesCount, 1, 0);
        chartPerfPane.add(new Label("Data Point Render Limit:"), 0, 1);
        chartPerfPane.add(perf_pointCount, 1, 1);

        // Each StripChart.Data starts at 0 with a fixed color; updateCharts() sets the real
        // values.
        memData_jvmFree = new StripChart.Data("Free JVM Memory", 0d);
        memData_jvmFree.setColor(Color.ORANGE);
        memData_jvmUsed = new StripChart.Data("Used JVM Memory", 0d);
        memData_jvmUsed.setColor(Color.TOMATO);
        memData_jvmMax = new StripChart.Data("Max. JVM Memory", 0d);
        memData_jvmMax.setColor(Color.CORNFLOWERBLUE);
        memData_sysFree = new StripChart.Data("Free System Memory", 0d);
        memData_sysFree.setColor(Color.web("#57b757"));

        final StripChart jvmMemChart = new StripChart(
                FXCollections.observableArrayList(memData_jvmUsed, memData_jvmFree, memData_jvmMax, memData_sysFree));
        jvmMemChart.setTitle("JVM Memory Usage");
        jvmMemChart.getAxis().setLabel("Memory in Megabytes");

        memData_totalJvm = new StripChart.Data("Total JVM Memory", 0d);
        memData_totalJvm.setColor(Color.TOMATO);
        memData_totalUsed = new StripChart.Data("Total Used Memory", 0d);
        memData_totalUsed.setColor(Color.ORANGE);
        memData_totalFree = new StripChart.Data("Total Free Memory", 0d);
        memData_totalFree.setColor(Color.web("#57b757"));

        final StripChart sysMemChart = new StripChart(
                FXCollections.observableArrayList(memData_totalJvm, memData_totalUsed, memData_totalFree));
        sysMemChart.setTitle("System Memory Usage");
        sysMemChart.getAxis().setLabel("Memory in Megabytes");

        // Free and used slots add up to the cache's maximum size, as set in updateCharts().
        cacheData_free = new StripChart.Data("Free Slots", 0d);
        cacheData_free.setColor(Color.web("#57b757"));
        cacheData_used = new StripChart.Data("Used Slots", 0d);
        cacheData_used.setColor(Color.TOMATO);

        final StripChart slotChart = new StripChart(
                FXCollections.observableArrayList(cacheData_used, cacheData_free));
        slotChart.setTitle("Cache Slot Usage");
        slotChart.getAxis().setLabel("Slots");

        VBox performancePane = VBoxBuilder.create().children(
                getTitledPane("Chart Performance", chartPerfPane),

                getTitledPane("Series Cache",
                        LabelBuilder.create().text("Series Cache Size:").graphicTextGap(STD_HGAP)
                                .graphic(perf_cacheSize).contentDisplay(ContentDisplay.RIGHT).build(),
                        LabelBuilder.create().text("Call JVM Garbage Collector:").graphicTextGap(STD_HGAP)
                                .graphic(ButtonBuilder.create().text("Call").onAction(event -> {
                                    // Only requests a collection; any effect shows in the memory
                                    // charts at their next refresh.
                                    Runtime.getRuntime().gc();
                                }).tooltip(new Tooltip("Will call the JVM garbage collector.")).build())
                                .contentDisplay(ContentDisplay.RIGHT).build()
                ),

                getTitledPane("Statistics",
                        VBoxBuilder.create().children(
                                jvmMemChart,
                                sysMemChart,
                                slotChart
                        ).spacing(WIDE_GAP).build()
                )
        ).spacing(WIDE_GAP).build();

        ScrollPane performScroll = getScrollPane(performancePane);
        performScroll.visibleProperty().bind(performanceButton.selectedProperty());

        /* notify ----------------------------- */
        notify_updatesBox = new CheckBox("Check for Updates");
        // Kept at half opacity; the Updater sets its text once a second.
        notify_nextCheck = LabelBuilder.create().style("-fx-opacity: 0.5;").build();
        notify_immediateRadio = new RadioButton("Check Immediately");
        notify_threeDaysRadio = new RadioButton("Check Every Three Days");
        notify_weekRadio = new RadioButton("Check Every Week");
        notify_twoWeeksRadio = new RadioButton("Check Every Two Weeks");
        ToggleGroupBuilder.create().toggles(
                notify_immediateRadio, notify_threeDaysRadio, notify_weekRadio, notify_twoWeeksRadio
        ).build();
        // Disabled like the unchecked update box; its listener enables them once it is checked.
        notify_immediateRadio.setDisable(true);
        notify_threeDaysRadio.setDisable(true);
        notify_weekRadio.setDisable(true);
        notify_twoWeeksRadio.setDisable(true);

        // Both radios start disabled, and nothing shown in this dialog enables them.
        notify_ask = new RadioButton("Notify on updates, but ask for download.");
        notify_ask.setDisable(true);
        notify_download = new RadioButton("Download updates automatically, but ask for execution.");
        notify_download.setDisable(true);
        ToggleGroupBuilder.create().toggles(
                notify_ask, notify_download
        ).build();

        // Runs checkForUpdate() on a new thread so the dialog stays responsive. succeeded() runs
        // on the JavaFX thread only when call() returns normally; if it throws, nothing happens
        // and the dialog stays open.
        Button update_forceButton = ButtonBuilder.create().text("Force Update").onAction((ActionEvent event) -> {
            Task task = new Task() {
                @Override
                protected synchronized Void call() throws IOException {
                    UpdateMgr.getInstance().checkForUpdate();
                    return null;
                }

                @Override
                public void succeeded() {
                    // Closes the options dialog before any update notice is shown.
                    Options.this.fireCloseRequest();
                    if (UpdateMgr.getInstance().getStatus().equals(UpdateMgr.Status.OUT_OF_DATE)) {
                        GuiMgr.getInstance().showUpdateNotify();
                    }
                }
            };
            new Thread(task).start();
        }).build();

        VBox notifyPane = VBoxBuilder.create().children(
                getTitledPane("Automatic Updates",
                        HBoxBuilder.create().children(
                                notify_updatesBox, notify_nextCheck
                        ).alignment(Pos.CENTER_LEFT).spacing(STD_HGAP).build(),
                        getBlankSeparator(),
                        notify_immediateRadio, notify_threeDaysRadio, notify_weekRadio, notify_twoWeeksRadio,
                        getBlankSeparator(),
                        notify_ask, notify_download,
                        getBlankSeparator(), update_forceButton
                )
        ).spacing(WIDE_GAP).build();

        ScrollPane notifyScroll = getScrollPane(notifyPane);
        notifyScroll.visibleProperty().bind(notifyButton.selectedProperty());

        /* plug-ins --------------------------------- */
        pluginPane = VBoxBuilder.create().spacing(STD_VGAP).build();
        ScrollPane pluginScroll = getScrollPane(pluginPane);
        pluginScroll.visibleProperty().bind(pluginButton.selectedProperty());

        /* construct parent ---------------------- */
        content.getChildren().addAll(uiScroll, dataScroll, chartScroll, performScroll, notifyScroll, pluginScroll);
    }

    // Loads every control from settings; it is called from the constructor, from Reset and from
    // Restore Settings. Besides setting values, it reselects the first page, replaces the Updater
    // and rebuilds the plug-in list, so calling it again does not pile up threads or entries.
    private void configureControls() {
        // Selects the Interface page; this also keeps the Plug-ins page from staying selected if
        // its button is disabled further down.
        toggleGroup.selectToggle(toggleGroup.getToggles().get(0));
        ui_titleBox.setSelected(settings.get("ui.pathtitle").toBool());
        info_panelBox.setSelected(settings.get("ui.info_panel").toBool());

        // A files.mode value matching no case leaves the radios as they were, so on first open
        // none is selected, and OkEvent then leaves files.mode unchanged.
        switch (settings.get("files.mode").toInt()) {
            case SettingsMap.FILEMODE_ALL:
                files_allRadio.setSelected(true);
                break;
            case SettingsMap.FILEMODE_PROJECTS:
                files_projectRadio.setSelected(true);
                break;
            case SettingsMap.FILEMODE_OTHERS:
                files_otherRadio.setSelected(true);
                break;
        }

        for (int i = 0; i < ui_tableColumns.length; i++) {
            // Same key rule as in OkEvent: ", " becomes "_" and the name is lower-cased, so a
            // column named "Foo, Bar" reads table_column.foo_bar.
            ui_tableColumns[i].setSelected(settings.get(
                    "table_column." + SheetTab.TABLE_COLUMNS[i].replace(", ", "_").toLowerCase()
            ).toBool());
        }

        data_viewCount.setText(settings.get("data.view_count").toString());
        // Selecting an item fires the data_csvType listener, which fills the separator boxes; any
        // other stored encoding leaves the choice untouched.
        switch (settings.get("export.encoding").toString()) {
            case "UTF-8":
                data_csvType.getSelectionModel().selectFirst();
                break;
            case "ANSI":
                data_csvType.getSelectionModel().selectLast();
                break;
        }

        chart_shapeSize.setText(settings.get("chart.shape_size").toString());

        // The stored arrays must be at least as long as the check box arrays, with one Boolean per
        // color or shape index.
        Boolean[] b = (Boolean[]) settings.get("chart.colors").get();
        for (int i = 0; i < chart_colors.length; i++) {
            chart_colors[i].setSelected(b[i]);
        }
        b = (Boolean[]) settings.get("chart.shapes").get();
        for (int i = 0; i < chart_shapes.length; i++) {
            chart_shapes[i].setSelected(b[i]);
        }

        // Used as an array index, so the stored value must lie between 0 and chart_histoColors.length -
        // 1.
        chart_histoColors[settings.get("histogram.color").toInt()].setSelected(true);
        // heatchart.color has to hold a Color object, which is what OkEvent stores from the
        // picker.
        chart_heatColor.setValue((Color) settings.get("heatchart.color").get());
        chart_heatColumns.setText(settings.get("heatchart.columns").toString());
        chart_heatRows.setText(settings.get("heatchart.rows").toString());
        chart_heatIntensity.setText(settings.get("heatchart.max_intensity").toString());

        perf_seriesCount.setText(settings.get("chart.series_limit").toString());
        perf_pointCount.setText(settings.get("chart.node_limit").toString());
        perf_cacheSize.setText(settings.get("cache.size").toString());
        // Fills the charts now, so they do not show zeros until the Updater's first refresh.
        updateCharts();

        // If the value changes, the listener from configureListeners() enables or disables the
        // interval radios; if it stays false, they keep the disabled state set in
        // configureParent().
        notify_updatesBox.setSelected(settings.get("updates.check").toBool());
        switch (settings.get("updates.interval").toInt()) {
            case SettingsMap.INTERVAL_IMMEDIATE:
                notify_immediateRadio.setSelected(true);
                break;
            case SettingsMap.INTERVAL_THREE_DAYS:
                notify_threeDaysRadio.setSelected(true);
                break;
            case SettingsMap.INTERVAL_WEEK:
                notify_weekRadio.setSelected(true);
                break;
            case SettingsMap.INTERVAL_TWO_WEEKS:
                notify_twoWeeksRadio.setSelected(true);
                break;
        }
        // A check_type value matching no case leaves both radios unselected, and OkEvent then
        // leaves the key unchanged.
        switch (settings.get("updates.check_type").toInt()) {
            case SettingsMap.CHECK_TYPE_ASK:
                notify_ask.setSelected(true);
                break;
            case SettingsMap.CHECK_TYPE_DOWNLOAD:
                notify_download.setSelected(true);
                break;
        }

        // stop a previously started timer before replacing it
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        // The new Updater runs on a thread of its own and keeps looping until it is cancelled.
        updateTimer = new Updater();
        new Thread(updateTimer).start();

        // Cleared first so that Reset or Restore rebuilds the list instead of adding a second
        // copy.
        pluginPane.getChildren().clear();
        PluginMgr.getInstance().getPlugins().values().stream().forEach((pluginClass) -> {
            try {
                // A fresh instance is made only to read its info; a class whose instance cannot be
                // made is skipped without an entry.
                Plugin plugin = (Plugin) pluginClass.newInstance();

                VBox infoBox = VBoxBuilder.create().children(
                        HBoxBuilder.create().children(
                                LabelBuilder.create().text(plugin.getInfo().getName()).styleClass("title").build(),
                                LabelBuilder.create().text(plugin.getInfo().getVersion().toString()).styleClass("version").build()
                        ).spacing(WIDE_GAP).build(),

                        new Label("Copyright \u00a9 " + plugin.getInfo().getAuthor()),

                        LabelBuilder.create().text(plugin.getInfo().getDescription()).wrapText(true).build(),

                        HyperlinkBuilder.create().text(plugin.getInfo().getUpdateURL())
                                .onAction((ActionEvent event) -> new Thread(() -> {
                                    try {
                                        // Errors while opening the browser are ignored. It is opened
                                        // on a thread of its own, as a desktop call on the JavaFX
                                        // thread blocks for good on Linux.
                                        Desktop.getDesktop().browse(new URI(plugin.getInfo().getUpdateURL()));
                                    } catch (Exception ex) {
                                    }
                                }).start()).build()
                ).spacing(STD_VGAP).build();

                HBox pluginBox = HBoxBuilder.create().children(
                        infoBox
                ).styleClass("plugin-box").alignment(Pos.TOP_RIGHT).padding(STD_INSETS).build();
                // Lets the info column take all the spare width of the entry.
                HBox.setHgrow(infoBox, Priority.ALWAYS);

                pluginPane.getChildren().add(pluginBox);
            } catch (ReflectiveOperationException ex) {
            }
        });
        
        // With no plug-in entry the Plug-ins button is disabled; the first page was selected
        // above, so a disabled page is not left showing.
        pluginButton.setDisable(pluginPane.getChildren().isEmpty());
    }

    // Wires behaviour between controls; these listeners must exist before configureControls() sets
    // values so that they react to them.
    private void configureListeners() {
        // prohibit deselecting toggle buttons
        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Clicking the selected button again would leave no toggle selected and hide every
            // page; reselecting the old toggle keeps one page visible.
            if (newToggle == null) {
                toggleGroup.selectToggle(oldToggle);
            }
        });

        // update check box event
        notify_updatesBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // The interval radios follow the check box, disabled while updates are off.
            notify_immediateRadio.setDisable(!newValue);
            notify_threeDaysRadio.setDisable(!newValue);
            notify_weekRadio.setDisable(!newValue);
            notify_twoWeeksRadio.setDisable(!newValue);
        });

        // update separator event
        data_csvType.valueProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            // Picks the separators that go with the chosen encoding: Unicode gives tab, newline
            // and period, and Windows gives comma, newline and period.
            if (newValue.startsWith("Unicode")) {
                data_csvColumnSep.setValue(TAB);
                data_csvLineSep.setValue(NEWLINE);
                data_csvDecSep.setValue(PERIOD);
            } else if (newValue.startsWith("Windows")) {
                data_csvColumnSep.setValue(COMMA);
                data_csvLineSep.setValue(NEWLINE);
                data_csvDecSep.setValue(PERIOD);
            }
        });
    }

    // Pushes current cache and memory figures into the nine chart entries; called from
    // configureControls() and, on the JavaFX thread, from the Updater.
    private void updateCharts() {
        // Free slots are the maximum minus the size in use, so a maximum of 100 with 30 entries
        // gives 70 free and 30 used.
        cacheData_free.setValue(seriesCache.getMaximumSize() - seriesCache.size());
        cacheData_used.setValue(seriesCache.size());

        memData_totalJvm.setValue(TOTAL_RAM());
        // Memory in use outside this JVM: total system memory minus the JVM total and minus free
        // system memory; 8000 total, 1000 JVM and 3000 free give 4000.
        memData_totalUsed.setValue(OS_TOTAL_RAM() - TOTAL_RAM() - OS_FREE_RAM());
        memData_totalFree.setValue(OS_FREE_RAM());

        memData_jvmFree.setValue(FREE_RAM());
        memData_jvmUsed.setValue(TOTAL_RAM() - FREE_RAM());
        // How far the JVM can still grow, capped by free system memory: a maximum of 2000, a
        // current total of 500 and 4000 free give min(1500, 4000) = 1500.
        memData_jvmMax.setValue(Math.min(MAX_RAM - TOTAL_RAM(), OS_FREE_RAM()));
        // Free system memory beyond what the JVM maximum could claim, floored at 0: 4000 free and
        // a 2000 maximum give 2000, while 1500 free gives 0.
        memData_sysFree.setValue(Math.max(OS_FREE_RAM() - MAX_RAM, 0d));
    }

    // fitToWidth makes the page take the viewport width, so only vertical scrolling is used; the
    // transparent style hides the scroll pane's own background.
    private ScrollPane getScrollPane(Node content) {
        return ScrollPaneBuilder.create()
                .content(content).fitToWidth(true)
                .style("-fx-background-color: transparent;")
                .build();
    }

    // Each section is a fixed, non-collapsible titled pane that keyboard focus skips; its children
    // are stacked in a padded VBox.
    private TitledPane getTitledPane(String title, Node... children) {
        return TitledPaneBuilder.create().focusTraversable(false).text(title)
                .content(VBoxBuilder.create().spacing(STD_VGAP).padding(STD_INSETS).children(children).build())
                .collapsible(false).build();
    }

    // An invisible separator still takes up layout space, so it works as a blank gap between
    // groups of controls.
    private Separator getBlankSeparator() {
        return SeparatorBuilder.create().visible(false).prefWidth(25d).build();
    }

// <editor-fold defaultstate="collapsed" desc="Event Handlers">
    private class ResetEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            if (DialogUtils.showYesNo(Options.this,
                    "Do you really want to reset all settings to default and clear all recently used files and projects?"
            ) == Dialog.Actions.YES) {
                // Takes effect at once, before OK, and Cancel does not undo it. Every key is
                // removed, then these two flags are put back, and the recent files and projects
                // are cleared. configureControls() then reads every key again, so settings.get()
                // has to cope with keys that are missing.
                settings.clear();
                settings.put("license_accepted", true);
                settings.put("updates.performed", false);
                DataMgr.getInstance().getRecentFiles().clear();
                DataMgr.getInstance().getRecentProjects().clear();
                configureControls();
            }
        }
    }

    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            // Closes without writing any control values; changes already made by Reset, Restore
            // Settings or the Clear buttons remain.
            fireCloseRequest();
        }
    }

    private class OkEvent implements EventHandler<ActionEvent> {

        /**
         * Copies control values into settings in page order and checks the numbers on the way. A
         * failing field shows an error and returns with the dialog still open, but every key put
         * before that point is already stored. The window size is not written here.
         */
        @Override
        public void handle(ActionEvent t) {
            // store the settings of all pages
            settings.put("ui.pathtitle", ui_titleBox.isSelected());
            settings.put("ui.info_panel", info_panelBox.isSelected());
            // If no radio is selected, files.mode keeps its old value.
            if (files_allRadio.isSelected()) {
                settings.put("files.mode", SettingsMap.FILEMODE_ALL);
            } else if (files_projectRadio.isSelected()) {
                settings.put("files.mode", SettingsMap.FILEMODE_PROJECTS);
            } else if (files_otherRadio.isSelected()) {
                settings.put("files.mode", SettingsMap.FILEMODE_OTHERS);
            }
            // box.getText() is the SheetTab.TABLE_COLUMNS entry that the box was created with, so
            // the key matches the one configureControls() reads.
            for (CheckBox box : ui_tableColumns) {
                settings.put("table_column." + box.getText().replace(", ", "_").toLowerCase(),
                             box.isSelected());
            }
            // The substrings match the two item texts; any other value leaves export.encoding
            // unchanged.
            if (data_csvType.getValue().contains("UTF-8")) {
                settings.put("export.encoding", "UTF-8");
            } else if (data_csvType.getValue().contains("ANSI")) {
                settings.put("export.encoding", "ANSI");
            }
            int seriesCount;
            try {
                // toNumber() throws ParseException for unparsable text, and intValue() turns the
                // parsed number into an int.
                seriesCount = toNumber(data_viewCount).intValue();
                settings.put("data.view_count", seriesCount);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Series view count has to be an integer.");
                return;
            }
            int pixels;
            try {
                pixels = toNumber(chart_shapeSize).intValue();
                settings.put("chart.shape_size", pixels);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Chart shape size has to be an integer.");
                return;
            }
            // colors and lines grow in step, so line style k belongs to the k-th selected color.
            List<String> colors = new ArrayList<>();
            List<String> shapes = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            // The Boolean array from chart.colors is filled with the box states; the same is done
            // for chart.shapes below.
            Boolean[] b = (Boolean[]) settings.get("chart.colors").get();
            for (int i = 0; i < chart_colors.length; i++) {
                b[i] = chart_colors[i].isSelected();
                if (chart_colors[i].isSelected()) {
                    colors.add(COLOR_STYLES[i]);
                    lines.add(LINE_STYLES[i]);
                }
            }
            b = (Boolean[]) settings.get("chart.shapes").get();
            for (int i = 0; i < chart_shapes.length; i++) {
                b[i] = chart_shapes[i].isSelected();
                if (chart_shapes[i].isSelected()) {
                    shapes.add(SHAPE_STYLES[i]);
                }
            }
            // Rejects an empty pick, since the styles array below would be empty and the run
            // length divides by the gcd of the two counts.
            if (colors.isEmpty() || shapes.isEmpty()) {
                DialogUtils.showError(Options.this, "At least one color and one shape needs to be selected.");
                return;
            }
            // Makes one style per color and shape pair, so 3 colors and 2 shapes give 6 styles.
            // Index i pairs colors[i % 3] with shapes[i % 2]. Where the two counts share a factor,
            // the shape moves on by one more after each run of lcm(colors, shapes) styles: 2 colors
            // and 2 shapes give c0s0, c1s1, c0s1, c1s0.
            String[] styles = new String[colors.size() * shapes.size()];
            int run = styles.length / BigInteger.valueOf(colors.size()).gcd(BigInteger.valueOf(shapes.size())).intValue();
            // With 2 colors and 4 shapes, the gcd is 2 and run is 8 / 2 = 4: i = 0..3 give c0s0,
            // c1s1, c0s2, c1s3, and i = 4..7 add one to the shape index, giving c0s1, c1s2, c0s3,
            // c1s0, so all eight pairs appear once.
            for (int i = 0; i < styles.length; i++) {
                styles[i] = colors.get(i % colors.size())
                        + shapes.get((i + i / run) % shapes.size())
                        + "-fx-padding: " + pixels + "px;";
            }
            settings.put("chart.shape_styles", styles);
            settings.put("chart.line_styles", lines.toArray(new String[0]));
            // indexOf() gives the radio's position in the group, which matches its index in
            // chart_histoColors because the toggles were added in that order.
            settings.put("histogram.color", chart_histoToggleGroup.getToggles().indexOf(chart_histoToggleGroup.getSelectedToggle()));

            int columns, rows;
            int intensity;
            try {
                // Both values are parsed before either is stored, so bad row text also leaves the
                // column count unchanged.
                columns = toNumber(chart_heatColumns).intValue();
                rows = toNumber(chart_heatRows).intValue();
                settings.put("heatchart.columns", columns);
                settings.put("heatchart.rows", rows);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Heatmap row and column count have to be an integers.");
                return;
            }
            try {
                intensity = toNumber(chart_heatIntensity).intValue();
                settings.put("heatchart.max_intensity", intensity);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Heatmap intensity threshold has to be an integer.");
                return;
            }
            settings.put("heatchart.color", chart_heatColor.getValue());

            int seriesLimit, pointLimit;
            try {
                seriesLimit = toNumber(perf_seriesCount).intValue();
                settings.put("chart.series_limit", seriesLimit);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Series render limit has to be an integer.");
                return;
            }
            try {
                pointLimit = toNumber(perf_pointCount).intValue();
                settings.put("chart.node_limit", pointLimit);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Data point limit has to be an integer.");
                return;
            }
            int cacheSize;
            try {
                cacheSize = toNumber(perf_cacheSize).intValue();
                settings.put("cache.size", cacheSize);
            } catch (ParseException ex) {
                DialogUtils.showError(Options.this, "Cache slot size has to be an integer.");
                return;
            }

            // The interval and check type are stored from the radios even when updates are
            // switched off.
            settings.put("updates.check", notify_updatesBox.isSelected());
            if (notify_immediateRadio.isSelected()) {
                settings.put("updates.interval", SettingsMap.INTERVAL_IMMEDIATE);
            } else if (notify_threeDaysRadio.isSelected()) {
                settings.put("updates.interval", SettingsMap.INTERVAL_THREE_DAYS);
            } else if (notify_weekRadio.isSelected()) {
                settings.put("updates.interval", SettingsMap.INTERVAL_WEEK);
            } else if (notify_twoWeeksRadio.isSelected()) {
                settings.put("updates.interval", SettingsMap.INTERVAL_TWO_WEEKS);
            }
            if (notify_ask.isSelected()) {
                settings.put("updates.check_type", SettingsMap.CHECK_TYPE_ASK);
            } else if (notify_download.isSelected()) {
                settings.put("updates.check_type", SettingsMap.CHECK_TYPE_DOWNLOAD);
            }
            // Called after the table_column keys are stored, so the refresh sees the new values.
            GuiMgr.getInstance().refreshColumnHeads();

            // Reached only when every field has passed its checks.
            fireCloseRequest();
        }
    }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Updater Task">
    private class Updater extends Task {

        /**
         * Counts the ticks of the loop; the chart refresh runs when it is a multiple of five.
         */
        private int counter = 0;

        @Override
        protected synchronized Void call() throws InterruptedException {
            while (!isCancelled()) {
                // Acts as a one-second sleep: nothing notifies this object, and cancel() cuts the
                // wait short with an InterruptedException that leaves call().
                this.wait(1000);
                // Control updates go through runLater because call() runs on the Updater's own
                // thread, not the JavaFX thread.
                Platform.runLater(() -> {
                    if (notify_updatesBox.isSelected()) {
                        // Reads the stored interval rather than the selected radio, so an interval
                        // picked but not yet confirmed with OK does not change the label.
                        if (settings.get("updates.interval").toInt() == SettingsMap.INTERVAL_IMMEDIATE) {
                            notify_nextCheck.setText("(On Demand)");
                        } else {
                            notify_nextCheck.setText("(Next update: "
                                    + GuiUtils.formatMillis(UpdateMgr.getInstance().getTimeUntilUpdate()) + ")");
                        }
                    } else {
                        notify_nextCheck.setText("");
                    }
                    // counter is read when the runnable runs on the JavaFX thread, after the loop
                    // may have moved it on, so the refresh comes roughly every fifth tick.
                    if (counter % 5 == 0) { // update every five seconds
                        updateCharts();
                    }
                });
                counter++;
            }
            return null;
        }
    }
// </editor-fold>
}
