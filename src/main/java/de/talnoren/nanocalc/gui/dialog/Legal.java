/*
 * Shows the bundled licence page in a web view inside a window-modal utility dialog that has a
 * single Close button. showDialog builds the dialog and blocks in showAndWait until it closes.
 * getParent supplies the content: the framed page above a right-aligned button row.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog that shows the licence page. Unlike the licensing agreement it only informs: closing it
 * leaves the stored acceptance as it is.
 */
public class Legal extends AbstractDialog {

    public static void showDialog(final Window owner) {
        new Legal(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }

    public Legal(final Modality modality, final Window owner, final StageStyle style) {
        super(modality, owner, style);
        setTitle("Legal");
        setResizable(false);
    }

    @Override
    protected Parent getParent() {
        WebView legalText = new WebView();
        legalText.setPrefSize(550, 450);
        // The page is looked up on the class path; if the resource is absent, getResource returns
        // null and toString throws, so the dialog cannot be built.
        legalText.getEngine().load(getClass().getResource("/de/talnoren/nanocalc/res/license.html").toString());

        StackPane textPane = new StackPane(legalText);
        // One pixel of padding over the box-border colour draws a thin frame around the web view.
        textPane.setPadding(new Insets(1));
        textPane.setStyle("-fx-background-color: -fx-box-border;");

        // Both the default and the cancel button, so Enter and Escape close the dialog.
        Button closeButton = new Button("Close");
        closeButton.setOnAction(new CloseEvent());
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);
        HBox buttons = new HBox(GuiUtils.STD_HGAP, closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox parent = new VBox(GuiUtils.WIDE_GAP, textPane, buttons);
        parent.setPadding(GuiUtils.STD_INSETS);
        parent.setPrefWidth(GuiUtils.WIDE_WIDTH);
        return parent;
    }

    /**
     * Handler of the Close button, which only requests the close.
     */
    private class CloseEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(final ActionEvent event) {
            fireCloseRequest();
        }
    }
}
