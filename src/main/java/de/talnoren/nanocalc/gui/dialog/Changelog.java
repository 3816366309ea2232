/*
 * Shows four web pages, changelog, archive, known errors and compatibility, in an accordion, all
 * loaded from one base address. The base comes from the updates.url system property, with a
 * built-in default, and each page name is appended to it directly, so the base must end with a
 * slash. The changelog pane starts expanded, and Escape closes the dialog.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;

import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.AccordionBuilder;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialog that show´s the NanoCalc changelog
 *
 */
public class Changelog extends AbstractDialog {

    public static void showDialog(Window owner) {
        new Changelog(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }

    /**
     * Creates a new Changelog dialog that displays the our changelogs.
     *
     * @param modality the modality. Use Modality.WINDOW_MODAL to embed a modal
     * dialog into a window.
     * @param owner if you use Modality.WINDOW_MODAL, then this is the window
     * the dialog is embedded into.
     * @param stageStyle the styling of the stage
     */
    public Changelog(final Modality modality, final Window owner, final StageStyle stageStyle) {
        super(modality, owner, stageStyle);
        setTitle("Changelog");
    }

    @Override
    protected Scene configureScene() {
        // Builds the scene around getParent and adds a key handler, so Escape closes the dialog
        // like a close request.
        Scene scene = new Scene(getParent());
        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ESCAPE)) {
                    fireCloseRequest();
                }
            }
        });
        return scene;
    }

    @Override
    protected Parent getParent() {
        // A base set through the property replaces the default. Example: a base ending in docs/
        // makes the changelog load docs/log.html.
        String base = System.getProperty("updates.url", "https://vendor.example/calc/");

        // changelog pane
        WebView changelog = WebViewBuilder.create()
                .prefWidth(0)
                .prefHeight(Integer.MAX_VALUE)
                .build();
        // Every page starts loading when its view is made, including those in collapsed panes.
        changelog.getEngine().load(base + "log.html");

        // archive pane
        WebView archive = WebViewBuilder.create()
                .prefWidth(0)
                .prefHeight(Integer.MAX_VALUE)
                .build();
        archive.getEngine().load(base + "archive.html");

        // bugs pane
        WebView errors = WebViewBuilder.create()
                .prefWidth(0)
                .prefHeight(Integer.MAX_VALUE)
                .build();
        errors.getEngine().load(base + "bugs.html");

        // compatibility pane
        WebView compatibility = WebViewBuilder.create()
                .prefWidth(0)
                .prefHeight(Integer.MAX_VALUE)
                .build();
        compatibility.getEngine().load(base + "compa.html");

        // pane with all information
        TitledPane changelogPane = TitledPaneBuilder.create()
                .text("Changelog")
                .content(changelog)
                .focusTraversable(false)
                .build();

        Accordion acc = AccordionBuilder.create()
                .panes(
                changelogPane,
                TitledPaneBuilder.create()
                .text("Archive")
                .content(archive)
                .focusTraversable(false)
                .build(),
                TitledPaneBuilder.create()
                .text("Known Errors")
                .content(errors)
                .focusTraversable(false)
                .build(),
                TitledPaneBuilder.create()
                .text("Compatibility")
                .content(compatibility)
                .focusTraversable(false)
                .build()).build();
        // An accordion shows one pane at a time, and the changelog is the one open when the dialog
        // appears.
        acc.setExpandedPane(changelogPane);

        // The box's own preferred width and height are set here, so they, not the web views' zero
        // width and very large height, decide the dialog's preferred size.
        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP).children(acc).prefWidth(GuiUtils.WIDE_WIDTH).prefHeight(GuiUtils.WIDE_HEIGHT).build();
    }
}
