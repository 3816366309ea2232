/*
 * Builds a window-modal dialog that imports a delimited text file as a Sheet. The user picks a
 * file, a line and column range, separators and axis settings, and sees up to five rows of up to
 * five series before importing. Controls are created in getParent and must exist before the
 * constructor calls configureListeners and then configureControls. Most setting changes start a
 * PreviewTask on a new thread while an overlay covers the form. Only the task still held in
 * progress writes its results back, including the file lines that Import hands to
 * DataMgr.importCsvAsSheet.
 */
package de.talnoren.nanocalc.gui.dialog;

import com.google.common.io.Files;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.nanocalc.util.NanocalcUtils.Quantity;
import de.talnoren.nanocalc.util.NanocalcUtils.Separator;
import de.talnoren.nanocalc.util.NanocalcUtils.Unit;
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
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.TitledPane;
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
 * The preview table and its rows use the raw type List, with the x value at index 0 and the series
 * values after it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ImportCsv extends AbstractDialog
{
  
  public static void showDialog(Window owner)
  {
    showDialog(owner, "");
  }
  
  
  public static void showDialog(Window owner, String initialPath)
  {
    // The dialog is window-modal to owner, and showAndWait returns only once it closes, so callers
    // continue after the import was started or cancelled.
    new ImportCsv(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, initialPath).showAndWait();
  }
  
  
  // Shared application settings from DataMgr; configureControls reads the import.* keys from it
  // and onCloseRequest writes them back.
  private SettingsMap settings;
  // Items of the preview table, filled in PreviewTask.succeeded; each element is a list with the x
  // value first and up to five series values after it.
  private ObservableList<List> previewList;
  // Every line of the chosen file, as read by the newest finished preview; ImportEvent passes this
  // array to the import, so the file is not read again there. Null until a preview has read a
  // file.
  private String[] csvLines;
  // Set when the path changes so the next PreviewTask rereads the file; a task that read the file
  // hands back false.
  private boolean renewLines = false;
  // Covers the form while a preview runs; shown when a task starts and hidden in succeeded.
  private ProgressOverlay overlay;
  // The newest preview task. Listeners replace it with each new preview, succeeded ignores any
  // task that is no longer this one, and closing the dialog cancels it.
  private Task progress;
  
  private TableView<List> preview;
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
  private ChoiceBox<Separator> columnSepField;
  private ChoiceBox<Separator> decimalSepField;
  private ComboBox<Quantity> xQuantityField;
  private ComboBox<Quantity> yQuantityField;
  private ComboBox<Unit> xUnitField;
  private ComboBox<Unit> yUnitField;
  
  
  public ImportCsv(Modality modality, Window window, StageStyle style)
  {
    this(modality, window, style, "");
  }
  
  
  public ImportCsv(Modality modality, Window window, StageStyle style,String initialPath)
  {
    // getParent has to have run by the time this returns, because the two calls below dereference
    // controls that only getParent creates.
    super(modality, window, style);
    
    setTitle("Import CSV File");
    setResizable(false);
    
    // Listeners are attached before values are loaded, so loading the saved values fills the unit
    // lists, names the columns and starts a preview.
    configureListeners();
    configureControls(initialPath);
  }
  
  
  @Override
  protected Parent getParent()
  {
    // Assigned here so the settings are ready when configureControls reads them.
    settings = DataMgr.getInstance().getSettings();
    Parent parent;
    {
      StackPane stackPane = new StackPane();
      Node content;
      {
        VBox vbox = VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP).padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.WIDE_WIDTH).build();
        Node importSettings;
        {
          pathField = new TextField();
          HBox.setHgrow(pathField, Priority.ALWAYS);
          
          // Column k reads element k of each row list through ListValueFactory(k): column 0 shows
          // x and columns 1 to 5 the series. Headers start empty and are set by the x-axis
          // listeners, SeriesNameEvent, or succeeded when names come from the file.
          TableColumn<List, ?> col_x = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(0))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          TableColumn<List, ?> col_series1 = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(1))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          TableColumn<List, ?> col_series2 = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(2))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          TableColumn<List, ?> col_series3 = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(3))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          TableColumn<List, ?> col_series4 = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(4))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          TableColumn<List, ?> col_series5 = TableColumnBuilder
              .create()
              .cellValueFactory(
                  new ListValueFactory<List, Object>(5))
                  .cellFactory(
                      new ObjectCellFactory<List>())
                      .sortable(false)
                      .text(
                          "").build();
          
          previewList = FXCollections.observableArrayList();
          // The six columns bound the preview: PreviewTask reads at most five series per row, and
          // header loops run to getColumns().size() - 1.
          preview = TableViewBuilder
              .create()
              .prefHeight(150)
              .items(
                  previewList)
                  .columns(col_x, col_series1, col_series2, col_series3, col_series4, col_series5)
                  .columnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY)
                  .focusTraversable(false).build();
          
          // Import starts disabled; only a preview that finishes without error enables it.
          importButton = ButtonBuilder.create().text("Import").onAction(new ImportEvent()).disable(true).defaultButton(true).build();
          
          // Placeholder ranges until a preview replaces the items with 0 to the file's highest
          // line and column index; each from/to pair shares one list.
          ListSpinnerIntegerList lineList = new ListSpinnerIntegerList(0, 99999, 1);
          ListSpinnerIntegerList columnList = new ListSpinnerIntegerList(0, 99999, 1);
          fromLineSpinner = GuiUtils.getNumberSpinner(lineList);
          toLineSpinner = GuiUtils.getNumberSpinner(lineList);
          fromColumnSpinner = GuiUtils.getNumberSpinner(columnList);
          toColumnSpinner = GuiUtils.getNumberSpinner(columnList);
          fromLineSpinner.setEditable(true);
          toLineSpinner.setEditable(true);
          fromColumnSpinner.setEditable(true);
          toColumnSpinner.setEditable(true);
          
          columnSepField = ChoiceBoxBuilder.create().items(FXCollections.observableArrayList(NanocalcUtils.STD_COLUMN_SEPARATORS)).build();
          decimalSepField = ChoiceBoxBuilder.create().items(FXCollections.observableArrayList(NanocalcUtils.STD_DECIMAL_SEPARATORS)).build();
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
          
          sheetNameField = TextFieldBuilder.create().prefWidth(100).build();
          seriesNameField = TextFieldBuilder.create().prefWidth(100).tooltip(new Tooltip("Use zeros, e.g. \" ROI000 \", for automatic numeration.")).build();
          stepSizeField = TextFieldBuilder.create().prefWidth(100).build();
          offsetField = TextFieldBuilder.create().prefWidth(100).build();
          xQuantityField = ComboBoxBuilder.<Quantity> create().editable(false).items(FXCollections.observableArrayList(Quantity.values())).build();
          xUnitField = ComboBoxBuilder.<Unit> create().editable(false).build();
          yQuantityField = ComboBoxBuilder.<Quantity> create().editable(false).items(FXCollections.observableArrayList(Quantity.values())).build();
          yUnitField = ComboBoxBuilder.<Unit> create().editable(false).build();
          // The x box takes x from the file and disables step size and offset; the naming box
          // takes series names from the From Line row and disables the series name field.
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
          
          importSettings = VBoxBuilder
              .create()
              .children(
                  HBoxBuilder.create().children(new Label("File Path:"), ButtonBuilder.create().text("Search").onAction(new SearchEvent()).build(), pathField)
                  .spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER).build(), importPane, new Label("Import Preview:"), preview).spacing(GuiUtils.STD_VGAP).padding(GuiUtils.STD_INSETS)
                  .build();
          
          TitledPane importPaneTxt = TitledPaneBuilder.create().text("Import Settings").content(importSettings).collapsible(false).focusTraversable(false).build();
          TitledPane sheetPaneTxt = TitledPaneBuilder.create().text("Sheet Settings").content(sheetPane).collapsible(false).focusTraversable(false).build();
          Node buttons = HBoxBuilder.create().children(importButton, ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()).spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build();
          
          vbox.getChildren().addAll(importPaneTxt, sheetPaneTxt, buttons);
        }
        content = vbox;
      }
      // The overlay is layered above the form in the StackPane and toggled by the preview tasks.
      overlay = new ProgressOverlay(false);
      stackPane.getChildren().addAll(content, overlay);
      parent = stackPane;
    }
    return parent;
  }
  
  
  @Override
  protected void onCloseRequest(WindowEvent e)
  {
    // These keys match those read in configureControls. End line and column are not stored because
    // each preview sets them to the file's last index, and the sheet name comes from the file
    // name.
    settings.put("import.column_start", fromColumnSpinner.getValue());
    settings.put("import.line_start", fromLineSpinner.getValue());
    settings.put("import.column_sep", columnSepField.getValue());
    settings.put("import.decimal_sep", decimalSepField.getValue());
    settings.put("import.seriesname", seriesNameField.getText());
    settings.put("import.stepsize", stepSizeField.getText());
    settings.put("import.offset", offsetField.getText());
    settings.put("import.x_quantity", xQuantityField.getValue());
    settings.put("import.x_unit", xUnitField.getValue());
    settings.put("import.y_quantity", yQuantityField.getValue());
    settings.put("import.y_unit", yUnitField.getValue());
    settings.put("import.xaxis", xAxisBox.isSelected());
    settings.put("import.naming", namingBox.isSelected());
    
    // A preview still running is cancelled as the dialog closes.
    if (progress != null) progress.cancel();
  }
  
  
  private void configureListeners()
  {
    // Width bindings line up the choice and combo boxes with the spinners and text fields in the
    // same grid column.
    columnSepField.prefWidthProperty().bind(fromColumnSpinner.widthProperty());
    // Column separator, decimal character, x box, offset, step size and both start spinners
    // rebuild the preview; the end spinners do not, since the preview only reads from the start
    // values on.
    columnSepField.valueProperty().addListener(new ProgressEvent());
    decimalSepField.prefWidthProperty().bind(toColumnSpinner.widthProperty());
    decimalSepField.valueProperty().addListener(new ProgressEvent());
    xQuantityField.prefWidthProperty().bind(stepSizeField.widthProperty());
    xQuantityField.valueProperty().addListener(new XQuantityBoxEvent());
    xUnitField.valueProperty().addListener(new XUnitBoxEvent());
    xUnitField.prefWidthProperty().bind(offsetField.widthProperty());
    yQuantityField.prefWidthProperty().bind(stepSizeField.widthProperty());
    yQuantityField.valueProperty().addListener(new YQuantityBoxEvent());
    yUnitField.prefWidthProperty().bind(offsetField.widthProperty());
    pathField.textProperty().addListener(new FilePathEvent());
    xAxisBox.selectedProperty().addListener(new ProgressEvent());
    namingBox.selectedProperty().addListener(new NamingEvent());
    offsetField.textProperty().addListener(new ProgressEvent());
    // With x taken from the file, the preview ignores step size and offset, so both stay disabled.
    offsetField.disableProperty().bind(xAxisBox.selectedProperty());
    stepSizeField.textProperty().addListener(new ProgressEvent());
    stepSizeField.disableProperty().bind(xAxisBox.selectedProperty());
    seriesNameField.textProperty().addListener(new SeriesNameEvent());
    // Series names come from the file when the naming box is on, so the name field is locked then.
    seriesNameField.disableProperty().bind(namingBox.selectedProperty());
    fromColumnSpinner.valueProperty().addListener(new ProgressEvent());
    fromLineSpinner.valueProperty().addListener(new ProgressEvent());
  }
  
  
  private void configureControls(String initialPath)
  {
    // This runs first so FilePathEvent sets renewLines and starts a preview. Each later value
    // change starts a new preview in place of the running one, so the last one shows them all.
    pathField.setText(initialPath);
    // Only start values are restored; the end values come from the next finished preview.
    fromLineSpinner.setValue(settings.get("import.line_start").toInt());
    fromColumnSpinner.setValue(settings.get("import.column_start").toInt());
    columnSepField.setValue((Separator) settings.get("import.column_sep").get());
    decimalSepField.setValue((Separator) settings.get("import.decimal_sep").get());
    // For example, a path ending in run_01.csv gives the sheet name run 01.
    sheetNameField.setText(Files.getNameWithoutExtension(initialPath).replace('_', ' '));
    seriesNameField.setText(settings.get("import.seriesname").toString());
    stepSizeField.setText(settings.get("import.stepsize").toString());
    offsetField.setText(settings.get("import.offset").toString());
    // The quantity is set before its unit because XQuantityBoxEvent refills the unit list and
    // selects its first entry; the saved unit then replaces that choice.
    xQuantityField.setValue((Quantity) settings.get("import.x_quantity").get());
    xUnitField.setValue((Unit) settings.get("import.x_unit").get());
    // Same order as for x: the y quantity refills the unit list before the saved unit is selected.
    yQuantityField.setValue((Quantity) settings.get("import.y_quantity").get());
    yUnitField.setValue((Unit) settings.get("import.y_unit").get());
    xAxisBox.setSelected(settings.get("import.xaxis").toBool());
    namingBox.setSelected(settings.get("import.naming").toBool());
  }
  
  
  /**
   * This class takes care of the naming check box in the 'sheet settings'
   * pane.
   * 
   */
  private class NamingEvent implements ChangeListener<Boolean>
  {
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
      // Toggling naming rebuilds the preview, because the data then starts one line later or
      // earlier.
      progress = new PreviewTask();
      overlay.setVisible(true);
      new Thread(progress).start();
      // Once naming is off, headers taken from the file would remain, so SeriesNameEvent is run
      // directly with the current name to rebuild them.
      if (!newValue) new SeriesNameEvent().changed(new SimpleStringProperty(seriesNameField.getText()), seriesNameField.getText(), seriesNameField.getText());
    }
  }
  
  
  /**
   * This class takes care of the file path text field in the 'import settings'
   * pane.
   * 
   */
  private class FilePathEvent implements ChangeListener<String>
  {
    @Override
    public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue)
    {
      renewLines = true;
      // A preview still running gives way to the new one, which rereads the file.
      if (progress != null) progress.cancel();
      progress = new PreviewTask();
      overlay.setVisible(true);
      new Thread(progress).start();
      
      // The sheet name and recent files change only for an existing regular file; a missing file
      // still starts a preview, which then fails and keeps Import disabled.
      File file = new File(newValue);
      if (file.exists() && file.isFile())
      {
        sheetNameField.setText(Files.getNameWithoutExtension(newValue).replace('_', ' '));
        DataMgr.getInstance().getRecentFiles().add(file);
      }
    }
  }
  
  
  /**
   * This class takes care of the x-axis quantity combo box in the 'sheet
   * settings' pane.
   * 
   */
  private class XQuantityBoxEvent implements ChangeListener<Quantity>
  {
    @Override
    public void changed(ObservableValue<? extends Quantity> ov, Quantity oldValue, Quantity newValue)
    {
      // The unit list follows the chosen quantity and its first unit is selected, so the header
      // below has a unit to show.
      xUnitField.getItems().setAll(newValue.getUnits());
      xUnitField.getSelectionModel().selectFirst();
      // For a quantity printed as Time and a unit with symbol s, the header reads time in s.
      preview.getColumns().get(0).setText(newValue.toString().toLowerCase() + " in " + xUnitField.getValue().getSymbol());
    }
  }
  
  
  /**
   * This class takes care of the x-axis unit combo box in the 'sheet settings'
   * pane.
   * 
   */
  private class XUnitBoxEvent implements ChangeListener<Unit>
  {
    @Override
    public void changed(ObservableValue<? extends Unit> ov, Unit oldValue, Unit newValue)
    {
      // Keeps the x header in step when only the unit changes.
      preview.getColumns().get(0).setText(xQuantityField.getValue().toString().toLowerCase() + " in " + newValue.getSymbol());
    }
  }
  
  
  /**
   * This class takes care of the y-axis quantity combo box in the 'sheet
   * settings' pane.
   * 
   */
  private class YQuantityBoxEvent implements ChangeListener<Quantity>
  {
    @Override
    public void changed(ObservableValue<? extends Quantity> ov, Quantity oldValue, Quantity newValue)
    {
      // The y axis has no header of its own in the preview, so only its unit list is refreshed.
      yUnitField.getItems().setAll(newValue.getUnits());
      yUnitField.getSelectionModel().selectFirst();
    }
  }
  
  
  /**
   * This class takes care of the series name text field in the 'sheet
   * settings' pane.
   * 
   */
  private class SeriesNameEvent implements ChangeListener<String>
  {
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
    {
      // Series column i + 1 is headed with index i, 0 to 4, formatted by the pattern
      // GuiUtils.getIntegerFormat builds from the name; per the tooltip, zeros such as ROI000 give
      // numbered names.
      for (int i = 0; i < preview.getColumns().size() - 1; i++)
        preview.getColumns().get(i + 1).setText(GuiUtils.getIntegerFormat(newValue).format(i));
    }
  }
  
  
  /**
   * This class updates the preview when some settings are changed.
   * 
   */
  private class ProgressEvent implements InvalidationListener
  {
    @Override
    public void invalidated(Observable observable)
    {
      // A preview still running is cancelled, so the new one shows every change made.
      if (progress != null) progress.cancel();
      progress = new PreviewTask();
      // The overlay stays up until the task held in progress succeeds.
      overlay.setVisible(true);
      new Thread(progress).start();
    }
  }
  
  
  /**
   * This class takes care of the search button in the import settings panel.
   * 
   */
  private class SearchEvent implements EventHandler<ActionEvent>
  {
    @Override
    public void handle(ActionEvent event)
    {
      // The chooser offers CSV, text and all-file filters; a cancelled choice returns null and
      // leaves the path as it was.
      File file = GuiMgr.getInstance().getFile("Import File", GuiMgr.OPEN_FILE, ImportCsv.this, IOUtils.getCsvFilter(), IOUtils.getTextFilter(),
          IOUtils.getAllFilter());
      // Setting the path fires FilePathEvent, which rereads the file and renames the sheet.
      if (file != null) pathField.setText(file.getAbsolutePath());
    }
  }
  
  
  /**
   * This class takes care of the import button.
   * 
   */
  private class ImportEvent implements EventHandler<ActionEvent>
  {
    @Override
    public void handle(ActionEvent event)
    {
      if (fromColumnSpinner.getValue() >= toColumnSpinner.getValue())
      {
        DialogUtils.showError(ImportCsv.this, "Starting column index has to be less than ending column index.");
        return;
      }
      if (fromLineSpinner.getValue() >= toLineSpinner.getValue())
      {
        DialogUtils.showError(ImportCsv.this, "Starting line index has to be less than ending line index.");
        return;
      }
      // stepSize stays 0 when x comes from the file; offset is parsed in every case, even while
      // its field is disabled.
      double stepSize = 0, offset;
      try
      {
        if (!xAxisBox.isSelected()) stepSize = NanocalcUtils.toNumber(stepSizeField).doubleValue();
        offset = NanocalcUtils.toNumber(offsetField).doubleValue();
      }
      catch (ParseException ex)
      {
        DialogUtils.showError(ImportCsv.this, "Step size and offset have to be real numbers.");
        return;
      }
      
      // The close request comes before the import, and the import works on csvLines from the last
      // preview rather than rereading the file.
      fireCloseRequest();
      try
      {
        // Any exception from importCsvAsSheet or showProgress is reported in an exception dialog
        // over this one.
        DialogUtils.showProgress(
            getOwner(), "Importing CSV File",
            DataMgr.getInstance().importCsvAsSheet(
                columnSepField.getValue(),
                decimalSepField.getValue(),
                fromColumnSpinner.getValue(),
                toColumnSpinner.getValue(),
                fromLineSpinner.getValue(),
                toLineSpinner.getValue(),
                seriesNameField.getText(),
                xAxisBox.isSelected(),
                namingBox.isSelected(),
                new Sheet(sheetNameField.getText(), xQuantityField.getValue().toString().toLowerCase(), xUnitField.getValue().getSymbol(),
                    yQuantityField.getValue().toString().toLowerCase(), yUnitField.getValue().getSymbol(), stepSize, offset), csvLines));
      }
      catch (Exception ex)
      {
        DialogUtils.showException(ImportCsv.this, "Could not import CSV file:\n" + ex, ex);
      }
    }
  }
  
  
  /**
   * This class closes this import dialog.
   * 
   */
  private class CancelEvent implements EventHandler<ActionEvent>
  {
    @Override
    public void handle(ActionEvent event)
    {
      fireCloseRequest();
    }
  }
  
  
  /**
   * This task builds the preview in the import settings pane.
   * 
   */
  private class PreviewTask extends Task
  {
    /**
     * Set on any failure; succeeded then leaves the table empty and keeps Import disabled.
     */
    private boolean error = false;
    /**
     * Highest line and column index found, used as the new spinner maxima and end values.
     */
    private int lineMax, columnMax;
    private ObservableList<Integer> lineList, columnList;
    /**
     * Results gathered in call and applied in succeeded; the five names match the five series
     * columns.
     */
    private List<List> previewRows = new ArrayList<List>();
    private String[] columnNames = new String[5];
    /**
     * Own copies, taken on the FX thread when the task is made. Only the newest task hands them
     * back in succeeded, so an older one cannot replace the lines of a newer file or clear its
     * reload flag.
     */
    private String[] csvLines = ImportCsv.this.csvLines;
    private boolean renewLines = ImportCsv.this.renewLines;
    
    @Override
    protected Void call()
    {
      try
      {
        // Controls are read when the task runs, so a preview uses the settings current at that
        // moment.
        File file = new File(pathField.getText());
        if (renewLines)
        {
          // A missing file fails the preview; renewLines stays true, so a later preview tries to
          // read again.
          if (!file.exists())
          {
            error = true;
            return null;
          }
          csvLines = IOUtils.readLines(file);
          renewLines = false;
        }
        // Null when no file has been read yet, which also counts as failure.
        if (csvLines != null)
        {
          // For example, 10 lines give lineMax 9.
          lineMax = csvLines.length - 1;
          // The value from getLongestColumnLine minus one is the highest column index the spinners
          // offer.
          columnMax = NanocalcUtils.getLongestColumnLine(columnSepField.getValue().getChar(), csvLines) - 1;
          lineList = FXCollections.observableList(new ListSpinnerIntegerList(0, lineMax, 1));
          columnList = FXCollections.observableList(new ListSpinnerIntegerList(0, columnMax, 1));
          int fromLine = fromLineSpinner.getValue() + (namingBox.isSelected() ? 1 : 0);
          int fromColumn = fromColumnSpinner.getValue() + (xAxisBox.isSelected() ? 1 : 0);
          String[][] csvFields = new String[csvLines.length][NanocalcUtils.getLongestColumnLine(columnSepField.getValue().getChar(), csvLines)];
          for (int i = 0; i < csvFields.length; i++)
            csvFields[i] = csvLines[i].split(Pattern.quote(columnSepField.getValue().getCharString()));
          // Names come from the From Line row, the one above the data. Columns past the end of
          // that line get no name.
          if (namingBox.isSelected())
            for (int i = 0; i < Math.min(preview.getColumns().size() - 1, csvFields[fromLine - 1].length - fromColumn); i++)
              columnNames[i] = csvFields[fromLine - 1][i + fromColumn];
          // At most five data rows are previewed, from fromLine on.
          for (int i = fromLine; i < Math.min(csvFields.length, 5 + fromLine); i++)
          {
            List<Double> row = new ArrayList<Double>();
            try
            {
              // x is field 0 of the row when the x box is on; otherwise it is step size times the
              // row's distance from fromLine plus offset, so step 0.5 and offset 10 give 10, 10.5,
              // 11.
              if (xAxisBox.isSelected())
                row.add(NanocalcUtils.toNumber(csvFields[i][0], decimalSepField.getValue().getChar()).doubleValue());
              else
                row.add(NanocalcUtils.toNumber(stepSizeField).doubleValue() * (i - fromLine) + NanocalcUtils.toNumber(offsetField).doubleValue());
            }
            catch (ParseException ex)
            {
              // A value that does not parse shows as 0.0 instead of failing the preview.
              row.add(0.0);
            }
            // Up to five series values from fromColumn on, fewer where the row is shorter.
            for (int j = fromColumn; j < Math.min(csvFields[i].length, 5 + fromColumn); j++)
            {
              try
              {
                row.add(NanocalcUtils.toNumber(csvFields[i][j], decimalSepField.getValue().getChar()).doubleValue());
              }
              catch (ParseException ex)
              {
                // Unparseable series fields also show as 0.0.
                row.add(0.0);
              }
            }
            previewRows.add(row);
          }
        }
        else error = true;
      }
      catch (IOException | NullPointerException ex)
      {
        // I/O errors and nulls, such as a separator not yet chosen, mark the preview failed
        // without logging.
        error = true;
      }
      catch (Exception ex)
      {
        // Any other exception, such as an index past the end of a short row, is logged before the
        // preview is marked failed.
        NanocalcUtils.LOGGER.log(Level.SEVERE, "An exception occurred while importing CSV file.");
        error = true;
      }
      return null;
    }
    
    /**
     * Task.succeeded runs on the JavaFX application thread, so the table, spinners and button are
     * changed only here, not in call.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void succeeded()
    {
      // A preview started later replaces this one.
      if (progress != this) return;
      ImportCsv.this.csvLines = csvLines;
      ImportCsv.this.renewLines = renewLines;
      // Old rows are cleared even on error, so a failed preview shows an empty table.
      previewList.clear();
      if (!error)
      {
        previewList.addAll(previewRows);
        // File names replace the series headers only when naming is on; otherwise the
        // SeriesNameEvent headers stay.
        if (namingBox.isSelected()) for (int i = 0; i < preview.getColumns().size() - 1; i++)
          preview.getColumns().get(i + 1).setText(columnNames[i]);
        // The spinners now offer only indexes that exist in the file.
        fromLineSpinner.setItems(lineList);
        toLineSpinner.setItems(lineList);
        fromColumnSpinner.setItems(columnList);
        toColumnSpinner.setItems(columnList);
        // The start value is kept at least one below the maximum, because ImportEvent requires
        // start < end. For example, lineMax 9 gives a start of at most 8 and an end of 9. A single
        // line or column (a separator that splits no line) gives start 0. Setting the start values
        // fires their ProgressEvent listeners.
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
