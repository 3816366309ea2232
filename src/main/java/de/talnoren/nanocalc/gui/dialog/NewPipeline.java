/*
 * Resizable editor dialog for building a pipeline on a scrollable PipelineSheet. Releasing the
 * secondary mouse button over the scroll area opens a context menu. Its entries place a new input,
 * copy, manipulation, normalization or correlation element at the spot where the menu was opened.
 * Run Pipeline passes the sheet to PipelineMgr.parseSheet and leaves the dialog open; Cancel
 * closes it. The context menu lives in a field, is built once and shared by every mouse handler.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.gui.pipeline.PipelineMgr;
import de.talnoren.nanocalc.gui.pipeline.PipelineSheet;
import de.talnoren.nanocalc.gui.pipeline.stock.PipeCopy;
import de.talnoren.nanocalc.gui.pipeline.stock.PipeCorrelation;
import de.talnoren.nanocalc.gui.pipeline.stock.PipeInput;
import de.talnoren.nanocalc.gui.pipeline.stock.PipeManipulation;
import de.talnoren.nanocalc.gui.pipeline.stock.PipeNormalization;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPaneBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Experimental pipeline input
 *
 */
public class NewPipeline extends AbstractDialog {

    /**
     * Created lazily by the first MenuEvent and reused afterwards; the menu item handlers read its
     * screen position to place new elements.
     */
    private ContextMenu contextMenu;

    private ScrollPane pipeScroll;
    /**
     * Created in getParent; menu actions add elements to it and RunEvent hands it to PipelineMgr.
     */
    private PipelineSheet pipeSheet;

    public static void showDialog(Window owner) {
        // showAndWait blocks the caller until the dialog is closed.
        new NewPipeline(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }

    public NewPipeline(Modality modality, Window owner, StageStyle style) {
        super(modality, owner, style);
        this.setTitle("Pipeline (Experimental)");

        // Unlike the other dialogs this one stays resizable: it opens at 800 by 600 and cannot
        // shrink below 600 by 400.
        this.setMinWidth(600);
        this.setMinHeight(400);
        this.setWidth(800);
        this.setHeight(600);
    }

    @Override
    protected Parent getParent() {
        pipeSheet = new PipelineSheet();

        // Fitting is off in both directions, so the sheet keeps its own size and the scroll bars
        // appear when it outgrows the viewport.
        pipeScroll = ScrollPaneBuilder.create()
            .content(pipeSheet)
            .styleClass("pipeline-scroll")
            .fitToHeight(false)
            .fitToWidth(false)
            .focusTraversable(false)
            .onMouseReleased(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    // A new MenuEvent is made on each release, but its constructor builds the menu
                    // only while contextMenu is still null, so every handler shows the same menu.
                    new MenuEvent().handle(event);
                }
            })
            .build();

        // Gives the pipeline area all extra height when the dialog is resized, keeping the button
        // row at its preferred height.
        VBox.setVgrow(pipeScroll, Priority.ALWAYS);

        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP)
            .children(
                pipeScroll,
                HBoxBuilder.create().children(
                    ButtonBuilder.create().text("Run Pipeline").onAction(new RunEvent()).defaultButton(true).build(),
                    ButtonBuilder.create().text("Save").onAction(new SaveEvent()).build(),
                    ButtonBuilder.create().text("Remove").onAction(new RemoveEvent()).build(),
                    ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()
                ).spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build()
            ).padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.STD_WIDTH).build();
    }

    /* EVENT HANDLING */
    private class CancelEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            NewPipeline.this.fireCloseRequest();
        }
    }

    private class RunEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            // The dialog is not closed here, so the pipeline can be edited and run again.
            PipelineMgr.getInstance().parseSheet(pipeSheet);
        }
    }

    private class SaveEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
        }
    }

    private class RemoveEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
        }
    }

    private class MenuEvent implements EventHandler<MouseEvent> {

        /**
         * Builds the shared menu on first use only; later instances find contextMenu set and skip
         * this block.
         */
        MenuEvent() {
            if (contextMenu == null) {
                contextMenu = ContextMenuBuilder.create()
                    .autoHide(true)
                    .items(
                        MenuItemBuilder.create().text("Input").graphic(new ImageView("/de/talnoren/nanocalc/res/sheet.png")).onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent event) {
                                // The position comes from the menu's screen position minus this
                                // window's screen position, less 36 more. With the menu at x 500
                                // and the window at x 200, the element goes to x 264; y is
                                // computed the same way. getX and getY here are the dialog
                                // window's, since neither handler class declares them.
                                pipeSheet.addElement(
                                    new PipeInput(),
                                    contextMenu.getX() - getX() - 36.0,
                                    contextMenu.getY() - getY() - 36.0
                                );
                            }
                        }).build(),
                        MenuItemBuilder.create().text("Copy").graphic(new ImageView("/de/talnoren/nanocalc/res/copy_sheet.png")).onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent event) {
                                // Same placement rule as the input element, using the menu's
                                // screen position relative to the window.
                                pipeSheet.addElement(
                                    new PipeCopy(),
                                    contextMenu.getX() - getX() - 36.0,
                                    contextMenu.getY() - getY() - 36.0
                                );
                            }
                        }).build(),
                        MenuItemBuilder.create().text("Manipulation").graphic(new ImageView("/de/talnoren/nanocalc/res/manipulate.png")).onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent event) {
                                // Same placement rule as the input element.
                                pipeSheet.addElement(
                                    new PipeManipulation(),
                                    contextMenu.getX() - getX() - 36.0,
                                    contextMenu.getY() - getY() - 36.0
                                );
                            }
                        }).build(),
                        MenuItemBuilder.create().text("Normalization").graphic(new ImageView("/de/talnoren/nanocalc/res/normalization.png")).onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent event) {
                                // Same placement rule as the input element.
                                pipeSheet.addElement(
                                    new PipeNormalization(),
                                    contextMenu.getX() - getX() - 36.0,
                                    contextMenu.getY() - getY() - 36.0
                                );
                            }
                        }).build(),
                        MenuItemBuilder.create().text("Correlation").graphic(new ImageView("/de/talnoren/nanocalc/res/correlation.png")).onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent event) {
                                // Same placement rule as the input element.
                                pipeSheet.addElement(
                                    new PipeCorrelation(),
                                    contextMenu.getX() - getX() - 36.0,
                                    contextMenu.getY() - getY() - 36.0
                                );
                            }
                        }).build()
                    ).build();
            }
        }

        @Override
        public void handle(MouseEvent event) {
            // Hidden on every release, so a primary click on the sheet dismisses an open menu.
            contextMenu.hide();

            if (event.getButton() == MouseButton.SECONDARY) {
                // Only the secondary button opens the menu, at the pointer's screen position; that
                // position is later read back through contextMenu.getX and getY to place the
                // chosen element.
                contextMenu.show(pipeScroll, event.getScreenX(), event.getScreenY());
            }
        }
    }
}
