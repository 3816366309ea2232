/*
 * Shows a non-modal help browser, with a tree of topics on the left and a WebView on the right
 * that displays HTML pages loaded from the application's classpath resources. getParent builds the
 * fixed topic tree and opens the index page first. configureListeners then loads the page of
 * whichever tree item is selected. Group nodes carry no URL and bring back the index page.
 * Releasing Escape asks the window to close.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.util.gui.AbstractStage;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.SplitPaneBuilder;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeItemBuilder;
import javafx.scene.control.TreeView;
import javafx.scene.control.TreeViewBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class Help extends AbstractStage {

    /**
     * Topic tree; its hidden root holds the three top-level entries.
     */
    private TreeView<HelpItem> tree;
    /**
     * Displays the page of the selected topic, or the index page.
     */
    private WebView web;

    /**
     * Calls the dialogue.
     * @return The Dialog.
     */
    public static Help showDialog() {
        // Modality.NONE and no owner, so help can stay open beside the main window.
        Help help = new Help(Modality.NONE,
                null,
                StageStyle.DECORATED);
        help.show();
        return help;
    }

    /**
     * Creates the dialog.
     * @param modality the modality
     * @param owner the owning window
     * @param style the style
     */
    public Help(Modality modality, Window owner, StageStyle style) {
        // tree and web, which configureListeners uses, are created in getParent, so they must
        // exist before the listener is registered.
        super(modality, owner, style);
        setTitle("nanocalcFX Help");
        configureListeners();
    }

    @Override
    protected Scene configureScene() {
        Scene scene = new Scene(getParent());
        // Releasing Escape anywhere in the scene asks the window to close.
        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode().equals(KeyCode.ESCAPE)) {
                    fireCloseRequest();
                }
            }
        });

        return scene;
    }

    @Override
    protected Parent getParent() {
        // Each leaf pairs a display name with the classpath path of its HTML page and uses the
        // page icon. Groups instead use the book icon, a null URL and start expanded.
        TreeItem<HelpItem> ref_createProject = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Creating a Project",
                        "/de/talnoren/nanocalc/res/help/create_project.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> ref_importCsv = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Importing Data",
                        "/de/talnoren/nanocalc/res/help/import_data.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> ref_convertPnano = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Converting PNANO Files",
                        "/de/talnoren/nanocalc/res/help/convert_pnano.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> ref_fitting = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Plot Curve Fitting",
                        "/de/talnoren/nanocalc/res/help/fitting.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> firstSteps = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("First Steps",
                        null))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_book.png"))
                .expanded(true)
                .children(ref_createProject, ref_importCsv,
                        ref_convertPnano, ref_fitting)
                .build();

        TreeItem<HelpItem> ref_systemReq = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("System Requirements",
                        "/de/talnoren/nanocalc/res/help/requirements.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
                TreeItem<HelpItem> ref_stockFormula = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Stock Formulas",
                        "/de/talnoren/nanocalc/res/help/stock_formulas.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> ref_customFormula = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Custom Formula Expressions",
                        "/de/talnoren/nanocalc/res/help/custom_formulas.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .build();
        TreeItem<HelpItem> reference = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("References",
                        null))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_book.png"))
                .expanded(true)
                .children(ref_systemReq, ref_stockFormula,
                        ref_customFormula)
                .build();

        // Legal is a top-level page entry with its own URL, not a group.
        TreeItem<HelpItem> legal = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("Legal",
                        "/de/talnoren/nanocalc/res/license.html"))
                .graphic(new ImageView("/de/talnoren/nanocalc/res/help_site.png"))
                .expanded(true)
                .build();
        
        // The root is only a container; showRoot(false) hides it, so First Steps, References and
        // Legal appear as the top-level nodes.
        TreeItem<HelpItem> root = TreeItemBuilder.<HelpItem>create()
                .value(new HelpItem("_root", null))
                .children(firstSteps,
                        reference, legal)
                .expanded(true)
                .build();
        
        // Both panes get a preferred width of 0, so the split comes from the divider position 0.2,
        // roughly 160 of the 800 pixels for the tree.
        tree = TreeViewBuilder.<HelpItem>create()
                .root(root)
                .showRoot(false)
                .editable(false)
                .prefWidth(0)
                .build();
        
        web = WebViewBuilder.create()
                .prefWidth(0)
                .build();
        // The index page is shown until a topic is selected.
        web.getEngine().load(getClass().getResource("/de/talnoren/nanocalc/res/help/index.html").toString());
        
        return SplitPaneBuilder.create()
                .items(tree, web)
                .prefHeight(600)
                .prefWidth(800)
                .focusTraversable(false)
                .dividerPositions(0.2)
                .build();
    }

    /**
     * Loads the selected item's page from the classpath. A null selection is ignored, and a group
     * with no URL shows the index page again.
     */
    private void configureListeners() {
        tree.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<TreeItem<HelpItem>>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends TreeItem<HelpItem>> observable,
                            TreeItem<HelpItem> oldValue,
                            TreeItem<HelpItem> newValue) {
                        if (newValue != null) {
                            String url = newValue.getValue().getURL();
                            
                            if (url != null) {
                                web.getEngine().load(getClass().getResource(url).toString());
                            } else {
                                web.getEngine().load(getClass().getResource("/de/talnoren/nanocalc/res/help/index.html").toString());
                            }
                        }
                    }
                }
        );
    }
    
    /**
     * Tree value type: toString supplies the text the TreeView displays, and url is a classpath
     * resource path, null for groups.
     */
    private class HelpItem {
        private String name;
        private String url;

        HelpItem(String name, String url) {
            this.name = name;
            this.url = url;
        }
        
        public String getURL() {
            return url;
        }
        
        @Override
        public String toString() {
            return name;
        }
    }
}
