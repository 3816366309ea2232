package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog to choose mean calculation type and plot calculated mean for a given
 * sheet.
 * 
 */
public class PlotMean extends AbstractDialog {

    /**
     * Opens the dialog window-modal to its owner and blocks until it is closed.
     */
    public static void showDialog(Window owner, Sheet sheet) {
        new PlotMean(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    /** Sheet the plot will be calculated from. */
    private Sheet relatedSheet;


    /* ********************************************************************************** *
     * Controls
     * ********************************************************************************** */

    /** ChoiceBox to choose type of calculation. */
    private ChoiceBox<String> typeField;


    /* ********************************************************************************** *
     * Initialization
     * ********************************************************************************** */

    /**
     * Creates a new plot-mean-dialog.
     * @param modality The modality
     * @param owner The owner of this dialog (necessary for positioning)
     * @param style the style of this dialog
     * @param sheet the sheet the plot will be generated from
     */
    public PlotMean(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        // The constructor uses typeField in configureControls, and typeField is only assigned in getParent,
        // so getParent must already have run here. Do not give typeField a field initializer: it
        // would run after this super call and overwrite the built control.
        super(modality, owner, style);
        this.relatedSheet = sheet;
        // The sheet's string form goes into the title.
        setTitle("Plot Mean Calculation for " + sheet);
        setResizable(false);
        configureControls();
    }


    /* ********************************************************************************** *
     * Overwritten AbstractDialog
     * ********************************************************************************** */

    /**
     * Builds the dialogs view.
     * @return The dialogs view
     */
    @Override
    protected Parent getParent() {

        // The position of each entry is the type code passed to plotMean: 0 is arithmetic, 1
        // harmonic and 2 geometric. Reordering or inserting entries changes which mean gets
        // plotted.
        typeField = ChoiceBoxBuilder.<String>create()
            .items(FXCollections.<String>observableArrayList(
                    "Arithmetic Mean",
                    "Harmonic Mean",
                    "Geometric Mean")).build();
        GridPane typePane = GuiUtils.getInputGridPane(1);
        typePane.add(new Label("Mean Calculation Type:"), 0, 0);
        typePane.add(typeField, 1, 0);

        return VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .children(
                    LabelBuilder.create()
                        .text("Negative values can cause errors in the harmonic and "
                                + "geometric mean calculation.")
                        .wrapText(true).graphic(
                                new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
                        .build(),
                    typePane,
                    HBoxBuilder.create().children(
                        ButtonBuilder.create().text("Plot").onAction(new PlotEvent()).defaultButton(true)
                            .build(),
                        ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true)
                        .build())
                        .spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build()
                )
                .padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.STD_WIDTH).build();
    }


    /* ********************************************************************************** *
     * Helper Methods
     * ********************************************************************************** */

    private void configureControls() {
        // Selecting the first entry makes the selected index 0 instead of -1, so Plot always
        // passes a valid type code.
        typeField.getSelectionModel().selectFirst();
    }


    /* ********************************************************************************** *
     * Inner Event Handler Classes
     * ********************************************************************************** */

    private class PlotEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent t) {

            // The dialog closes before plotting starts, so the progress display is attached to the
            // owner. The selected index is still read from typeField after the close.
            fireCloseRequest();
            DialogUtils.showProgress(getOwner(),
                    "Plotting mean for sheet " + relatedSheet, DataMgr.getInstance().plotMean(
                        relatedSheet, typeField.getSelectionModel().getSelectedIndex()));
        }
    }

    private class CancelEvent implements EventHandler<ActionEvent> {
        @Override public void handle(ActionEvent t) { fireCloseRequest(); }
    }
}
