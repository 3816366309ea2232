/*
 * Builds and owns the main application window and routes file, project and dialog actions through
 * it. launch assembles a vertical layout of menu bar, tool bar and a notification pane that wraps
 * a bottom-sided tab pane of sheet tabs under an info overlay, restores the window geometry from
 * settings and shows the window only once the license is accepted. It then installs drag-and-drop,
 * close and project-change listeners and starts a background update check. Project work is handed
 * from PersistencyMgr tasks to DialogUtils.showProgress. Secondary dialogs are kept in fields or
 * in maps keyed by sheet ID, so each launch method reuses one instance, and a project change
 * closes and forgets the project-bound ones.
 */
package de.talnoren.nanocalc.gui;

import com.google.common.io.Files;
import com.sun.javafx.css.StyleManager;

import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.dialog.Agreement;
import de.talnoren.nanocalc.gui.dialog.Changelog;
import de.talnoren.nanocalc.gui.dialog.DataView;
import de.talnoren.nanocalc.gui.dialog.HeatMap;
import de.talnoren.nanocalc.gui.dialog.Help;
import de.talnoren.nanocalc.gui.dialog.ImportCsv;
import de.talnoren.nanocalc.gui.dialog.ImportXls;
import de.talnoren.nanocalc.gui.dialog.Notes;
import de.talnoren.nanocalc.gui.dialog.Performance;
import de.talnoren.nanocalc.gui.dialog.SheetView;
import de.talnoren.nanocalc.io.Legacy;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.IOUtils;
import de.talnoren.util.gui.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.SelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.DirectoryChooserBuilder;
import javafx.stage.FileChooser;
import javafx.stage.FileChooserBuilder;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.action.AbstractAction;

/**
 * Main GUI class initilizing graphical user Interface object.
 *
 *
 */
public class GuiMgr {

    /**
     * Registered as a user-agent stylesheet at the start of launch, so it applies to every scene
     * built afterwards.
     */
    public static final String STYLE_SHEET = "/de/talnoren/util/skin/nfx/nfx.css";
    private Stage mainStage;
    private MenuBar menuBar;
    private ToolBar toolBar;
    private TabPane sheetPane;
    private InfoOverlay infoOverlay;
    private NotificationPane notifyPane;
    /**
     * In the shown code this only adds the "(dev mode)" suffix to the window title.
     */
    private boolean devMode = false;
    /**
     * Keyed by sheet ID and filled through addSelectionModel; removeSeries needs an entry for its
     * sheet, and removing a sheet or tab drops the entry again.
     */
    private Map<Long, SelectionModel> selectionModels = new HashMap<>();
    private Help help;
    private Performance performance;
    private Notes notes;
    private SheetView sheetView;
    /**
     * Per-sheet dialog caches keyed by sheet ID; both are emptied, after their dialogs get close
     * requests, whenever the project changes.
     */
    private Map<Long, DataView> dataViews = new HashMap<>();
    private Map<Long, HeatMap> heatMaps = new HashMap<>();

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and the
     * JVM's class initialization makes that creation happen once.
     */
    private static class GuiMgrHolder {

        private static final GuiMgr INSTANCE = new GuiMgr();
    }

    public static GuiMgr getInstance() {
        return GuiMgrHolder.INSTANCE;
    }

    public void setDevMode(boolean b) {
        devMode = b;
    }

    boolean isDevMode() {
        return devMode;
    }

    public Stage getMainStage() {
        return mainStage;
    }

    /**
     * The chooser starts in the "files.current_dir" setting, and a chosen directory is written
     * back so the next chooser opens there; on cancel it returns null and leaves the setting
     * unchanged.
     */
    public File getDirectory(String title, Window parent) {
        DirectoryChooser chooser = DirectoryChooserBuilder.create().title(title).initialDirectory(DataMgr.getInstance().getSettings().get("files.current_dir").toFile()).build();
        File directory = chooser.showDialog(parent);
        if (directory != null) {
            DataMgr.getInstance().getSettings().put("files.current_dir", directory);
        }
        return directory;
    }
    /**
     * Values for the option argument of getFile.
     */
    public static final int OPEN_FILE = 0;
    public static final int SAVE_FILE = 1;

    /**
     * An option other than OPEN_FILE or SAVE_FILE returns null without showing any dialog; a
     * chosen file stores its parent directory as the next starting directory.
     */
    public File getFile(String title, int option, Window parent, FileChooser.ExtensionFilter... filters) {
        FileChooser chooser = FileChooserBuilder.create().title(title).initialDirectory(DataMgr.getInstance().getSettings().get("files.current_dir").toFile()).extensionFilters(filters).build();
        File file;
        switch (option) {
            case OPEN_FILE:
                file = chooser.showOpenDialog(parent);
                break;
            case SAVE_FILE:
                file = chooser.showSaveDialog(parent);
                break;
            default:
                return null;
        }
        if (file != null) {
            DataMgr.getInstance().getSettings().put("files.current_dir", file.getParentFile());
        }
        return file;
    }

    public void loadProject(String path) {
        loadProject(new File(path));
    }

    public void loadProject(File f) {
        DialogUtils.showProgress(mainStage, "Opening project file", PersistencyMgr.getInstance().manualLoad(f));
    }
    
    /**
     * Handles three cases: an open empty project converts directly, an open non-empty project only
     * gets a warning, and with no project a new one is created in the file's directory before
     * converting.
     */
    public void convertPnano(File file){
        if (PersistencyMgr.getInstance().hasProject()) {
            //project opened
            if (PersistencyMgr.getInstance().getProject().isEmpty()) {
                //project is empty --> import
                DialogUtils.showProgress(mainStage, "Converting PNANO file", Legacy.getInstance().convertPnano(file));
            } else {
                //project not empty --> cannot import
                DialogUtils.showWarning(mainStage, "The project has to be empty in order to import a PNANO file.");
            }
        } else {
            //no project opened --> create one and import
            Task creationTask = PersistencyMgr.getInstance().manualNew("", file.getParentFile());
            // Conversion is chained to the creation task's success so it runs only after the
            // project exists, and hasProject is checked again because the creation may still leave
            // no project.
            creationTask.setOnSucceeded(e -> {
                if (PersistencyMgr.getInstance().hasProject()) {
                    DialogUtils.showProgress(mainStage, "Converting PNANO file", Legacy.getInstance().convertPnano(file));
                }
            });
            // The success handler is attached before the task is handed on for display.
            DialogUtils.showProgress(mainStage, "Creating new project", creationTask);
        }
    }

    /**
     * Dispatches on the lower-cased extension, so "data.XLS" takes the xls branch; directories are
     * opened as projects, and any unlisted extension, including none, falls through to CSV import.
     */
    public void loadFile(File f) {
        if (f.isDirectory()) {
            getInstance().loadProject(f);
        } else {
            switch (Files.getFileExtension(f.getAbsolutePath()).toLowerCase()) {
                case "nfx":
                case "pnfx":
                    loadProject(f);
                    break;
                case "xls":
                    // Both import branches need an open project; without one the user only gets a
                    // warning.
                    if (PersistencyMgr.getInstance().projectProperty().get() != null) {
                        ImportXls.showDialog(mainStage, f.getAbsolutePath());
                    } else {
                        DialogUtils.showWarning(mainStage, "Could not import file: \"" + f + "\".\n"
                                + "Open or create a project before importing files.");
                    }
                    break;
                case "pnano":
                    convertPnano(f);
                    break;
                case "csv":
                case "txt":
                default:
                    if (PersistencyMgr.getInstance().projectProperty().get() != null) {
                        ImportCsv.showDialog(mainStage, f.getAbsolutePath());
                    } else {
                        DialogUtils.showWarning(mainStage, "Could not import file: \"" + f + "\".\n"
                                + "Open or create a project before importing files.");
                    }
            }
        }

    }

    /**
     * The new tab is selected right after being appended.
     */
    public void addTab(Sheet sheet) {
        sheetPane.getTabs().add(new SheetTab(sheet));
        sheetPane.getSelectionModel().selectLast();
    }

    /**
     * The cast relies on every tab in sheetPane being a SheetTab; with no selection the result is
     * null.
     */
    public SheetTab getSelectedTab() {
        return (SheetTab) sheetPane.getSelectionModel().getSelectedItem();
    }

    /**
     * Drops the sheet's selection model and tab, removes the sheet from the project, then saves
     * without user interaction.
     */
    public void removeTab(SheetTab tab) {
        removeSelectionModel(tab.getSheet());
        sheetPane.getTabs().remove(tab);
        PersistencyMgr.getInstance().removeSheet(tab.getSheet());
        PersistencyMgr.getInstance().saveProjectQuietly();
    }

    public void clearTabs() {
        sheetPane.getTabs().clear();
    }

    public void removeSheet(Sheet sheet) {
        // The break matters: removing from the tab list and continuing the same iteration would
        // fail on the modified list. A sheet with no tab is still removed from the project.
        for (Tab tab : sheetPane.getTabs()) {
            if (sheet.equals(((SheetTab) tab).getSheet())) {
                sheetPane.getTabs().remove(tab);
                break;
            }
        }
        removeSelectionModel(sheet);
        PersistencyMgr.getInstance().removeSheet(sheet);
        PersistencyMgr.getInstance().saveProjectQuietly();
    }

    /**
     * Remembers the selected row, clears the selection while the series are removed, then restores
     * a row: with row 4 selected and 3 series left, selectLast picks row 2; with row 1 selected
     * and 5 left, row 1 is selected again.
     */
    public void removeSeries(Sheet sheet, Collection<VirtualSeries> series) {
        SelectionModel sm = selectionModels.get(sheet.getID());
        int i = sm.getSelectedIndex();
        sm.clearSelection();
        PersistencyMgr.getInstance().removeAllSeries(sheet, series);
        PersistencyMgr.getInstance().saveProjectQuietly();
        if (i < sheet.size()) {
            sm.select(i);
        } else {
            sm.selectLast();
        }
    }

    /**
     * Returns the model previously stored for this sheet's ID, or null if there was none.
     */
    public SelectionModel addSelectionModel(Sheet sheet, SelectionModel sm) {
        return selectionModels.put(sheet.getID(), sm);
    }

    public void removeSelectionModel(Sheet sheet) {
        selectionModels.remove(sheet.getID());
    }

    /**
     * Every tab showing this sheet is refreshed, not just the selected one.
     */
    public void refreshColumns(Sheet sheet) {
        sheetPane.getTabs().stream().filter(tab -> (((SheetTab) tab).getSheet().equals(sheet))).forEach(tab -> ((SheetTab) tab).configureFitColumns());
    }

    public void refreshChart(Sheet sheet) {
        sheetPane.getTabs().stream().filter(tab -> (((SheetTab) tab).getSheet().equals(sheet))).forEach(tab -> ((SheetTab) tab).refreshChart());
    }

    public void refreshColumnHeads() {
        sheetPane.getTabs().stream().forEach(tab -> ((SheetTab) tab).configureColumnVisibilities());
    }

    public void refreshHeatmaps() {
        heatMaps.values().stream().forEach(map -> map.refresh());
    }

    /**
     * The message carries the server version; the Changes and Download actions come from
     * configureNotify.
     */
    public void showUpdateNotify() {
        notifyPane.show("A new version of nanocalcFX is available (" + UpdateMgr.getInstance().getServerVersion() + ").");
    }

    /**
     * Creates the dialog on first use, shows it again if it was hidden, and otherwise brings it to
     * the front.
     */
    public void launchHelp() {
        if (help == null) {
            help = Help.showDialog();
        } else if (!help.isShowing()) {
            help.show();
        } else {
            help.toFront();
        }
    }

    public void launchPerformance() {
        if (performance == null) {
            performance = Performance.showDialog();
        } else if (!performance.isShowing()) {
            performance.show();
        } else {
            performance.toFront();
        }
    }

    /**
     * Same reuse pattern; notes is reset to null on project change, so each project gets a fresh
     * dialog.
     */
    public void launchNotes() {
        if (notes == null) {
            notes = Notes.showDialog();
        } else if (!notes.isShowing()) {
            notes.show();
        } else {
            notes.toFront();
        }
    }

    /**
     * Same reuse pattern as notes, also reset on project change.
     */
    public void launchSheetView() {
        if (sheetView == null) {
            sheetView = SheetView.showDialog();
        } else if (!sheetView.isShowing()) {
            sheetView.show();
        } else {
            sheetView.toFront();
        }

    }

    /**
     * One data view per sheet, found by sheet ID, with the same create, show or raise steps.
     */
    public void launchDataView(Sheet sheet) {
        DataView dv = dataViews.get(sheet.getID());
        if (dv == null) {
            dv = DataView.showDialog(sheet);
            dataViews.put(sheet.getID(), dv);
        } else if (!dv.isShowing()) {
            dv.show();
        } else {
            dv.toFront();
        }
    }

    /**
     * One heat map per sheet; the cached maps are also the ones refreshHeatmaps updates.
     */
    public void launchHeatMap(Sheet sheet) {
        HeatMap hm = heatMaps.get(sheet.getID());
        if (hm == null) {
            hm = HeatMap.showDialog(sheet);
            heatMaps.put(sheet.getID(), hm);
        } else if (!hm.isShowing()) {
            hm.show();
        } else {
            hm.toFront();
        }
    }

    /**
     * On cancel nothing is written; otherwise the name is forced to end in png and a snapshot of
     * the node is converted to an AWT image so ImageIO can encode it.
     */
    public void saveNodeAsImage(Node node, Window parent) {
        File file = getFile("Save Chart", SAVE_FILE, parent, IOUtils.getImageFilter());
        try {
            if (file != null) {
                file = IOUtils.ensureFileExtension(file, "png");
                // Passing null lets snapshot allocate a new image sized to the node.
                WritableImage snapshot = node.snapshot(new SnapshotParameters(), null);
                ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", file);
            }
        } catch (IOException ex) {
            // A write failure is reported in a dialog instead of being thrown to the caller.
            DialogUtils.showError(parent, "Could not save image to \"" + file + "\".\n"
                    + "Access might have been denied.");
        }
    }

    /**
     * Places the same kind of snapshot on the system clipboard as an image, with no file involved.
     */
    public void copyNodeToClipboard(Node node) {
        WritableImage snapshot = node.snapshot(new SnapshotParameters(), null);
        Clipboard c = Clipboard.getSystemClipboard();
        ClipboardContent cc = new ClipboardContent();
        cc.putImage(snapshot);
        c.setContent(cc);
    }

    public void save() {
        DialogUtils.showProgress(mainStage, "Saving project", PersistencyMgr.getInstance().manualSave());
    }

    public void close() {
        DialogUtils.showProgress(mainStage, "Closing project", PersistencyMgr.getInstance().manualClose());
    }

    /**
     * The window position and size are stored in settings first so the next launch restores them;
     * help and performance get close requests before the stage closes and the JavaFX runtime
     * exits.
     */
    public void exit() {
        DataMgr.getInstance().getSettings().put("main.x", mainStage.getX());
        DataMgr.getInstance().getSettings().put("main.y", mainStage.getY());
        DataMgr.getInstance().getSettings().put("main.width", mainStage.getWidth());
        DataMgr.getInstance().getSettings().put("main.height", mainStage.getHeight());
        if (help != null) {
            help.fireCloseRequest();
        }
        if (performance != null) {
            performance.fireCloseRequest();
        }
        mainStage.close();
        Platform.exit();
    }

    /**
     * A null stage means a new one is created; the stylesheet is registered before the scene is
     * built.
     */
    public void launch(Stage mainStage) {

        StyleManager.getInstance().addUserAgentStylesheet(STYLE_SHEET);

        if (mainStage == null) {
            this.mainStage = new Stage();
        } else {
            this.mainStage = mainStage;
        }
        StageBuilder.create()
                .title(getTitle())
                .scene(getScene())
                .x(DataMgr.getInstance().getSettings().get("main.x").toDouble())
                .y(DataMgr.getInstance().getSettings().get("main.y").toDouble())
                .width(DataMgr.getInstance().getSettings().get("main.width").toDouble())
                .height(DataMgr.getInstance().getSettings().get("main.height").toDouble())
                .minHeight(550)
                .minWidth(550)
                .icons(new Image("/de/talnoren/nanocalc/res/icon_mini.png"),
                       new Image("/de/talnoren/nanocalc/res/icon.png")
                )
                .applyTo(this.mainStage);
        
        
        //show agreement if not accepted yet
        if (!DataMgr.getInstance().getSettings().get("license_accepted").toBool()) {
            // If the setting is still false after this dialog, launch returns without showing the
            // window, installing listeners or checking for updates.
            Agreement.showDialog(this.mainStage);
            if (!DataMgr.getInstance().getSettings().get("license_accepted").toBool()) {
                return;
            }
        }

        // configureListeners reads the stage's scene, so it runs after the scene was applied to
        // the stage.
        this.mainStage.show();
        configureListeners();
        configureUpdate();
    }

    private Scene getScene() {
        return new Scene(getParent());
    }

    /**
     * Children are added in order, so the menu bar sits above the tool bar and the content fills
     * the rest.
     */
    private Parent getParent() {
        VBox parent = new VBox();
        configureMenuBar(parent);
        configureToolBar(parent);
        configureContent(parent);
        return parent;
    }

    private void configureMenuBar(VBox parent) {
        menuBar = new MenuBar();
        parent.getChildren().add(menuBar);
    }

    private void configureToolBar(VBox parent) {
        toolBar = new ToolBar();
        parent.getChildren().add(toolBar);
    }

    /**
     * sheetPane must exist before configureNotify, which wraps it; only the selected tab shows a
     * close button.
     */
    private void configureContent(VBox parent) {
        infoOverlay = new InfoOverlay();
        sheetPane = new TabPane();
        sheetPane.setSide(Side.BOTTOM);
        sheetPane.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);
        configureNotify();
        parent.getChildren().add(notifyPane);
    }

    private void configureNotify() {
        // The StackPane layers the info overlay over the sheet tabs inside the notification pane.
        notifyPane = new NotificationPane(new StackPane(sheetPane, infoOverlay));
        notifyPane.setShowFromTop(false);
        notifyPane.getActions().add(new AbstractAction("Changes") {

            @Override
            public void execute(ActionEvent ae) {
                Changelog.showDialog(mainStage);
            }
        });
        notifyPane.getActions().add(new AbstractAction("Download") {

            @Override
            public void execute(ActionEvent ae) {
                // The notification is hidden before the download starts so it does not stay
                // visible during it.
                notifyPane.hide();
                DialogUtils.showProgress(mainStage, "Downloading update " + UpdateMgr.getInstance().getServerVersion(), UpdateMgr.getInstance().downloadUpdate());
            }
        });
        notifyPane.setGraphic(new ImageView("/de/talnoren/nanocalc/res/warning.png"));
        notifyPane.getStyleClass().add("dark");
        // Lets the notification pane take all vertical space left under the menu and tool bars.
        VBox.setVgrow(notifyPane, Priority.ALWAYS);
    }

    private void configureListeners() {
        // Drags are accepted as a move only when they carry files; other drags are consumed.
        mainStage.getScene().setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.MOVE);
            } else {
                event.consume();
            }
        });

        // Each dropped file goes through loadFile, so a mixed drop can open a project and start
        // imports; the drop is always marked completed.
        mainStage.getScene().setOnDragDropped(event -> {
            Dragboard dragboard = event.getDragboard();
            if (dragboard.hasFiles()) {
                dragboard.getFiles().stream().forEach(file -> loadFile(file));
            }
            event.setDropCompleted(true);
            event.consume();
        });

        // Consuming the request stops the default close, so window closing always goes through
        // exit and its geometry saving.
        mainStage.setOnCloseRequest(event -> {
            event.consume();
            exit();
        });

        // Runs the work through Platform.runLater so window changes happen on the FX application
        // thread even when the project changes in a background task.
        PersistencyMgr.getInstance().projectProperty().addListener((value, oldValue, newValue) -> {
            Platform.runLater(() -> {
                if (notes != null) {
                    notes.fireCloseRequest();
                    notes = null;
                }
                if (sheetView != null) {
                    sheetView.fireCloseRequest();
                    sheetView = null;
                }
                dataViews.values().stream().forEach(view -> view.fireCloseRequest());
                dataViews.clear();
                heatMaps.values().stream().forEach(map -> map.fireCloseRequest());
                heatMaps.clear();
                // The title follows the new project, and a name listener keeps it current when the
                // project is renamed.
                if (newValue != null) {
                    mainStage.setTitle(getTitle());
                    newValue.nameProperty().addListener((observable, oldName, newName) -> {
                        mainStage.setTitle(getTitle());
                    });
                } else {
                    mainStage.setTitle(getTitle());
                }
            });
        });
    }

    /**
     * After an update and restart the flag is cleared and the changelog shown once; the check
     * itself runs only when "updates.check" is enabled.
     */
    private void configureUpdate() {
        if (DataMgr.getInstance().getSettings().get("updates.performed").toBool()) {
            //if update was performed and application was restarted, show the updates
            DataMgr.getInstance().getSettings().put("updates.performed", false);
            Changelog.showDialog(mainStage);
        }
        if (!DataMgr.getInstance().getSettings().get("updates.check").toBool()) {
            return;
        }
        final Task checkUpdateTask = new Task<Void>() {

            // synchronized is needed because wait requires holding the task's monitor; here it
            // just delays the check by ten seconds when an update is due.
            @Override
            protected synchronized Void call() throws IOException, InterruptedException {
                if (UpdateMgr.getInstance().getTimeUntilUpdate() <= 0) {
                    //wait a bit before searching for update 
                    wait(10000);
                    UpdateMgr.getInstance().checkForUpdate();
                }
                return null;
            }

            // Runs on the FX thread after call finishes; an out-of-date status either downloads at
            // once or shows the notification, depending on "updates.check_type".
            @Override
            public void succeeded() {
                if (UpdateMgr.getInstance().getStatus().equals(UpdateMgr.Status.OUT_OF_DATE)) {
                    if (DataMgr.getInstance().getSettings().get("updates.check_type").toInt() == SettingsMap.CHECK_TYPE_DOWNLOAD) {
                        DialogUtils.showProgress(mainStage, "Downloading update " + UpdateMgr.getInstance().getServerVersion(), UpdateMgr.getInstance().downloadUpdate());
                    } else {
                        showUpdateNotify();
                    }
                }
            }
        };
        new Thread(checkUpdateTask).start();
    }

    /**
     * With project "Demo" and "ui.pathtitle" on, this gives "Demo – <path> — nanocalcFX beta
     * v.<VERSION>"; without a project only the program part remains, plus " (dev mode)" if set.
     */
    private String getTitle() {
        String title = "";
        if (PersistencyMgr.getInstance().hasProject()) {
            if (DataMgr.getInstance().getSettings().get("ui.pathtitle").toBool()) {
                title += PersistencyMgr.getInstance().getProject() + " – " + PersistencyMgr.getInstance().getProjectPath() + " — ";
            } else {
                title += PersistencyMgr.getInstance().getProject() + " — ";
            }
        }
        title += "nanocalcFX beta v." + NanocalcFX.VERSION;
        if (isDevMode()) {
            title += " (dev mode)";
        }
        return title;
    }
}
