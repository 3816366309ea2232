/*
 * Shows a modal dialog that previews and imports columns of a delimited text file into a sheet.
 * Changes to the path, separators, start spinners or naming box each start a background
 * PreviewTask. The newest task rereads the file only when the path changed, splits up to five rows
 * and five columns into the preview table, and resizes the spinner ranges to the file. Tasks share
 * the dialog's csvLines, renewLines and progress fields, and only the task still held in progress
 * writes its results back. Import checks the ranges, saves the settings through the close request,
 * and hands the cached lines to DataMgr.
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
import de.talnoren.util.gui.callback.ListValueFactory;
import de.talnoren.util.gui.callback.ObjectCellFactory;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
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

/**
 * A dialog for importing data from comma separated values (CSV) files into a sheet.
 * @see NanocalcUtils.STD_COLUMN_SEPARATORS
 * @see NanocalcUtils.STD_DECIMAL_SEPARATORS
 */
public class AddCsv extends AbstractDialog {

    private SettingsMap settings;
    private Sheet relatedSheet;
    /**
     * Rows shown by the preview table; index 0 of each row is the x value and indices 1 to 5 are
     * file values.
     */
    private ObservableList<List> previewList;
    /**
     * Lines of the last file read, written back only by the newest PreviewTask in succeeded and
     * passed unchanged to the import.
     */
    private String[] csvLines;
    /**
     * True while the next preview must reread the file at the path field rather than reuse
     * csvLines.
     */
    private boolean renewLines = false;
    private ProgressOverlay overlay;
    /**
     * The newest preview task; older tasks compare themselves against it in succeeded and drop
     * their results.
     */
    private Task progress;
    private TableView<List> preview;
    private Button importButton;
    private TextField pathField;
    private TextField seriesNameField;
    private CheckBox namingBox;
    // imports
    private ListSpinner<Integer> fromColumnSpinner, toColumnSpinner;
    private ListSpinner<Integer> fromLineSpinner, toLineSpinner;
    private ChoiceBox<NanocalcUtils.Separator> columnSepField;
    private ChoiceBox<NanocalcUtils.Separator> decimalSepField;

    /**
     * Shows a CSV import dialog for a given sheet.
     * @param owner
     * @param sheet
     */
    static public void showDialog(Window owner, Sheet sheet) {
        // showAndWait blocks until the dialog closes through Import, Cancel or the window's close
        // request.
        new AddCsv(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /**
     * Creates a CSV import dialog for the given sheet.
     * @param modality
     * @param owner
     * @param style
     * @param sheet
     */
    public AddCsv(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        // configureListeners and configureControls below use the controls built in getParent, so
        // those controls must exist before these calls run.
        super(modality, owner, style);
        relatedSheet = sheet;
        setTitle("Add CSV Data to " + sheet);
        setResizable(false);
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent() {
        // Settings are loaded here, so configureControls and onCloseRequest can read and write the
        // import keys.
        settings = DataMgr.getInstance().getSettings();
        // The progress overlay is stacked over the content and shown while a preview task runs.
        StackPane parent = new StackPane();
        VBox content = VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.WIDE_WIDTH)
                .build();

        // start building content
        pathField = new TextField();
        HBox.setHgrow(pathField, Priority.ALWAYS);
        // configure importpane
        TableColumn<List, Object> col_x = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(0))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        // Each column reads one index of a row list: col_x reads index 0 (the sheet's x value) and
        // the series columns read indices 1 to 5. Headers start empty and are later set from the
        // sheet, the series name field or the file's names line.
        TableColumn<List, Object> col_series1 = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(1))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        TableColumn<List, Object> col_series2 = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(2))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        TableColumn<List, Object> col_series3 = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(3))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        TableColumn<List, Object> col_series4 = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(4))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        TableColumn<List, Object> col_series5 = TableColumnBuilder.create()
                .cellValueFactory(new ListValueFactory<List, Object>(5))
                .cellFactory(new ObjectCellFactory<List>())
                .sortable(false)
                .text("")
                .build();
        // Preview rows are replaced as a whole in PreviewTask.succeeded.
        previewList = FXCollections.<List>observableArrayList();
        preview = TableViewBuilder.<List>create()
                .prefHeight(150)
                .items(previewList)
                .columns(col_x, col_series1, col_series2, col_series3, col_series4, col_series5)
                .columnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY)
                .focusTraversable(false)
                .build();
        // Stays disabled until a preview succeeds without error.
        importButton = ButtonBuilder.create()
                .text("Import")
                .onAction(new ImportEvent())
                .disable(true)
                .defaultButton(true)
                .build();
        // size controls
        ListSpinnerIntegerList listLine = new ListSpinnerIntegerList(0, 99999, 1);
        // Both line spinners share one list and both column spinners share another, with a range
        // of 0 to 99999 until a successful preview swaps in lists sized to the file.
        ListSpinnerIntegerList listColumn = new ListSpinnerIntegerList(0, 99999, 1);
        fromLineSpinner = GuiUtils.getNumberSpinner(listLine);
        toLineSpinner = GuiUtils.getNumberSpinner(listLine);
        fromColumnSpinner = GuiUtils.getNumberSpinner(listColumn);
        toColumnSpinner = GuiUtils.getNumberSpinner(listColumn);
        fromLineSpinner.setEditable(true);
        toLineSpinner.setEditable(true);
        fromColumnSpinner.setEditable(true);
        toColumnSpinner.setEditable(true);
        // The choice boxes are filled from the standard separator lists; their selections come
        // from settings in configureControls.
        columnSepField = ChoiceBoxBuilder.<NanocalcUtils.Separator>create()
                .items(FXCollections.observableArrayList(NanocalcUtils.STD_COLUMN_SEPARATORS))
                .build();
        decimalSepField = ChoiceBoxBuilder.<NanocalcUtils.Separator>create()
                .items(FXCollections.observableArrayList(NanocalcUtils.STD_DECIMAL_SEPARATORS))
                .build();
        // place controls
        GridPane importPane = GuiUtils.getInputGridPane(2);
        importPane.add(new Label("From Line:"), 0, 0);
        importPane.add(fromLineSpinner, 1, 0);
        importPane.add(new Label("To Line:"), 2, 0);
        importPane.add(toLineSpinner, 3, 0);
        importPane.add(new Label("From Column:"), 0, 1);
        importPane.add(fromColumnSpinner, 1, 1);
        importPane.add(new Label("To Column:"), 2, 1);
        importPane.add(toColumnSpinner, 3, 1);
        importPane.add(new Label("Column Separator:"), 0, 2);
        importPane.add(columnSepField, 1, 2);
        importPane.add(new Label("Decimal Character:"), 2, 2);
        importPane.add(decimalSepField, 3, 2);

        // configure sheetpane
        seriesNameField = TextFieldBuilder.create()
                .tooltip(new Tooltip("Use zeros, e.g. \" ROI000 \", for automatic numeration."))
                .build();
        namingBox = new CheckBox("Use First Line for Naming Series");
        GridPane sheetPane = GuiUtils.getInputGridPane(2);
        sheetPane.setPadding(GuiUtils.STD_INSETS);
        sheetPane.add(new Label("Series Name:"), 0, 0);
        sheetPane.add(seriesNameField, 1, 0);
        sheetPane.add(namingBox, 2, 0, 2, 1);

        // generate content
        content.getChildren().addAll(
                TitledPaneBuilder.create()
                .text("Import Settings")
                .content(VBoxBuilder.create()
                .children(HBoxBuilder.create()
                .children(new Label("File Path:"),
                ButtonBuilder.create()
                .text("Search")
                .onAction(new SearchEvent())
                .build(),
                pathField)
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER)
                .build(),
                importPane,
                new Label("Import Preview:"),
                preview)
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
                HBoxBuilder.create()
                .children(importButton,
                ButtonBuilder.create()
                .text("Cancel")
                .onAction(new CancelEvent())
                .cancelButton(true)
                .build())
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER_RIGHT)
                .build());

        // initialize progress overlay
        overlay = new ProgressOverlay(false);
        // The content comes first so the overlay is drawn above it.
        parent.getChildren().addAll(content, overlay);

        // return pane structure
        return parent;
    }

    @Override
    protected void onCloseRequest(WindowEvent event) {
        // Only the start indices are stored; the end indices are set to the file's maximum by each
        // successful preview.
        settings.put("import.column_start", fromColumnSpinner.getValue());
        settings.put("import.line_start", fromLineSpinner.getValue());
        settings.put("import.column_sep", columnSepField.getValue());
        settings.put("import.decimal_sep", decimalSepField.getValue());
        settings.put("import.seriesname", seriesNameField.getText());
        settings.put("import.naming", namingBox.isSelected());
        // cancel the task if necessary
        if (progress != null) {
            // A cancelled task does not reach succeeded, so it cannot update controls after the
            // dialog closes.
            progress.cancel();
        }
    }

    private void configureListeners() {
        // import settings
        columnSepField.prefWidthProperty().bind(fromColumnSpinner.widthProperty());
        // Only settings that change the preview are listened to; the end spinners are read only on
        // import.
        columnSepField.valueProperty().addListener(new ProgressEvent());
        decimalSepField.prefWidthProperty().bind(toColumnSpinner.widthProperty());
        decimalSepField.valueProperty().addListener(new ProgressEvent());
        pathField.textProperty().addListener(new FilePathEvent());
        namingBox.selectedProperty().addListener(new NamingEvent());
        seriesNameField.textProperty().addListener(new SeriesNameEvent());
        // The series name is ignored while names come from the file's first line, so its field is
        // disabled then.
        seriesNameField.disableProperty().bind(namingBox.selectedProperty());
        fromColumnSpinner.valueProperty().addListener(new ProgressEvent());
        fromLineSpinner.valueProperty().addListener(new ProgressEvent());
    }

    private void configureControls() {
        // import settings
        fromLineSpinner.setValue(settings.get("import.line_start").toInt());
        // Listeners are already registered, so a changed value here can start a preview; with no
        // path yet, that preview finds no lines and leaves the import button disabled.
        fromColumnSpinner.setValue(settings.get("import.column_start").toInt());
        // The stored values are cast to Separator, so the import separator keys must hold
        // Separator objects.
        columnSepField.setValue((NanocalcUtils.Separator) settings.get("import.column_sep").get());
        decimalSepField.setValue((NanocalcUtils.Separator) settings.get("import.decimal_sep").get());
        seriesNameField.setText(settings.get("import.seriesname").toString());
        namingBox.setSelected(settings.get("import.naming").toBool());
        // overwrite control names
        preview.getColumns().get(0).setText(relatedSheet.getXDimension());
    }

    private class NamingEvent implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            // regenerate preview
            progress = new PreviewTask();
            // The preview reruns so the data starts one line later or earlier and the headers are
            // taken from the file when the box is checked.
            overlay.setVisible(true);
            new Thread(progress).start();
            // restore series names from the name field
            if (!newValue) {
                // When the box is cleared, headers set from file names are replaced by the name
                // field's text again; the new preview leaves them alone since succeeded writes
                // names only while the box is selected.
                new SeriesNameEvent().changed(
                        new SimpleStringProperty(seriesNameField.getText()),
                        seriesNameField.getText(), seriesNameField.getText());
            }
        }
    }

    private class FilePathEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                String oldValue, String newValue) {
            // mark lines for reloading; a preview still running gives way to the new one
            renewLines = true;
            if (progress != null) {
                progress.cancel();
            }
            // generate preview
            progress = new PreviewTask();
            overlay.setVisible(true);
            new Thread(progress).start();
            // add to recent files
            File file = new File(newValue);
            // Only an existing regular file is added to the recent list; the preview still runs
            // for any text and ends in error if the file is missing.
            if (file.exists() && file.isFile()) {
                DataMgr.getInstance().getRecentFiles().add(file);
            }
        }
    }

    private class SeriesNameEvent implements ChangeListener<String> {

        @Override
        public void changed(ObservableValue<? extends String> observable,
                String oldValue, String newValue) {
            // Header i + 1 gets the index i formatted with the field's text as pattern, so series
            // headers are numbered from 0; the x column at index 0 keeps the sheet's x dimension.
            for (int i = 0; i < preview.getColumns().size() - 1; i++) {
                preview.getColumns().get(i + 1).
                        setText(GuiUtils.getIntegerFormat(newValue).format(i));
            }
        }
    }

    private class ProgressEvent implements InvalidationListener {

        @Override
        public void invalidated(Observable observable) {
            // A preview still running is cancelled, so the new one shows every change made.
            if (progress != null) {
                progress.cancel();
            }
            progress = new PreviewTask();
            overlay.setVisible(true);
            new Thread(progress).start();
        }
    }

    private class SearchEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            File file = GuiMgr.getInstance().getFile("Import File",
                    GuiMgr.OPEN_FILE, AddCsv.this,
                    IOUtils.getCsvFilter(), IOUtils.getTextFilter(), IOUtils.getAllFilter());
            if (file != null) {
                pathField.setText(file.getAbsolutePath());
            }
        }
    }

    private class ImportEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            // check settings
            if (fromColumnSpinner.getValue() >= toColumnSpinner.getValue()) {
                // The check is strict, so equal start and end indices are rejected; after a
                // preview the end values sit at the maximum and pass by default.
                DialogUtils.showError(AddCsv.this,
                        "Starting column index has to be less than ending column index.");
                return;
            }
            if (fromLineSpinner.getValue() >= toLineSpinner.getValue()) {
                DialogUtils.showError(AddCsv.this,
                        "Starting line index has to be less than ending line index.");
                return;
            }
            // The close request runs onCloseRequest first, which saves the settings and cancels
            // any running preview; the controls are still readable for the call below.
            fireCloseRequest();
            // The import uses csvLines from the last successful preview, not a fresh read, so it
            // matches what the preview showed.
            DialogUtils.showProgress(getOwner(), "Adding CSV Data", DataMgr.getInstance().
                    addCsvToSheet(columnSepField.getValue(), decimalSepField.getValue(),
                    fromColumnSpinner.getValue(), toColumnSpinner.getValue(),
                    fromLineSpinner.getValue(), toLineSpinner.getValue(),
                    seriesNameField.getText(), namingBox.isSelected(),
                    relatedSheet, csvLines));
        }
    }

    /**
     * Closes the dialog.
     */
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            fireCloseRequest();
        }
    }

    private class PreviewTask extends Task {

        private boolean error = false;
        private int lineMax, columnMax;
        private ObservableList<Integer> lineList, columnList;
        private List<List> previewRows = new ArrayList<List>();
        private String[] columnNames = new String[5];
        // Own copies, taken on the FX thread when the task is made. Only the newest task hands
        // them back in succeeded, so an older one cannot replace the lines of a newer file or
        // clear its reload flag.
        private String[] csvLines = AddCsv.this.csvLines;
        private boolean renewLines = AddCsv.this.renewLines;

        @Override
        protected Void call() {
            try {
                // refresh file path
                File file = new File(pathField.getText());
                // The file is read only when the path changed; other changes reuse the copied
                // lines and just reparse them.
                if (renewLines) {
                    if (!file.exists()) {
                        error = true;
                        return null;
                    }
                    csvLines = IOUtils.readLines(file);
                    renewLines = false;
                }
                if (csvLines != null) {
                    // find out array boundaries
                    lineMax = csvLines.length - 1;
                    // lineMax and columnMax are the highest valid indices; a file of 10 lines
                    // whose longest line has 4 fields gives lineMax 9 and columnMax 3.
                    columnMax = NanocalcUtils.getLongestColumnLine(columnSepField.
                            getValue().getChar(), csvLines) - 1;
                    lineList = FXCollections.observableList(
                            new ListSpinnerIntegerList(0, lineMax, 1));
                    columnList = FXCollections.observableList(
                            new ListSpinnerIntegerList(0, columnMax, 1));
                    int fromLine = fromLineSpinner.getValue() + (namingBox.isSelected() ? 1 : 0);
                    int fromColumn = fromColumnSpinner.getValue();
                    // separate lines
                    String[][] csvFields = new String[csvLines.length][NanocalcUtils.
                            getLongestColumnLine(columnSepField.getValue().getChar(),
                            csvLines)];
                    for (int i = 0; i < csvFields.length; i++) {
                        // Pattern.quote makes the separator match literally, since split takes a
                        // regular expression. Each row is replaced by its split result, so rows
                        // can be shorter than the allocated width.
                        csvFields[i] = csvLines[i].split(Pattern.quote(columnSepField.getValue().
                                getCharString()));
                    }
                    if (namingBox.isSelected()) {
                        // The loop stops at five names or at the end of the names line; with
                        // fromColumn 1 and a names line of 4 fields, names 0 to 2 are set and the
                        // rest stay null.
                        for (int i = 0; i < Math.min(preview.getColumns().size() - 1, csvFields[fromLine - 1].length - fromColumn); i++) {
                            // Names are read from fromColumn to fromColumn + 4. Columns past the
                            // end of the names line get no name.
                            columnNames[i] = csvFields[fromLine - 1][i + fromColumn];
                        }
                    }
                    // At most five data rows are previewed, fewer if the file ends first.
                    for (int i = fromLine; i < Math.min(csvFields.length, 5 + fromLine); i++) {
                        List<Double> row = new ArrayList<Double>();
                        // The x value comes from the sheet, not from the file. With step size 0.5
                        // and offset 1 the preview rows get 1, 1.5, 2, 2.5 and 3.
                        row.add(relatedSheet.getStepSize() * (i - fromLine)
                                + relatedSheet.getOffset());
                        // At most five fields per row from fromColumn on, fewer if this line is
                        // shorter.
                        for (int j = fromColumn; j < Math.min(csvFields[i].length,
                                5 + fromColumn); j++) {
                            try {
                                row.add(NanocalcUtils.
                                        toNumber(csvFields[i][j], decimalSepField.getValue().
                                        getChar()).doubleValue());
                            } catch (ParseException ex) {
                                // A field that does not parse shows as 0 in the preview.
                                row.add(0d); // for empty table cells; kinda bad habit
                            }
                        }
                        previewRows.add(row);
                    }
                } else {
                    error = true;
                }
            } catch (IOException | NullPointerException ex) {
                error = true;
            } catch (Exception ex) {
                NanocalcUtils.LOGGER.log(Level.SEVERE,
                        "An exception occurred while importing CSV file.");
                error = true;
            }
            return null;
        }

        @Override
        public void succeeded() {
            // a preview started later replaces this one
            if (progress != this) {
                // Results of a superseded task are dropped, including its copied lines and reload
                // flag.
                return;
            }
            // Writes back the lines and a cleared reload flag, so later previews for the same path
            // reuse them.
            AddCsv.this.csvLines = csvLines;
            AddCsv.this.renewLines = renewLines;
            // On error the preview is left empty.
            previewList.clear();
            if (!error) {
                previewList.addAll(previewRows);
                // overwrite column names if first line should be used for naming
                if (namingBox.isSelected()) {
                    for (int i = 0; i < preview.getColumns().size() - 1; i++) {
                        preview.getColumns().get(i + 1).
                                setText(columnNames[i]);
                    }
                }
                // set new spinner values
                fromLineSpinner.setItems(lineList);
                toLineSpinner.setItems(lineList);
                fromColumnSpinner.setItems(columnList);
                toColumnSpinner.setItems(columnList);
                // From values are clamped to one below the maximum and the to values are set to
                // the maximum, so the strict from < to check in ImportEvent passes by default.
                // With lineMax 9 the from-line is at most 8 and the to-line is 9. A single line or
                // column (a separator that splits no line) gives a from value of 0.
                fromLineSpinner.setValue(Math.max(0, Math.min(fromLineSpinner.getValue(), lineMax - 1)));
                toLineSpinner.setValue(lineMax);
                fromColumnSpinner.setValue(Math.max(0, Math.min(fromColumnSpinner.getValue(), columnMax - 1)));
                toColumnSpinner.setValue(columnMax);
            }
            overlay.setVisible(false);
            // Import is enabled only after a preview without error.
            importButton.setDisable(error);
        }
    }
}
