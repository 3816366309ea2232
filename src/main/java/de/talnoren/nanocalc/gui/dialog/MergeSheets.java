/*
 * Lets the user pick a target sheet from the current project to merge the given sheet into. While
 * a target is chosen, its step size, offset and axis dimensions are shown in read-only fields. The
 * constructor adds the selection listener before selecting the first sheet, so the fields are
 * filled as soon as the dialog opens. Merge closes the dialog and runs DataMgr.mergeSheets(source,
 * target) in a progress dialog owned by the owner window.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.util.gui.AdvAbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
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

/**
 * Dialog to merge a given sheet with another one.
 */
public class MergeSheets extends AdvAbstractDialog {

    private SettingsMap settings;
    /**
     * Source of the merge; the help label tells the user this sheet is removed once its data has
     * been merged.
     */
    private Sheet relatedSheet;

    /* UI Elements */
    private ChoiceBox<Sheet> sheetField;
    /**
     * These four fields only mirror the chosen target sheet and are filled by the selection
     * listener.
     */
    private TextField stepSizeField;
    private TextField offsetField;
    private TextField xDimField;
    private TextField yDimField;

    /**
     * Creates the dialog as modal.
     *
     * @param owner
     *            Owner window of the dialog
     * @param sheet
     *            Related sheet
     */
    public static void showDialog(Window owner, Sheet sheet) {
        // showAndWait blocks the caller until the dialog is closed.
        new MergeSheets(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /**
     * Creates a new sheet merging dialog.
     *
     * @param modality
     *            Modality of the dialog
     * @param owner
     *            Owner window
     * @param style
     *            Style of the stage
     * @param sheet
     *            Related sheet
     */
    public MergeSheets(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        super(modality, owner, style, sheet);
        this.relatedSheet = sheet;
        this.setTitle("Merge Sheets");
        this.setResizable(false);

        // Order matters: the listener must exist before configureControls selects the first sheet,
        // or that first selection would leave the read-only fields empty.
        configureListeners();
        configureControls();
    }

    @Override
    protected Parent getParent(Sheet sheet) {
        settings = DataMgr.getInstance().getSettings();

        // Every sheet of the current project is offered as a target.
        sheetField = ChoiceBoxBuilder.create()
            .items(PersistencyMgr.getInstance().getProject())
            .build();

        // Read-only, since they display the target's properties rather than take input.
        stepSizeField = TextFieldBuilder.create().editable(false).build();
        offsetField = TextFieldBuilder.create().editable(false).build();
        xDimField = TextFieldBuilder.create().editable(false).build();
        yDimField = TextFieldBuilder.create().editable(false).build();

        // Four-column grid: row 0 holds the target choice, row 1 step size and offset, row 2 the
        // x- and y-dimension, each label followed by its field.
        GridPane inputPane = GuiUtils.getInputGridPane(2);
        inputPane.add(new Label("Target Sheet:"), 0, 0);
        inputPane.add(new Label("Step Size:"), 0, 1);
        inputPane.add(stepSizeField, 1, 1);
        inputPane.add(new Label("Offset:"), 2, 1);
        inputPane.add(offsetField, 3, 1);
        inputPane.add(sheetField, 1, 0);
        inputPane.add(new Label("x-Dimension:"), 0, 2);
        inputPane.add(xDimField, 1, 2);
        inputPane.add(new Label("y-Dimension:"), 2, 2);
        inputPane.add(yDimField, 3, 2);

        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP)
            .children(
                LabelBuilder.create()
                    .text("All series of \"" + sheet + "\" will be copied to the target, inheriting all properties of the target sheet. "
                        + "Histograms and mean calculations will be copied as well.\n"
                        + "\"" + sheet + "\" will be removed after merging the data.")
                    .wrapText(true)
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
                    .build(),
                inputPane,
                HBoxBuilder.create().children(
                    ButtonBuilder.create().text("Merge").onAction(new MergeEvent()).defaultButton(true).build(),
                    ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()
                ).spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build()
            ).padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.STD_WIDTH).build();
    }

    private void configureListeners() {
        // Keeps the choice box as wide as the step size field in the same column, so both line up.
        sheetField.prefWidthProperty().bind(stepSizeField.widthProperty());

        // automatic layout updates when sheet has changed
        sheetField.valueProperty().addListener((ObservableValue<? extends Sheet> observable, Sheet oldValue, Sheet newValue) -> {
            // Both numbers go through the same GuiUtils double format, so step size and offset are
            // displayed alike.
            stepSizeField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(newValue.getStepSize()));
            offsetField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(newValue.getOffset()));
            xDimField.setText(newValue.getXDimension());
            yDimField.setText(newValue.getYDimension());
        });
    }

    private void configureControls() {
        // This selection fires the value listener and fills the read-only fields. If the project
        // has no sheets, nothing is selected and the fields stay empty.
        sheetField.getSelectionModel().selectFirst();
    }

    /* EVENT HANDLING */
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            MergeSheets.this.fireCloseRequest();
        }
    }

    private class MergeEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            // Closes first, so the progress dialog is owned by the owner window instead of this
            // closing dialog.
            MergeSheets.this.fireCloseRequest();

            // The target comes from sheetField at click time, so it is whatever sheet is chosen
            // when Merge is pressed.
            DialogUtils.showProgress(
                MergeSheets.this.getOwner(),
                "Merging sheet " + relatedSheet + " with " + sheetField.getValue(),
                DataMgr.getInstance().mergeSheets(MergeSheets.this.relatedSheet, MergeSheets.this.sheetField.getValue())
            );
        }
    }
}
