/*
 * Collects a text expression from the user and passes it, with the sheet and series given at
 * construction, to DataMgr.manipulateData, shown in a progress dialog. The Manipulate button stays
 * disabled while the field holds only spaces. On click, containsVariable checks that the
 * expression has a standalone 'x'. If it does not, an error is shown and the dialog stays open;
 * otherwise the dialog closes and the work starts under the owner window.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.Collection;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Data manipulation dialog to apply functions on the data.
 *
 */
public class Manipulation extends AbstractDialog {

    /**
     * Built disabled in getParent and switched on and off by the text listener, so it is only
     * clickable while the field holds a non-blank expression.
     */
    private Button manipButton;

    /**
     * Passed unchanged to DataMgr.manipulateData and used in the window title and the progress
     * message.
     */
    private Sheet relatedSheet;
    private Collection<VirtualSeries> relatedSeries;

    private TextField expressionField;

    /**
     * Creates the dialog as modal.
     *
     * @param owner
     *            Owner window of the dialog
     * @param sheet
     *            Related sheet
     * @param series
     *            Related series
     */
    public static void showDialog(Window owner, Sheet sheet, Collection<VirtualSeries> series) {
        // showAndWait blocks the caller until the dialog is closed.
        new Manipulation(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet, series).showAndWait();
    }

    public Manipulation(Modality modality, Window owner, StageStyle style, Sheet sheet, Collection<VirtualSeries> series) {
        super(modality, owner, style);
        this.relatedSheet = sheet;
        this.relatedSeries = series;
        this.setTitle("Data Manipulation for " + sheet);
        this.setResizable(false);

        // configureListeners uses expressionField and manipButton, which are only assigned in
        // getParent, so it must run after the controls are built or it throws a
        // NullPointerException.
        configureListeners();
    }

    @Override
    protected Parent getParent() {

        // Disabled at first because the expression field starts empty; as the default button it is
        // triggered by Enter once enabled.
        manipButton = ButtonBuilder.create().text("Manipulate").onAction(new ManipulationEvent()).disable(true).defaultButton(true).build();
        expressionField = new TextField();
        // Lets the text field take up all spare width of its row beside the fixed label.
        HBox.setHgrow(expressionField, Priority.ALWAYS);

        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP)
            .children(
                LabelBuilder.create().text("Use 'x' as data point variable. 'x_0' can be used for the first data point of a series. 'x_min', 'x_max' and 'x_avg' can be used similar.")
                    .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png")).wrapText(true).build(),
                HBoxBuilder.create().spacing(GuiUtils.STD_HGAP).children(new Label("Expression:"), expressionField).alignment(Pos.CENTER).build(),
                HBoxBuilder.create().children(
                    manipButton,
                    ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()
                ).spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build()
            ).padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.STD_WIDTH).build();
    }

    private void configureListeners() {
        // Blank means empty or spaces only: "" and "   " disable the button, while " x" enables
        // it. Tabs count as content here.
        expressionField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.matches(" *")) {
                manipButton.setDisable(true);
            } else {
                manipButton.setDisable(false);
            }
        });
    }

    /**
     * Returns true as soon as one 'x' has no letter, digit or underscore on either side. For
     * "max(x)" the first 'x' sits after 'a' and is skipped; the second sits between '(' and ')'
     * and counts. "exp(1)", "x_0" and "x_min" alone give false, so an expression must also use a
     * bare x.
     */
    private boolean containsVariable(String expression) {
        // check for 'x' character
        if (expression.contains("x")) {
            // check for single 'x' characters (not used as part of another string)
            for (int i = 0; i < expression.length(); i++) {
                if (expression.charAt(i) == 'x') {
                    int identifierNeighbours = 0;
                    // The i > 0 guard keeps charAt in range for an 'x' at the start.
                    if (i > 0 && (Character.isLetterOrDigit(expression.charAt(i - 1)) || expression.charAt(i - 1) == '_')) {
                        identifierNeighbours++;
                    }
                    // The upper bound check keeps charAt in range for an 'x' at the end.
                    if (i < expression.length() - 1 && (Character.isLetterOrDigit(expression.charAt(i + 1)) || expression.charAt(i + 1) == '_')) {
                        identifierNeighbours++;
                    }
                    if (identifierNeighbours == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* EVENT HANDLING */
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            Manipulation.this.fireCloseRequest();
        }
    }

    private class ManipulationEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            final String expression = expressionField.getText();

            // expression has to contain the variable 'x'
            if (!containsVariable(expression)) {
                // Returns without closing, so the user can correct the expression.
                DialogUtils.showError(Manipulation.this, "The expression has to contain 'x' as variable.");
                return;
            }

            // The dialog is closed before the work starts, so the progress dialog is attached to
            // this dialog's owner rather than to the closing dialog.
            Manipulation.this.fireCloseRequest();

            DialogUtils.showProgress(
                Manipulation.this.getOwner(),
                "Manipulating data of " + relatedSheet,
                DataMgr.getInstance().manipulateData(
                    Manipulation.this.relatedSheet,
                    Manipulation.this.relatedSeries,
                    expression
                )
            );
        }
    }
}
