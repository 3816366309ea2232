/*
 * Builds and shows a small fixed-size window-modal information dialog. It holds a title block with
 * the application's version, a license and credits block, a grid of eight hyperlinks that each
 * open a web page in the system browser, and a row of two logo buttons. showDialog creates the
 * dialog and waits on it. configureScene wraps the node tree from getParent in a Scene and adds an
 * Escape shortcut. getParent assembles the whole tree with JavaFX builders on each call, so no
 * node is shared between calls; the only shared values are the two link size constants at the end
 * of the class.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.LogoButton;

import java.awt.Desktop;
import java.net.URI;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.HyperlinkBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A dialog type built on AbstractDialog that fills in the two hooks it overrides, configureScene
 * and getParent. Everything the dialog displays is fixed text, apart from the version string read
 * from NanocalcFX.VERSION while the tree is built.
 */
public class About extends AbstractDialog {
    /**
     * Hands modality, owner and style straight to the superclass, then sets the window title.
     * Resizing is switched off because the content is laid out around fixed preferred widths, such
     * as the link size constants and GuiUtils.WIDE_WIDTH, rather than growing with the window.
     */
    public About(Modality modality, Window owner, StageStyle style) {
        super(modality, owner, style);
        setTitle("About nanocalcFX");
        setResizable(false);
    }

    /**
     * Convenience entry point used with just an owner window. WINDOW_MODAL blocks input to that
     * owner and its ancestors only, not to other top-level windows, and UTILITY gives a plain
     * decorated window. The call stays in showAndWait until the dialog is closed, so code after
     * showDialog runs only after the user has dismissed it.
     */
    public static void showDialog(Window owner) {
        new About(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }

    @Override
    protected Scene configureScene() {
        // The scene's root comes from getParent, so every call here builds a complete new node
        // tree rather than reusing an earlier one.
        Scene scene = new Scene(getParent());

        // The listener sits on the scene, so it sees the key no matter which node has focus. It
        // reacts on release, and only the Escape key leads to fireCloseRequest; every other key
        // code falls through and does nothing.
        scene.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                fireCloseRequest();
            }
        });

        return scene;
    }

    @Override
    protected Parent getParent() {
        // Root container: its children, added further down, are stacked top to bottom in the order
        // they are passed to addAll. The spacing between them and the outer padding come from the
        // shared GuiUtils constants. The preferred width uses GuiUtils.WIDE_WIDTH, which together
        // with the non-resizable window fixes the dialog's width.
        VBox parent = VBoxBuilder.create()
                .spacing(GuiUtils.STD_VGAP)
                .padding(GuiUtils.STD_INSETS)
                .prefWidth(GuiUtils.WIDE_WIDTH)
                .build();

        // The link block is an outer HBox that centres a single VBox. That VBox holds four rows,
        // each an HBox with exactly two hyperlinks spaced 12 px apart, giving eight links in a
        // two-column grid. Every hyperlink gets the same preferred size from LINK_WIDTH and
        // LINK_HEIGHT, the about-link style class, centred wrapped text and focusTraversable
        // false, so Tab never lands on them and they are reached by mouse only. Each click starts
        // a fresh thread that asks the desktop to browse to one fixed address.
        HBox links = HBoxBuilder.create()
                .children(
                        VBoxBuilder.create()
                                .children(
                                        HBoxBuilder.create()
                                                .children(
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("XStream is being used for persistency.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    // The browser is opened on a thread of its own: a
                                                                    // desktop call on the JavaFX thread blocks for good on
                                                                    // Linux. Desktop.getDesktop() throws
                                                                    // UnsupportedOperationException where desktop
                                                                    // browsing isn't supported, and new URI can throw on
                                                                    // a malformed address. Catching every exception
                                                                    // keeps a failed click from escaping the thread; the
                                                                    // dialog simply stays open and nothing is shown. The
                                                                    // other link handlers below follow the same pattern.
                                                                    try {
                                                                        // A new thread is created per click, so clicking the
                                                                        // same link several times opens the page several
                                                                        // times, each from its own short-lived thread. The
                                                                        // thread ends as soon as browse returns or throws.
                                                                        Desktop.getDesktop().browse(new URI("http://xstream.codehaus.org/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build(),
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("Apache Commons project is being used.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("http://commons.apache.org/proper/commons-lang/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build()
                                                )
                                                .spacing(12)
                                                .alignment(Pos.CENTER)
                                                .build(),
                                        HBoxBuilder.create()
                                                .children(
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("ControlsFX are used for a richer application.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("http://fxexperience.com/controlsfx/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build(),
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("Utilizing the Google Guava project.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("https://code.google.com/p/guava-libraries/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build()
                                                )
                                                .spacing(12)
                                                .alignment(Pos.CENTER)
                                                .build(),
                                        HBoxBuilder.create()
                                                .children(
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("Using a modified version of A. Author's exp4j for custom formulas.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("http://exp4j.example/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build(),
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("Using a modified version of B. Author's LMA library.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("http://lma.example/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build()
                                                )
                                                .spacing(12)
                                                .alignment(Pos.CENTER)
                                                .build(),
                                        HBoxBuilder.create()
                                                .children(
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("Using JavaSysMon by C. Author to monitor CPU load.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("https://javasysmon.example/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build(),
                                                        HyperlinkBuilder.create()
                                                                .prefWidth(LINK_WIDTH)
                                                                .styleClass("about-link")
                                                                .text("JLaTeXMath is being used to render LaTeX into Java.")
                                                                .onAction(event -> new Thread(() -> {
                                                                    try {
                                                                        Desktop.getDesktop().browse(new URI("http://forge.scilab.org/index.php/p/jlatexmath/"));
                                                                    } catch (Exception ignored) {
                                                                    }
                                                                }).start())
                                                                .prefHeight(LINK_HEIGHT)
                                                                .alignment(Pos.CENTER)
                                                                .wrapText(true)
                                                                .textAlignment(TextAlignment.CENTER)
                                                                .focusTraversable(false)
                                                                .build()
                                                )
                                                .spacing(12)
                                                .alignment(Pos.CENTER)
                                                .build()
                                )
                                .spacing(GuiUtils.STD_VGAP)
                                .alignment(Pos.CENTER)
                                .build()
                )
                .spacing(12)
                .alignment(Pos.CENTER)
                .build();

        // The order of this list is the on-screen order from top to bottom: the name row, the
        // italic subtitle, the version row, the license and credits block, the link grid built
        // above, and finally the logo row. Inserting a new element means picking its position in
        // this argument list.
        parent.getChildren().addAll(
                HBoxBuilder.create()
                        .children(
                                LabelBuilder.create()
                                        .text("nanocalcFX")
                                        .style("-fx-font-weight: bold; -fx-font-size: 32;")
                                        .build(),
                                LabelBuilder.create()
                                        .text("beta")
                                        .style("-fx-font-weight: bold; -fx-font-size: 32; -fx-opacity: 0.5;")
                                        .build()

                        )
                        .spacing(GuiUtils.WIDE_GAP)
                        .build(),
                LabelBuilder.create()
                        .text("Open Source Data Evaluation Software")
                        .style("-fx-font-style: italic; -fx-font-size: 16;")
                        .build(),

                HBoxBuilder.create()
                        .children(
                                LabelBuilder.create()
                                        .text(NanocalcFX.VERSION.toString())
                                        .style("-fx-font-size: 16;")
                                        .build()
                        )
                        .padding(new Insets(0, 0, 48, 0))
                        .build(),

                VBoxBuilder.create()
                        .children(
                                LabelBuilder.create()
                                        .text("2013 © Example Labs GmbH. All rights reserved. This software is licensed under the GNU General Public License version 3.0 (GPLv3).")
                                        .wrapText(true)
                                        .style("-fx-font-weight: bold;")
                                        .build(),
                                new Label("Development: Alex Example, Sam Sample")
                        )
                        .spacing(4)
                        .build(),

                links,

                HBoxBuilder.create()
                        .children(
                                new LogoButton("/de/talnoren/nanocalc/res/nanocalc_about.png", -4, "http://sourceforge.net/projects/nanocalc/"),
                                new LogoButton("/de/talnoren/nanocalc/res/talnoren_about.png", -9, "http://vendor.example/")
                        )
                        .spacing(54)
                        .padding(new Insets(16, 0, 16, 0))
                        .alignment(Pos.BOTTOM_CENTER)
                        .build()
        );

        // The root is returned without being attached anywhere; configureScene is the caller that
        // places it in a Scene.
        return parent;
    }

    /**
     * Preferred width of each hyperlink. With two links per row and 12 px between them, one row
     * asks for 252 + 12 + 252 = 516 px. Changing this value widens or narrows the whole link grid.
     */
    private static final int LINK_WIDTH = 252;
    /**
     * Preferred height of each hyperlink. It leaves room for a caption that wraps onto more than
     * one line, so long and short captions occupy equal cells. With four rows the grid's link
     * height is 4 × 46 = 184 px, plus three GuiUtils.STD_VGAP gaps between rows.
     */
    private static final int LINK_HEIGHT = 46;
}
