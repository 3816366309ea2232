/*
 * Shows the bundled license page and ends the application unless the user accepts. Accept closes
 * the window and records acceptance in the settings. Decline fires a close request, and
 * onCloseRequest records refusal and exits.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.util.gui.AbstractStage;
import de.talnoren.util.gui.GuiUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Dialog that lists the legal stuff
 */
public class Agreement extends AbstractStage {

    /**
     * Creates agreement dialog
     *
     * @param owner ignored, the dialog is shown without owner
     */
    public static void showDialog(final Window owner) {
        // showAndWait blocks the caller until the window is closed, so nothing after the call runs
        // before the user decides.
        new Agreement(Modality.NONE, null, StageStyle.DECORATED).showAndWait();
    }

    /**
     * Creates a new licensing agreement dialog.
     *
     * @param modality the modality of the dialog
     * @param owner the owner window
     * @param style the style of the window
     */
    public Agreement(final Modality modality, final Window owner, final StageStyle style) {
        super(modality, owner, style);
        setTitle("Licensing Agreement");
        setResizable(false);
    }

    @Override
    protected Parent getParent() {
        WebView legalText = WebViewBuilder.create()
                .prefWidth(550)
                .prefHeight(450)
                .build();

        // The page comes from the application's own class path resources, not from the network.
        legalText.getEngine().load(getClass().getResource("/de/talnoren/nanocalc/res/license.html").toString());

        // The one-pixel padding over a box-border coloured background draws a thin frame around
        // the page.
        return VBoxBuilder.create()
                .spacing(GuiUtils.WIDE_GAP)
                .children(
                StackPaneBuilder.create()
                .children(legalText)
                .padding(new Insets(1))
                .style("-fx-background-color: -fx-box-border;")
                .build(),
                HBoxBuilder.create()
                .children(
                ButtonBuilder.create()
                .text("Accept")
                .onAction(new AcceptEvent())
                .defaultButton(true)
                .build(),
                ButtonBuilder.create()
                .text("Decline")
                .onAction(new DeclineEvent())
                .cancelButton(true)
                .build())
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER_RIGHT)
                .build())
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.WIDE_WIDTH)
                .build();
    }

    @Override
    protected void onCloseRequest(final WindowEvent event) {
        // Refusal is stored as false before exiting, which replaces any earlier acceptance.
        DataMgr.getInstance().getSettings().put("license_accepted", Boolean.FALSE);
        GuiMgr.getInstance().exit();
    }

    private class AcceptEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            // In JavaFX, close does not fire a close request, so accepting does not reach
            // onCloseRequest and its exit.
            Agreement.this.close();
            DataMgr.getInstance().getSettings().put("license_accepted", Boolean.TRUE);
        }
    }

    private class DeclineEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            fireCloseRequest();
        }
    }
}
