/*
 * Collects a sheet name, step size, offset and a quantity and unit for each axis, then adds a new
 * empty sheet to the open project and opens it in a tab. getParent builds the controls and fetches
 * the shared SettingsMap. The constructor then wires the listeners and fills the controls from the
 * map's "import." entries, and onCloseRequest writes the current values back, so the next dialog
 * opens with the last entries. Choosing a quantity refills its unit box with that quantity's
 * units. Create validates the input and keeps the dialog open on error; otherwise it closes the
 * dialog and hands the sheet to PersistencyMgr and GuiMgr.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.nanocalc.util.NanocalcUtils.Quantity;
import de.talnoren.nanocalc.util.NanocalcUtils.Unit;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class NewSheet extends AbstractDialog {

    /**
     * Shows a window-modal dialog for creating a new sheet.
     *
     * @param owner The window that serves as the owner of the dialog.
     */
    public static void showDialog(final Window owner) {
        // Blocks the caller until the dialog is closed.
        new NewSheet(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }
    
    /**
     * Assigned in getParent, not in the constructor, because configureControls reads it right
     * after the constructor's super call, which must already have built the view.
     */
    private SettingsMap settings;
    private Button createButton;
    private TextField sheetNameField;
    private TextField stepSizeField;
    private TextField offsetField;
    private ComboBox<Quantity> xQuantityField;
    private ComboBox<Quantity> yQuantityField;
    private ComboBox<Unit> xUnitField;
    private ComboBox<Unit> yUnitField;

    /**
     * Constructs a new Dialog with the specified attributes.
     * 
     * @param modality The modality of the dialog.
     * @param owner The window that serves as the owner of the dialog.
     * @param style The style of the dialog.
     */
    public NewSheet(final Modality modality, final Window owner, 
            final StageStyle style) {
        super(modality, owner, style);
        
        setTitle("New Sheet");
        setResizable(false);
        
        // Listeners must be in place before the controls are filled. Setting a saved quantity then
        // loads its units into the matching unit box, and configureControls can afterwards select
        // the saved unit among them.
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent() {
        settings = DataMgr.getInstance().getSettings();
        
        // Unlike the project dialog, Create is always enabled. All checking happens in CreateEvent
        // when it is pressed.
        createButton = ButtonBuilder.create()
                .text("Create")
                .onAction(new CreateEvent())
                .defaultButton(true)
                .build();
        
        sheetNameField = TextFieldBuilder.create()
                .prefWidth(100)
                .build();

        stepSizeField = TextFieldBuilder.create()
                .prefWidth(100)
                .build();
        
        offsetField = TextFieldBuilder.create()
                .prefWidth(100)
                .build();
        
        // Both quantity boxes offer every Quantity value. The unit boxes start with no items and
        // are filled only by the quantity listeners.
        xQuantityField = ComboBoxBuilder.<Quantity>create()
                .editable(false)
                .items(FXCollections.observableArrayList(Quantity.values()))
                .build();
        
        xUnitField = ComboBoxBuilder.<Unit>create()
                .editable(false)
                .build();
        
        yQuantityField = ComboBoxBuilder.<Quantity>create()
                .editable(false)
                .items(FXCollections.observableArrayList(Quantity.values()))
                .build();

        yUnitField = ComboBoxBuilder.<Unit>create()
                .editable(false)
                .build();

        final GridPane sheetPane = GuiUtils.getInputGridPane(2);
        
        sheetPane.add(new Label("Sheet Name:"), 0, 0);
        // A column span of Integer.MAX_VALUE makes the name field stretch across the remaining
        // columns of its row instead of only column 1.
        sheetPane.add(sheetNameField, 1, 0, Integer.MAX_VALUE, 1);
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
        
        /* Parent */
        return VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .children(LabelBuilder.create()
                        .text("This will create an empty sheet without any "
                                + "series. They can be added after creation.")
                        .wrapText(true)
                        .graphic(new ImageView(
                                "/de/talnoren/nanocalc/res/question_mark.png"))
                        .build(),
                        sheetPane,
                        HBoxBuilder.create()
                                .children(
                                        createButton,
                                        ButtonBuilder.create()
                                                .text("Cancel")
                                                .onAction(new CancelEvent())
                                                .cancelButton(true)
                                                .build()
                                )
                                .spacing(GuiUtils.STD_HGAP)
                                .alignment(Pos.CENTER_RIGHT)
                                .build())
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.STD_WIDTH)
                .build();
    }
    
    @Override
    protected void onCloseRequest(WindowEvent event) {
        // Stores the raw text, including input that failed to parse, so a rejected entry is shown
        // again the next time the dialog opens.
        settings.put("import.sheetname", sheetNameField.getText());
        settings.put("import.stepsize", stepSizeField.getText());
        settings.put("import.offset", offsetField.getText());
        settings.put("import.x_quantity", xQuantityField.getValue());
        settings.put("import.x_unit", xUnitField.getValue());
        settings.put("import.y_quantity", yQuantityField.getValue());
        settings.put("import.y_unit", yUnitField.getValue());
    }

    private void configureListeners() {
        // The combo boxes follow the widths of the text fields above them, so the quantity boxes
        // line up with the step-size column and the unit boxes line up with the offset column.
        xQuantityField.prefWidthProperty().bind(
                stepSizeField.widthProperty());
        xQuantityField.valueProperty().addListener(
                new XQuantityBoxEvent());

        xUnitField.prefWidthProperty().bind(
                offsetField.widthProperty());
        
        yQuantityField.prefWidthProperty().bind(
                stepSizeField.widthProperty());
        yQuantityField.valueProperty().addListener(
                new YQuantityBoxEvent());

        yUnitField.prefWidthProperty().bind(
                offsetField.widthProperty());
    }
    
    private void configureControls() {
        sheetNameField.setText(settings.get("import.sheetname").toString());
        stepSizeField.setText(settings.get("import.stepsize").toString());
        offsetField.setText(settings.get("import.offset").toString());
        // Each quantity is set before its unit. For example, setting the x quantity fires
        // XQuantityBoxEvent, which loads that quantity's units and selects the first one. The
        // following setValue then replaces that selection with the saved unit. Swapping the two
        // calls would leave the first unit selected.
        xQuantityField.setValue(
                (Quantity)settings.get("import.x_quantity").get());
        xUnitField.setValue(
                (Unit)settings.get("import.x_unit").get());
        yQuantityField.setValue(
                (Quantity)settings.get("import.y_quantity").get());
        yUnitField.setValue(
                (Unit)settings.get("import.y_unit").get());
    }
    
    /** This class handles changes of the quantity combo box for x units. */
    private class XQuantityBoxEvent implements ChangeListener<Quantity> {

        @Override
        public void changed(ObservableValue<? extends Quantity> observable,
                Quantity oldValue, Quantity newValue) {
            // setAll replaces the whole unit list, so units from the previous quantity cannot
            // remain selectable.
            xUnitField.getItems().setAll(newValue.getUnits());
            // Selecting the first unit keeps the box from showing a unit that belongs to the
            // previous quantity.
            xUnitField.getSelectionModel().selectFirst();
        }
    }
    
    /** This class handles changes of the quantity combo box for y units. */
    private class YQuantityBoxEvent implements ChangeListener<Quantity> {

        @Override
        public void changed(ObservableValue<? extends Quantity> observable,
                Quantity oldValue, Quantity newValue) {
            yUnitField.getItems().setAll(newValue.getUnits());
            yUnitField.getSelectionModel().selectFirst();
        }
    }
    
    private class CreateEvent implements EventHandler<ActionEvent> {
        
        @Override
        public void handle(final ActionEvent e) {
            // A name that is empty or made only of spaces, such as "  ", is rejected. The method
            // returns without closing, so the user can correct the entry.
            if (sheetNameField.getText().matches(" *")) {
                DialogUtils.showError(NewSheet.this, 
                        "Sheet name cannot be empty.");
                return;
            }
            
            double stepSize, offset;
            
            try {
                // Both numbers are parsed in one try block, so a bad offset aborts creation even
                // when the step size is valid, and one message covers both fields.
                stepSize = NanocalcUtils.toNumber(stepSizeField).doubleValue();
                offset = NanocalcUtils.toNumber(offsetField).doubleValue();
            } catch (ParseException ex) {
                DialogUtils.showError(NewSheet.this, "Step size and offset "
                        + "have to be real numbers.");
                return;
            }
            
            // The dialog is asked to close only after every check has passed, so a validation
            // error always leaves it open with the user's input.
            fireCloseRequest();
            
            // Each axis is stored as its quantity's text in lower case and its unit's symbol, not
            // as the enum values themselves.
            Sheet newSheet = new Sheet(
                    sheetNameField.getText(),
                    xQuantityField.getValue().toString().toLowerCase(),
                    xUnitField.getValue().getSymbol(),
                    yQuantityField.getValue().toString().toLowerCase(),
                    yUnitField.getValue().getSymbol(),
                    stepSize, offset);
            
            // The sheet is added to the project and the project is saved before the tab is opened.
            PersistencyMgr.getInstance().addSheet(newSheet);
            PersistencyMgr.getInstance().saveProjectQuietly();
            GuiMgr.getInstance().addTab(newSheet);
        }
    }
    
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // Only closes the dialog; no sheet is created.
            fireCloseRequest();
        }
    }
}
