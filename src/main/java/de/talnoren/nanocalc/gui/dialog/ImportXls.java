/*
 * Lets the user pick an XLS file, one of its worksheets and a block of lines and columns, along
 * with naming, axis and scaling inputs, and hands them to DataMgr to build a new Sheet. A change
 * of path starts a SheetTask on a background thread that loads the workbook. When that task
 * succeeds it fills the worksheet choice, and the choice's change starts a second SheetTask that
 * reads the worksheet's row and column counts and resizes the spinners. The progress field holds
 * the newest task, so results of older tasks are dropped, and renewBook together with book carries
 * the loaded workbook from the first stage to the second. Import is enabled only after the
 * measuring stage succeeds, and both Import and Cancel close through onCloseRequest, which stores
 * the inputs in the settings.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.nanocalc.util.NanocalcUtils.Quantity;
import de.talnoren.nanocalc.util.NanocalcUtils.Unit;
import de.talnoren.util.IOUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.ProgressOverlay;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;

import jxl.Workbook;

/**
 * Dialog that imports a range of an XLS worksheet as a new sheet. The inputs are saved to the
 * "import.*" settings, shared with the CSV import, when the dialog closes.
 */
public class ImportXls extends AbstractDialog {

    /**
     * Assigned in getParent, which has to run before configureControls reads these settings and
     * before onCloseRequest writes them back.
     */
    private SettingsMap settings;
    /**
     * Workbook of the current path. It is written only in SheetTask.succeeded, on the FX thread,
     * and read by ImportEvent and by each new SheetTask.
     */
    private Workbook book;
    /**
     * True from a path change until the task loading that path succeeds. It tells the next
     * SheetTask whether to load a workbook or to measure a worksheet.
     */
    private boolean renewBook = false;

    /**
     * Stacked above the content, so while it is visible it covers the dialog during a background
     * read.
     */
    private ProgressOverlay overlay;
    /**
     * The newest SheetTask. A task whose succeeded runs after a later one has been stored here
     * returns without touching the controls.
     */
    private Task progress;

    private Button importButton;
    private TextField pathField;
    private TextField sheetNameField;
    private TextField seriesNameField;
    private TextField stepSizeField;
    private TextField offsetField;
    private CheckBox xAxisBox;
    private CheckBox namingBox;
    private ListSpinner<Integer> fromColumnSpinner;
    private ListSpinner<Integer> toColumnSpinner;
    private ListSpinner<Integer> fromLineSpinner;
    private ListSpinner<Integer> toLineSpinner;
    private ChoiceBox<String> xlsSheetField;
    private ComboBox<Quantity> xQuantityField;
    private ComboBox<Quantity> yQuantityField;
    private ComboBox<Unit> xUnitField;
    private ComboBox<Unit> yUnitField;

    public static void showDialog(final Window owner) {
        showDialog(owner, "");
    }

    /**
     * An empty path leaves import disabled until a file is chosen.
     */
    public static void showDialog(final Window owner, final String initialPath) {
        // Blocks the caller until the dialog is closed.
        new ImportXls(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, initialPath).showAndWait();
    }

    public ImportXls(final Modality modality, final Window owner, final StageStyle style, final String initialPath) {
        super(modality, owner, style);
        setTitle("Import XLS File");
        setResizable(false);
        // Listeners are attached before the controls get their first values, so setting the path
        // starts loading the workbook and setting the quantities fills their unit lists.
        configureListeners();
        configureControls(initialPath);
    }

    @Override
    protected Parent getParent() {
        settings = DataMgr.getInstance().getSettings();

        StackPane parent = new StackPane();

        VBox content = new VBox(GuiUtils.WIDE_GAP);
        content.setPadding(GuiUtils.STD_INSETS);
        content.setPrefWidth(GuiUtils.WIDE_WIDTH);

        pathField = new TextField();
        HBox.setHgrow(pathField, Priority.ALWAYS);

        // Stays disabled until a SheetTask has read the chosen worksheet's size.
        importButton = new Button("Import");
        importButton.setOnAction(new ImportEvent());
        importButton.setDisable(true);
        importButton.setDefaultButton(true);
        Button searchButton = new Button("Search");
        searchButton.setOnAction(new SearchEvent());
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(new CancelEvent());
        cancelButton.setCancelButton(true);

        // Placeholder ranges used until a worksheet has been measured; SheetTask.succeeded
        // replaces them with ranges sized to the worksheet.
        ListSpinnerIntegerList lineList = new ListSpinnerIntegerList(0, 99999, 1);
        ListSpinnerIntegerList columnList = new ListSpinnerIntegerList(0, 99999, 1);
        // Both line spinners share one list, and both column spinners share the other, so each
        // pair always offers the same choices.
        fromLineSpinner = GuiUtils.getNumberSpinner(lineList);
        toLineSpinner = GuiUtils.getNumberSpinner(lineList);
        fromColumnSpinner = GuiUtils.getNumberSpinner(columnList);
        toColumnSpinner = GuiUtils.getNumberSpinner(columnList);
        // Editable, so an index can be typed instead of stepped to.
        fromLineSpinner.setEditable(true);
        toLineSpinner.setEditable(true);
        fromColumnSpinner.setEditable(true);
        toColumnSpinner.setEditable(true);

        // Empty until a workbook has been loaded; SheetTask.succeeded fills it with the workbook's
        // worksheet names.
        xlsSheetField = new ChoiceBox<>(FXCollections.<String>observableArrayList());

        GridPane importPane = GuiUtils.getInputGridPane(2);
        importPane.add(new Label("From Line:"), 0, 0);
        importPane.add(fromLineSpinner, 1, 0);
        importPane.add(new Label("To Line:"), 2, 0);
        importPane.add(toLineSpinner, 3, 0);
        importPane.add(new Label("From Column:"), 0, 1);
        importPane.add(fromColumnSpinner, 1, 1);
        importPane.add(new Label("To Column:"), 2, 1);
        importPane.add(toColumnSpinner, 3, 1);
        importPane.add(new Label("Document Sheet:"), 0, 2);
        importPane.add(xlsSheetField, 1, 2);

        sheetNameField = new TextField();
        sheetNameField.setPrefWidth(100);
        seriesNameField = new TextField();
        seriesNameField.setPrefWidth(100);
        seriesNameField.setTooltip(new Tooltip("Use zeros, e.g. \" ROI000 \", for automatic numeration."));
        stepSizeField = new TextField();
        stepSizeField.setPrefWidth(100);
        offsetField = new TextField();
        offsetField.setPrefWidth(100);
        xQuantityField = new ComboBox<>(FXCollections.observableArrayList(Quantity.values()));
        xUnitField = new ComboBox<>();
        yQuantityField = new ComboBox<>(FXCollections.observableArrayList(Quantity.values()));
        yUnitField = new ComboBox<>();
        xAxisBox = new CheckBox("Use First Column as x-Axis");
        namingBox = new CheckBox("Use First Line for Naming Series");

        GridPane sheetPane = GuiUtils.getInputGridPane(2);
        sheetPane.setPadding(GuiUtils.STD_INSETS);
        sheetPane.add(new Label("Sheet Name:"), 0, 0);
        sheetPane.add(sheetNameField, 1, 0);
        sheetPane.add(new Label("Series Name:"), 2, 0);
        sheetPane.add(seriesNameField, 3, 0);
        sheetPane.add(new Label("Step Size:"), 0, 1);
        sheetPane.add(stepSizeField, 1, 1);
        sheetPane.add(new Label("Offset:"), 2, 1);
        sheetPane.add(offsetField, 3, 1);
        sheetPane.add(new Label("x-Axis Quantity:"), 0, 2);
        sheetPane.add(xQuantityField, 1, 2);
        sheetPane.add(new Label("x-Axis Unit:"), 2, 2);
        sheetPane.add(xUnitField, 3, 2);
        sheetPane.add(new Label("y-Axis Quantity:"), 0, 3);
        sheetPane.add(yQuantityField, 1, 3);
        sheetPane.add(new Label("y-Axis Unit:"), 2, 3);
        sheetPane.add(yUnitField, 3, 3);
        sheetPane.add(xAxisBox, 0, 4, 2, 1);
        sheetPane.add(namingBox, 2, 4, 2, 1);

        HBox pathBox = new HBox(GuiUtils.STD_HGAP, new Label("File Path:"), searchButton, pathField);
        pathBox.setAlignment(Pos.CENTER);
        VBox importSettings = new VBox(GuiUtils.STD_VGAP, pathBox, importPane);
        importSettings.setPadding(GuiUtils.STD_INSETS);

        TitledPane importPaneTxt = new TitledPane("Import Settings", importSettings);
        importPaneTxt.setCollapsible(false);
        importPaneTxt.setFocusTraversable(false);
        TitledPane sheetPaneTxt = new TitledPane("Sheet Settings", sheetPane);
        sheetPaneTxt.setCollapsible(false);
        sheetPaneTxt.setFocusTraversable(false);
        HBox buttons = new HBox(GuiUtils.STD_HGAP, importButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        content.getChildren().addAll(importPaneTxt, sheetPaneTxt, buttons);

        overlay = new ProgressOverlay(false);
        // Later children of a StackPane are drawn on top, so the overlay is added after the
        // content.
        parent.getChildren().addAll(content, overlay);

        return parent;
    }

    @Override
    protected void onCloseRequest(final WindowEvent event) {
        // Only start indices are stored, because end indices follow each worksheet's size.
        settings.put("import.column_start", fromColumnSpinner.getValue());
        settings.put("import.line_start", fromLineSpinner.getValue());
        settings.put("import.seriesname", seriesNameField.getText());
        settings.put("import.stepsize", stepSizeField.getText());
        settings.put("import.offset", offsetField.getText());
        // Quantity and unit are stored as objects, not text; configureControls casts them back
        // when it reads them.
        settings.put("import.x_quantity", xQuantityField.getValue());
        settings.put("import.x_unit", xUnitField.getValue());
        settings.put("import.y_quantity", yQuantityField.getValue());
        settings.put("import.y_unit", yUnitField.getValue());
        settings.put("import.xaxis", xAxisBox.isSelected());
        settings.put("import.naming", namingBox.isSelected());

        // Stops a background read that would otherwise finish after the dialog is gone.
        if (progress != null) {
            progress.cancel();
        }
    }

    private void configureListeners() {
        // Width bindings line up the choice boxes with the spinners and text fields in the same
        // grid columns.
        xlsSheetField.prefWidthProperty().bind(fromColumnSpinner.widthProperty());
        xQuantityField.prefWidthProperty().bind(stepSizeField.widthProperty());
        xUnitField.prefWidthProperty().bind(offsetField.widthProperty());
        yQuantityField.prefWidthProperty().bind(stepSizeField.widthProperty());
        yUnitField.prefWidthProperty().bind(offsetField.widthProperty());

        // A new worksheet choice reads that worksheet's size, a new path loads the workbook.
        xlsSheetField.valueProperty().addListener(new SheetEvent());
        pathField.textProperty().addListener(new FilePathEvent());

        // Each quantity offers its own units; the first one is preselected.
        xQuantityField.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The unit list is replaced as a whole, so a unit from the previous quantity never
            // stays selectable.
            xUnitField.getItems().setAll(newValue.getUnits());
            xUnitField.getSelectionModel().selectFirst();
        });
        yQuantityField.valueProperty().addListener((observable, oldValue, newValue) -> {
            yUnitField.getItems().setAll(newValue.getUnits());
            yUnitField.getSelectionModel().selectFirst();
        });

        // With x taken from the first column, step size and offset are not used.
        stepSizeField.disableProperty().bind(xAxisBox.selectedProperty());
        offsetField.disableProperty().bind(xAxisBox.selectedProperty());
        // The series name is not used while the first line names the series, so its field is
        // disabled.
        seriesNameField.disableProperty().bind(namingBox.selectedProperty());
    }

    private void configureControls(final String initialPath) {
        // The path comes first, so FilePathEvent starts loading the workbook.
        pathField.setText(initialPath);
        // Only start indices are restored; the end spinners get their values when the worksheet is
        // measured.
        fromLineSpinner.setValue(settings.get("import.line_start").toInt());
        fromColumnSpinner.setValue(settings.get("import.column_start").toInt());
        seriesNameField.setText(settings.get("import.seriesname").toString());
        stepSizeField.setText(settings.get("import.stepsize").toString());
        offsetField.setText(settings.get("import.offset").toString());
        // Each quantity is set before its unit, because the quantity listener refills the units.
        xQuantityField.setValue((Quantity) settings.get("import.x_quantity").get());
        xUnitField.setValue((Unit) settings.get("import.x_unit").get());
        yQuantityField.setValue((Quantity) settings.get("import.y_quantity").get());
        yUnitField.setValue((Unit) settings.get("import.y_unit").get());
        xAxisBox.setSelected(settings.get("import.xaxis").toBool());
        namingBox.setSelected(settings.get("import.naming").toBool());
    }

    private class FilePathEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                final String oldValue, final String newValue) {
            // Set before the task is created, because SheetTask copies this flag when it is
            // constructed.
            renewBook = true;
            // A SheetTask still running gives way to the new one, which loads the new path.
            if (progress != null) {
                progress.cancel();
            }
            progress = new SheetTask();
            overlay.setVisible(true);
            // The workbook is read off the FX thread so the dialog stays responsive; Task runs
            // succeeded back on the FX thread.
            new Thread(progress).start();

            File file = new File(newValue);
            // Only existing regular files name the sheet and reach the recent list. Underscores
            // become spaces, for example "run_01.xls" gives "run 01".
            if (file.exists() && file.isFile()) {
                sheetNameField.setText(Files.getNameWithoutExtension(newValue).replace('_', ' '));
                // Every existing file typed or chosen here is added to the recent files, even if
                // it later fails to load as a workbook.
                DataMgr.getInstance().getRecentFiles().add(file);
            }
        }
    }

    private class SheetEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                final String oldValue, final String newValue) {
            // Null while a new workbook's names are filled in. A chosen worksheet is measured
            // even while the task that loaded its workbook is finishing.
            if (newValue == null) {
                return;
            }
            // The previous task is not cancelled here. Replacing progress is enough, because that
            // task's succeeded then returns early.
            progress = new SheetTask();
            overlay.setVisible(true);
            new Thread(progress).start();
        }
    }

    private class SearchEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Offers the Excel filter together with an all-files filter.
            File file = GuiMgr.getInstance().getFile("Import File",
                    GuiMgr.OPEN_FILE, ImportXls.this, IOUtils.getExcelFilter(), IOUtils.getAllFilter());
            // A dismissed chooser leaves the path, and so the loaded workbook, unchanged.
            if (file != null) {
                pathField.setText(file.getAbsolutePath());
            }
        }
    }

    private class ImportEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Equal indices are rejected, so at least two columns and two lines are needed. For
            // example, from column 2 to column 2 fails.
            if (fromColumnSpinner.getValue() >= toColumnSpinner.getValue()) {
                DialogUtils.showError(ImportXls.this,
                        "Starting column index has to be less than ending column index.");
                return;
            }
            if (fromLineSpinner.getValue() >= toLineSpinner.getValue()) {
                DialogUtils.showError(ImportXls.this,
                        "Starting line index has to be less than ending line index.");
                return;
            }
            // stepSize stays 0 when the first column supplies x; the import then derives step and
            // offset from the x values.
            double stepSize = 0, offset;
            try {
                if (!xAxisBox.isSelected()) {
                    stepSize = NanocalcUtils.toNumber(stepSizeField).doubleValue();
                }
                // Offset is read in both cases, so its field is parsed even while it is disabled.
                offset = NanocalcUtils.toNumber(offsetField).doubleValue();
            } catch (ParseException ex) {
                DialogUtils.showError(ImportXls.this, "Step size and offset have to be real numbers.");
                return;
            }

            // Closing first stores the inputs through onCloseRequest. The controls keep their
            // values, so the call below can still read them.
            fireCloseRequest();
            // The sheet's axes carry each quantity's name in lower case and the symbol of its
            // unit. The worksheet is looked up in the loaded workbook by its chosen name.
            DialogUtils.showProgress(getOwner(), "Importing XLS File",
                    DataMgr.getInstance().importXlsAsSheet(
                    fromColumnSpinner.getValue(),
                    toColumnSpinner.getValue(),
                    fromLineSpinner.getValue(),
                    toLineSpinner.getValue(),
                    seriesNameField.getText(),
                    xAxisBox.isSelected(),
                    namingBox.isSelected(),
                    new Sheet(sheetNameField.getText(), xQuantityField.getValue().toString().toLowerCase(), xUnitField.getValue().getSymbol(),
                            yQuantityField.getValue().toString().toLowerCase(), yUnitField.getValue().getSymbol(), stepSize, offset),
                    book.getSheet(xlsSheetField.getValue())));
        }
    }

    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Cancel also goes through the close request, so the inputs are stored even when
            // nothing is imported.
            fireCloseRequest();
        }
    }

    /**
     * Loads the workbook when the path changed, otherwise reads the size of the chosen worksheet.
     */
    private class SheetTask extends Task {

        /**
         * Set by any failure in call. succeeded uses it to decide whether import is enabled.
         */
        private boolean error = false;
        /**
         * Zero-based last row and column indices of the measured worksheet.
         */
        private int lineMax, columnMax;
        /**
         * Built in call, off the FX thread, and set on the spinners only in succeeded.
         */
        private ObservableList<Integer> lineList, columnList;
        // Taken on the FX thread when the task is made, as call runs on another one. Only the
        // newest task hands its workbook back in succeeded.
        private final String path = pathField.getText(), sheetName = xlsSheetField.getValue();
        /**
         * Copied at construction, so a path change after this task starts does not change what it
         * does.
         */
        private final boolean renewBook = ImportXls.this.renewBook;
        /**
         * Starts as the dialog's workbook for measuring; a loading task replaces it with the newly
         * read one.
         */
        private Workbook book = ImportXls.this.book;

        @Override
        protected Void call() {
            try {
                File file = new File(path);
                // The measuring branch needs a loaded workbook and an existing worksheet. If
                // either is missing, the resulting NullPointerException is caught below as an
                // error.
                if (!renewBook) {
                    jxl.Sheet excelSheet = book.getSheet(sheetName);
                    // Zero-based last index: a worksheet with 10 rows gives a range of 0..9.
                    lineMax = excelSheet.getRows() - 1;
                    columnMax = excelSheet.getColumns() - 1;
                    // Each new range runs from 0 to the last index. For example, a worksheet with
                    // 10 rows gives the choices 0 to 9.
                    lineList = FXCollections.<Integer>observableList(new ListSpinnerIntegerList(0, lineMax, 1));
                    columnList = FXCollections.<Integer>observableList(new ListSpinnerIntegerList(0, columnMax, 1));
                } else if (file.isFile()) {
                    // Reading a file that is not a valid XLS workbook throws, and the exception is
                    // logged by the generic handler below.
                    book = Workbook.getWorkbook(file);
                } else {
                    error = true;
                }
            } catch (IOException | NullPointerException ex) {
                // Missing files and missing workbooks or worksheets are expected while typing a
                // path, so they are marked as errors without logging.
                error = true;
            } catch (Exception ex) {
                NanocalcUtils.LOGGER.log(Level.SEVERE, "An exception occurred while importing XLS file.", ex);
                error = true;
            }
            // The task returns no value; its results are kept in fields for succeeded.
            return null;
        }

        @Override
        public void succeeded() {
            // A task started later replaces this one.
            if (progress != this) {
                return;
            }
            // Hidden for both outcomes, so a failed read does not leave the dialog covered.
            overlay.setVisible(false);
            // Import is enabled by a successful measuring task; after a successful load it is
            // disabled again just below.
            importButton.setDisable(error);
            if (!error) {
                if (renewBook) {
                    // Cleared and the book handed back first, so the SheetEvent fired by selecting
                    // the first worksheet measures it instead of loading the file again. Import
                    // waits for that.
                    ImportXls.this.renewBook = false;
                    ImportXls.this.book = book;
                    importButton.setDisable(true);
                    // Clearing first makes the later selectFirst a real change even when the new
                    // workbook's first name matches the old choice, so a measuring task always
                    // starts.
                    xlsSheetField.getSelectionModel().clearSelection();
                    xlsSheetField.getItems().setAll(book.getSheetNames());
                    xlsSheetField.getSelectionModel().selectFirst();
                } else {
                    // Items are replaced before values are set, so the capped values below fall
                    // within the new ranges.
                    fromLineSpinner.setItems(lineList);
                    toLineSpinner.setItems(lineList);
                    fromColumnSpinner.setItems(columnList);
                    toColumnSpinner.setItems(columnList);
                    // Capped one below the maximum, so from stays less than to; a single line or
                    // column gives from 0.
                    fromLineSpinner.setValue(Math.max(0, Math.min(fromLineSpinner.getValue(), lineMax - 1)));
                    // The end spinners always jump to the last index, so a new worksheet starts
                    // with all its rows and columns selected.
                    toLineSpinner.setValue(lineMax);
                    // For example, a stored start column of 5 on a worksheet with 3 columns gives
                    // columnMax 2 and a start of min(5, 1) = 1, with an end of 2.
                    fromColumnSpinner.setValue(Math.max(0, Math.min(fromColumnSpinner.getValue(), columnMax - 1)));
                    toColumnSpinner.setValue(columnMax);
                }
            }
        }
    }
}
