/*
 * Lets the user pick an Excel workbook, choose one of its sheets and a block of lines and columns,
 * and hand that block to DataMgr as new series of the sheet the dialog was opened for. Changing
 * the file path or the chosen sheet starts a background SheetTask. A path change loads the
 * workbook, and a sheet change reads that sheet's size to bound the four range spinners. The tasks
 * share three fields with the dialog: progress marks the newest task, and renewBook and book carry
 * the load state. Start indices, series name and the naming choice are restored from the settings
 * on opening and written back on close.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.ProgressOverlay;

import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;

import jxl.Workbook;

/**
 * Dialog to import xls values
 */
public class AddXls extends AbstractDialog {

    /**
     * Application settings, taken in getParent and used by configureControls and onCloseRequest
     * through their import.* keys.
     */
    private SettingsMap settings;
    private Sheet relatedSheet;
    /**
     * Workbook from the last successful load; it is set in SheetTask.succeeded and read by
     * ImportEvent to fetch the chosen sheet.
     */
    private Workbook book;
    /**
     * True from a path change until that load succeeds; while true, a new SheetTask loads the file
     * instead of reading a sheet's size.
     */
    private boolean renewBook = false;

    /**
     * Stacked above the form in getParent; it is shown when a SheetTask starts and hidden in its
     * succeeded.
     */
    private ProgressOverlay overlay;
    /**
     * The newest SheetTask; older tasks compare themselves with it and drop their results.
     */
    private Task progress;

    private Button importButton;
    private TextField pathField;
    private TextField seriesNameField;
    private CheckBox namingBox;
    private ListSpinner<Integer> fromColumnSpinner;
    private ListSpinner<Integer> toColumnSpinner;
    private ListSpinner<Integer> fromLineSpinner;
    private ListSpinner<Integer> toLineSpinner;
    private ChoiceBox<String> xlsSheetField;

    public static void showDialog(final Window owner, final Sheet sheet) {
        new AddXls(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet)
                .showAndWait();
    }

    /**
     * configureListeners and configureControls need the controls and the settings made in
     * getParent; without them they would meet null fields.
     */
    public AddXls(final Modality modality, final Window owner, final StageStyle style, final Sheet sheet) {
        super(modality, owner, style);
        relatedSheet = sheet;
        setTitle("Add XLS Data to " + sheet);
        setResizable(false);
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent() {
        settings = DataMgr.getInstance().getSettings();

        StackPane parent = new StackPane();

        VBox content = VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.WIDE_WIDTH)
                .build();

        // collect input comps

        pathField = new TextField();
        HBox.setHgrow(pathField, Priority.ALWAYS);

        // Starts disabled, and only a SheetTask that succeeds without error enables it, so import
        // waits for a loaded workbook.
        importButton = ButtonBuilder.create()
                .text("Import")
                .onAction(new ImportEvent())
                .disable(true)
                .defaultButton(true)
                .build();

        // create number spinners
        ListSpinnerIntegerList lineList = new ListSpinnerIntegerList(0, 99999, 1);
        ListSpinnerIntegerList columnList = new ListSpinnerIntegerList(0, 99999, 1);

        // Each from and to pair shares one list, so both always offer the same indices; the range
        // 0 to 99999 holds until a sheet's size replaces the lists.
        fromLineSpinner = GuiUtils.getNumberSpinner(lineList);
        toLineSpinner = GuiUtils.getNumberSpinner(lineList);
        fromColumnSpinner = GuiUtils.getNumberSpinner(columnList);
        toColumnSpinner = GuiUtils.getNumberSpinner(columnList);
        fromLineSpinner.setEditable(true);
        toLineSpinner.setEditable(true);
        fromColumnSpinner.setEditable(true);
        toColumnSpinner.setEditable(true);

        // sheet
        xlsSheetField = ChoiceBoxBuilder.create().items(
                FXCollections.<String>observableArrayList()).build();

        // create import settings box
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

        // series name
        seriesNameField = TextFieldBuilder.create()
                .tooltip(new Tooltip("Use zeros, e.g. \" ROI000 \", for automatic numeration."))
                .build();
        namingBox = new CheckBox("Use First Line for Naming Series");

        // create series box
        GridPane sheetPane = GuiUtils.getInputGridPane(2);
        sheetPane.setPadding(GuiUtils.STD_INSETS);

        sheetPane.add(new Label("Series Name:"), 0, 0);
        sheetPane.add(seriesNameField, 1, 0);
        sheetPane.add(namingBox, 2, 0, 2, 1);

        // finally add every component
        content.getChildren().addAll(
                TitledPaneBuilder.create().text("Import Settings").content(
                VBoxBuilder.create().children(
                HBoxBuilder.create().children(
                new Label("File Path:"),
                ButtonBuilder.create().text("Search").onAction(new SearchEvent()).build(),
                pathField)
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER)
                .build(),
                importPane)
                .spacing(GuiUtils.STD_VGAP)
                .padding(GuiUtils.STD_INSETS)
                .build())
                .collapsible(false)
                .focusTraversable(false)
                .build(),
                TitledPaneBuilder.create()
                .text("Sheet Settings")
                .content(sheetPane)
                .collapsible(false)
                .focusTraversable(false)
                .build(),
                HBoxBuilder.create().children(
                importButton,
                ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build())
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER_RIGHT)
                .build());

        // Added after the content so that, when visible, it lies over the whole form.
        overlay = new ProgressOverlay(false);
        parent.getChildren().addAll(content, overlay);

        return parent;
    }

    /**
     * Stores the start indices, series name and naming choice for configureControls to restore;
     * end indices are not kept, since each size read sets them to the sheet's last line and
     * column. Any running SheetTask is then cancelled.
     */
    @Override
    protected void onCloseRequest(final WindowEvent event) {
        // persist importer settings
        settings.put("import.column_start", fromColumnSpinner.getValue());
        settings.put("import.line_start", fromLineSpinner.getValue());
        settings.put("import.seriesname", seriesNameField.getText());
        settings.put("import.naming", namingBox.isSelected());

        //cancel pending updates
        if (progress != null) {
            progress.cancel();
        }
    }

    /**
     * Starts a SheetTask on each path or sheet change and matches the sheet choice's width to the
     * spinner above it in grid column 1. It also disables the series name while namingBox is
     * ticked, since names then come from the first line.
     */
    private void configureListeners() {
        // readjust size
        xlsSheetField.prefWidthProperty().bind(fromColumnSpinner.widthProperty());

        // update sheet name
        xlsSheetField.valueProperty().addListener(new SheetEvent());

        // parse new values, when file is changed
        pathField.textProperty().addListener(new FilePathEvent());

        // use naming?
        seriesNameField.disableProperty().bind(namingBox.selectedProperty());
    }

    /**
     * Expects all four import.* keys to be present in the settings, as each is read and converted
     * directly.
     */
    private void configureControls() {
        // set importer settings
        fromLineSpinner.setValue(settings.get("import.line_start").toInt());
        fromColumnSpinner.setValue(settings.get("import.column_start").toInt());
        seriesNameField.setText(settings.get("import.seriesname").toString());
        namingBox.setSelected(settings.get("import.naming").toBool());
    }

    /**
     * Runs on every change of the path text, each typed character included, so every edit starts a
     * fresh load. renewBook is set before the task is made, because the task copies it when
     * created.
     */
    private class FilePathEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                final String oldValue, final String newValue) {
            // handle progress
            renewBook = true;
            // A SheetTask still running gives way to the new one, which loads the new path.
            if (progress != null) {
                progress.cancel();
            }
            progress = new SheetTask();
            overlay.setVisible(true);
            new Thread(progress).start();

            // add to recent files
            File file = new File(newValue);
            // Only an existing plain file joins the recent files, so partly typed paths are left
            // out.
            if (file.exists() && file.isFile()) {
                DataMgr.getInstance().getRecentFiles().add(file);
            }
        }
    }

    /**
     * Also runs when succeeded fills and selects the sheet list. It leaves renewBook as it is, so
     * after a finished load the new task only reads the sheet's size.
     */
    private class SheetEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                final String oldValue, final String newValue) {
            // handle progress: a SheetTask still running gives way to the new one
            if (progress != null) {
                progress.cancel();
            }
            progress = new SheetTask();
            overlay.setVisible(true);
            new Thread(progress).start();
        }
    }

    private class SearchEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // show file dialog
            File file = GuiMgr.getInstance().getFile("Import File",
                    GuiMgr.OPEN_FILE, AddXls.this, IOUtils.getExcelFilter(), IOUtils.getAllFilter());

            // set file path
            if (file != null) {
                // Setting the text fires FilePathEvent, which loads the chosen file.
                pathField.setText(file.getAbsolutePath());
            }
        }
    }

    private class ImportEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // do some range checks
            if (fromColumnSpinner.getValue() >= toColumnSpinner.getValue()) {
                DialogUtils.showError(AddXls.this,
                        "Starting column index has to be less than ending column index.");
                return;
            }
            if (fromLineSpinner.getValue() >= toLineSpinner.getValue()) {
                DialogUtils.showError(AddXls.this,
                        "Starting line index has to be less than ending line index.");
                return;
            }

            // add series
            fireCloseRequest();
            // The dialog is closed first. The work returned by addXlsToSheet is then shown with
            // progress over the owner window, reading the block from the chosen sheet of the
            // loaded book.
            DialogUtils.showProgress(AddXls.this.getOwner(),
                    "Adding XLS Data",
                    DataMgr.getInstance().addXlsToSheet(fromColumnSpinner.getValue(),
                    toColumnSpinner.getValue(),
                    fromLineSpinner.getValue(),
                    toLineSpinner.getValue(),
                    seriesNameField.getText(),
                    namingBox.isSelected(),
                    relatedSheet,
                    book.getSheet(xlsSheetField.getValue())));

        }
    }

    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            fireCloseRequest();
        }
    }

    /**
     * Task that queries new sheet names
     */
    private class SheetTask extends Task {

        /**
         * Set by any failure in call and read in succeeded to keep import disabled.
         */
        private boolean error = false;
        /**
         * Highest zero-based row and column index of the sheet that was read.
         */
        private int lineMax, columnMax;
        private ObservableList<Integer> lineList, columnList;
        // Taken on the FX thread when the task is made, as call runs on another one. Only the
        // newest task hands its workbook back in succeeded.
        private final String path = pathField.getText(), sheetName = xlsSheetField.getValue();
        /**
         * Copy of the dialog's flag at creation, so the branch call takes cannot change while it
         * runs.
         */
        private final boolean renewBook = AddXls.this.renewBook;
        /**
         * Starts as the dialog's book for a size read; a load replaces it with the new workbook.
         */
        private Workbook book = AddXls.this.book;

        @Override
        protected Void call() {
            // Each run either reads the chosen sheet's size or loads the workbook at path, never
            // both.
            try {
                File file = new File(path);
                if (!renewBook) {
                    // get new sheet items
                    jxl.Sheet excelSheet = book.getSheet(sheetName);

                    // Counts become highest indices. Example: 10 rows and 4 columns give lineMax 9
                    // and columnMax 3, so the lists run 0..9 and 0..3.
                    lineMax = excelSheet.getRows() - 1;
                    columnMax = excelSheet.getColumns() - 1;

                    lineList = FXCollections.<Integer>observableList(new ListSpinnerIntegerList(0, lineMax, 1));
                    columnList = FXCollections.<Integer>observableList(new ListSpinnerIntegerList(0, columnMax, 1));

                } else if (file.exists()) {
                    book = Workbook.getWorkbook(file);
                } else {
                    // A path that does not exist yet, as while typing, counts as an error, and
                    // import stays disabled.
                    error = true;
                }
            } catch (IOException | NullPointerException ex) {
                // I/O failures and null references, such as a missing book or sheet, count as
                // errors without a log entry; any other exception is also logged as severe.
                error = true;
            } catch (Exception ex) {
                // log exception
                NanocalcUtils.LOGGER.log(Level.SEVERE, "An exception occurred while importing XLS file.", ex);
                error = true;
            }

            // The task yields no value; its results travel through the fields.
            return null;
        }

        /**
         * Task calls this on the JavaFX application thread, so the controls may be changed here.
         */
        @Override
        public void succeeded() {
            // a task started later replaces this one
            if (progress != this) {
                return;
            }
            if (!error) {
                if (renewBook) {
                    // Cleared and the book handed back before the sheet names are set, because
                    // selecting the first sheet fires SheetEvent. A task started from it must read
                    // that sheet's dimensions, not load the file again.
                    AddXls.this.renewBook = false;
                    AddXls.this.book = book;
                    xlsSheetField.getItems().setAll(book.getSheetNames());
                    xlsSheetField.getSelectionModel().selectFirst();
                    // The size read started by that selection ends the overlay and enables import,
                    // so import never takes the previous workbook's ranges.
                    if (progress != this) {
                        return;
                    }
                } else {
                    fromLineSpinner.setItems(lineList);
                    toLineSpinner.setItems(lineList);
                    fromColumnSpinner.setItems(columnList);
                    toColumnSpinner.setItems(columnList);

                    // Capped one below the maximum so that from stays strictly less than to, as
                    // ImportEvent requires. Example: lineMax 9 caps from at 8, and to becomes 9. A
                    // single line or column gives from 0.
                    fromLineSpinner.setValue(Math.max(0, Math.min(fromLineSpinner.getValue(), lineMax - 1)));
                    toLineSpinner.setValue(lineMax);

                    fromColumnSpinner.setValue(Math.max(0, Math.min(fromColumnSpinner.getValue(), columnMax - 1)));
                    toColumnSpinner.setValue(columnMax);
                }
            }

            // Reached after a size read, after a failure, or after a load whose selection started
            // no newer task.
            overlay.setVisible(false);
            // Import becomes available only after a run without error.
            importButton.setDisable(error);
        }
    }
}
