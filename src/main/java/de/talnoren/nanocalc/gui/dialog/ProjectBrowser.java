/*
 * Lists saved projects from the DataMgr recent-projects list as selectable rows, then loads or
 * converts the chosen one. The constructor wires up controls that getParent has already built: the
 * toggle group's selection enables Load, and configureControls turns each recent entry into a row.
 * A directory holding a readable project file becomes a ProjectToggle, and a file with a pnano
 * extension becomes a PnanoToggle. Scan runs a ScanTask on its own thread that walks every file
 * system root while an overlay shows the path being searched. On success the finds join the recent
 * projects and the rows are rebuilt, and closing the dialog cancels a running scan.
 */
package de.talnoren.nanocalc.gui.dialog;

import com.google.common.io.Files;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.util.IOUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.ProgressOverlay;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPaneBuilder;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleButtonBuilder;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.TextBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.dialog.Dialog;

/**
 * Dialog to load saved projects.
 *
 */
public class ProjectBrowser extends AbstractDialog {

    /**
     * Opens the dialog window-modal to owner and blocks until it is closed; a chosen project is
     * handled by LoadEvent, not returned.
     */
    public static void showDialog(Window owner) {
        new ProjectBrowser(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY).showAndWait();
    }


    /* ********************************************************************************** *
     * Controls
     * ********************************************************************************** */

    /** Progress overlay. */
    private ProgressOverlay overlay;

    /** Task for file search. */
    private Task progress;

    /**
     * Holds one toggle per listed row, so at most one row is selected at a time; its selection
     * drives whether Load is enabled.
     */
    private ToggleGroup group;

    /**
     * Starts disabled and is enabled by the listener from configureListeners once a row is
     * selected.
     */
    private Button loadButton;

    /**
     * Holds the project rows inside the scroll pane; configureControls clears and refills it.
     */
    private VBox projects;


    /* ********************************************************************************** *
     * Initialization
     * ********************************************************************************** */

    /**
     * Creates a new project-browser-dialog.
     * @param modality The modality
     * @param owner The owner of this dialog (necessary for positioning)
     * @param style the style of this dialog
     */
    public ProjectBrowser(Modality modality, Window owner, StageStyle style) {
        // group, loadButton and projects are assigned only in getParent, so the view must already
        // be built when this returns, or the two helper calls below would fail on null fields.
        super(modality, owner, style);
        setTitle("Project Browser");
        setResizable(false);
        configureListeners();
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

        // A StackPane lets the overlay, added after the content, lie on top of it while a scan
        // runs.
        StackPane parent = new StackPane();

        VBox content = VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP)
                .padding(GuiUtils.STD_INSETS).prefHeight(GuiUtils.WIDE_HEIGHT).prefWidth(GuiUtils.WIDE_WIDTH)
                .build();
        // Created here, not in the constructor, because the constructor's helpers use it right
        // after super.
        group = new ToggleGroup();
        loadButton =
            ButtonBuilder.create().text("Load").disable(true).defaultButton(true).onAction(new LoadEvent()).build();
        projects = VBoxBuilder.create().spacing(GuiUtils.STD_VGAP).build();
        // fitToWidth makes the rows, whose prefWidth is Integer.MAX_VALUE, fill the visible width
        // instead of growing endlessly.
        ScrollPane scroll = ScrollPaneBuilder.create()
            .fitToWidth(true)
            .content(projects)
            .style("-fx-background-color: transparent;").build();
        // The scroll pane takes all vertical space the button bar leaves.
        VBox.setVgrow(scroll, Priority.ALWAYS);
        content.getChildren().addAll(
            scroll,
            HBoxBuilder.create()
            .children(
                ButtonBuilder.create()
                .text("Scan")
                .tooltip(new Tooltip("Will scan all hard drives for project files (*.nfx)."))
                .onAction(new ScanEvent())
                .build(),
                loadButton,
                ButtonBuilder.create().text("Cancel")
                    .onAction(new CancelEvent()).cancelButton(true).build()).spacing(GuiUtils.STD_HGAP)
                    .alignment(Pos.CENTER_RIGHT).build());

        // The overlay is added last so it is drawn above the content; ScanEvent shows it and
        // succeeded hides it.
        overlay = new ProgressOverlay(false);
        parent.getChildren().addAll(content, overlay);

        return parent;
    }


    /**
     * Stops task (if any) when dialog is closed.
     * @param t The dialog close event.
     */
    @Override
    protected void onCloseRequest(WindowEvent t) {
        // Cancelling makes searchForDirs and searchForProjects return at their next isCancelled
        // check, so the walk over the drives stops after the dialog closes; if no scan was
        // started, progress is null and nothing happens.
        if (progress != null) progress.cancel();
    }


    /* ********************************************************************************** *
     * Helper methods
     * ********************************************************************************** */

    private void configureControls() {
        // The list and its toggle group are rebuilt from scratch, so a call after a scan does not
        // append a second copy of each row or keep a selection that is no longer shown.
        projects.getChildren().clear();
        group.getToggles().clear();
        // Inside the lambda, return only skips the current entry, like continue: missing paths,
        // unreadable projects and files with other extensions add no row.
        DataMgr.getInstance().getRecentProjects().stream().forEach((file) -> {
            if (!file.exists()) return;
            if (file.isDirectory()) {
                try {
                    // A directory counts as a project only if the file built from
                    // IOUtils.PROJECT_NAME and IOUtils.PROJECT inside it can be read into a new
                    // Project; any exception skips the directory.
                    Project project = IOUtils.read(
                            file + File.separator + IOUtils.PROJECT_NAME + "." + IOUtils.PROJECT,
                            new Project());
                    ProjectToggle toggle = new ProjectToggle(project, file);
                    group.getToggles().add(toggle);
                    // Inserting at index 0 reverses the order, so the last recent entry is shown
                    // on top; entries A, B, C appear as C, B, A.
                    projects.getChildren().add(0, toggle);
                } catch (Exception e) {
                    return;
                }
            } else if (Files.getFileExtension(file.getAbsolutePath()).toLowerCase().equals(
                    "pnano")) {
                // The extension is lowercased before the comparison, so "x.PNANO" qualifies too;
                // such files get a row without being read.
                PnanoToggle toggle = new PnanoToggle(file);
                group.getToggles().add(toggle);
                projects.getChildren().add(0, toggle);
            }
        });
    }

    private void configureListeners() {
        group.selectedToggleProperty().addListener((obsValue, oldToggle, newToggle) -> {
            // Load is enabled exactly while a row is selected, and a null newToggle disables it
            // again, so LoadEvent normally finds a selection.
            loadButton.setDisable(newToggle == null);
        });
    }


    /* ********************************************************************************** *
     * Inner Project Toggle Classes
     * ********************************************************************************** */

    private class ProjectToggle extends ToggleButton {
        /**
         * Kept for LoadEvent, which passes this directory to loadProject.
         */
        File file;
        ProjectToggle(Project p, File f) {
            file = f;
            // The builder's settings are applied to this instance. The name label's minimum width
            // is the name's measured width in the same bold 14px font, capped at 125: a name
            // measuring 80 keeps 80, one measuring 300 gets 125. The path label, with a leading
            // ellipsis, then shrinks first and keeps the end of the path visible. Below it are the
            // creation date and counts of sheets, series, histograms and mean calculations.
            ToggleButtonBuilder.create().graphic(
                HBoxBuilder.create()
                    .children(
                        new ImageView("/de/talnoren/nanocalc/res/project_icon.png"),
                        VBoxBuilder.create().children(
                                HBoxBuilder.create().children(
                                    LabelBuilder.create().text(p.getName())
                                        .style(
                                            "-fx-font-weight: bold; -fx-font-size: 14px;")
                                        .minWidth(Math.min(TextBuilder.create()
                                            .text(p.getName())
                                            .style(
                                            "-fx-font-weight: bold; -fx-font-size: 14px;")
                                            .build().getBoundsInLocal().getWidth(),
                                            125)).build(),
                                    LabelBuilder.create().text(f.getAbsolutePath()).style(
                                        "-fx-font-size: 14px; -fx-opacity: 0.6;").textOverrun(
                                        OverrunStyle.LEADING_ELLIPSIS).build()).spacing(GuiUtils.WIDE_GAP).build(),
                                LabelBuilder.create().text(
                                        new SimpleDateFormat("d. MMMM yyyy").format(
                                            p.getCreationDate())).build(),

                                HBoxBuilder.create().children(
                                    LabelBuilder.create().text(p.size() + "")
                                    .tooltip(new Tooltip("Number of Sheets")).graphic(
                                        new ImageView("/de/talnoren/nanocalc/res/sheet.png"))
                                        .build(),
                                    LabelBuilder.create().text(p.totalSeriesCount() + "")
                                    .tooltip(new Tooltip("Number of Series")).graphic(
                                        new ImageView("/de/talnoren/nanocalc/res/series.png"))
                                        .build(),
                                    LabelBuilder.create().text(p.totalHistogramCount() + "")
                                    .tooltip(new Tooltip("Number of Histograms")).graphic(
                                        new ImageView(
                                            "/de/talnoren/nanocalc/res/chart_histogram.png")).build(),
                                    LabelBuilder.create().text(p.totalMeanCount() + "")
                                    .tooltip(new Tooltip("Number of Mean Calculations")).graphic(
                                        new ImageView("/de/talnoren/nanocalc/res/chart_mean.png"))
                                        .build())
                                        .spacing(GuiUtils.WIDE_GAP).build())
                                        .spacing(GuiUtils.STD_VGAP).build()).padding(new Insets(8)).spacing(GuiUtils.STD_HGAP)
                                        .build())
                            .tooltip(new Tooltip(f.getAbsolutePath()))
                            .prefWidth(Integer.MAX_VALUE).applyTo(this);
        }
    }

    /**
     * Row for a legacy pnano file, which LoadEvent sends to conversion instead of loading.
     */
    private class PnanoToggle extends ToggleButton {
        File file;
        PnanoToggle(File f) { file = f;
            // Unlike ProjectToggle, nothing is read from the file: the title is fixed with a flat
            // minimum width of 100, and the date is the file's last modification time.
            ToggleButtonBuilder.create().graphic(
                HBoxBuilder.create().children(
                        new ImageView("/de/talnoren/nanocalc/res/legacy_icon.png"),
                        VBoxBuilder.create().children(

                                HBoxBuilder.create().children(
                                    LabelBuilder.create().text("Legacy Project").style(
                                        "-fx-font-weight: bold; -fx-font-size: 14px;").minWidth(100)
                                        .build(),
                                    LabelBuilder.create().text(f.getAbsolutePath()).style(
                                        "-fx-font-size: 14px; -fx-opacity: 0.6;").textOverrun(
                                        OverrunStyle.LEADING_ELLIPSIS).build()).spacing(GuiUtils.WIDE_GAP).build(),
                                LabelBuilder.create().text(
                                        new SimpleDateFormat("d. MMMM yyyy").format(f.lastModified())).build(),
                                LabelBuilder.create().text("Needs to be converted.").style(
                                        "-fx-font-style: italic; -fx-opacity: 0.6;").build()
                        ).spacing(GuiUtils.STD_VGAP).build()
                    ).padding(new Insets(8)).spacing(GuiUtils.STD_HGAP).build())
                    .tooltip(new Tooltip(f.getAbsolutePath())).prefWidth(Integer.MAX_VALUE).applyTo(this);
        }
    }


    /* ********************************************************************************** *
     * Inner Event Handler Classes
     * ********************************************************************************** */

    private class LoadEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent t) {

            // The dialog closes first, then the type of the selected row picks the action: a
            // ProjectToggle loads its directory, a PnanoToggle converts its file, and with no
            // selection neither branch runs.
            fireCloseRequest();
            if (group.getSelectedToggle() instanceof ProjectToggle)
                GuiMgr.getInstance().loadProject(((ProjectToggle)group.getSelectedToggle()).file);
            else if (group.getSelectedToggle() instanceof PnanoToggle)
                GuiMgr.getInstance().convertPnano(((PnanoToggle)group.getSelectedToggle()).file);
        }
    }

    private class ScanEvent implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent t) {
            // The scan starts only after the user answers Yes; any other answer leaves the dialog
            // unchanged.
            if (DialogUtils.showYesNo(ProjectBrowser.this,
                    "Do you really want to scan your hard drives and network drives "
                    + "for project files?\nThis may take several minutes.")
                        == Dialog.Actions.YES) {

                // A fresh task is made for each scan, since a JavaFX Task runs only once; the
                // field keeps it so onCloseRequest can cancel it.
                progress = new ScanTask();
                overlay.setVisible(true);
                // The overlay shows the task's messages, which are the paths currently being
                // searched.
                overlay.bind(progress.messageProperty());
                // The walk runs on its own thread so the FX thread is not blocked; the overlay
                // stays visible until succeeded hides it.
                new Thread(progress).start();
            }
        }
    }

    private class CancelEvent implements EventHandler<ActionEvent> {
        @Override public void handle(ActionEvent t) { fireCloseRequest(); }
    }

    /**
     * Raw Task whose call returns null; its results live in foundFiles and are read only in
     * succeeded.
     */
    private class ScanTask extends Task {

        /** Contains found files. */
        private List<File> foundFiles = new ArrayList<>();


        /* ********************************************************************************** *
         * Overwritten Methods
         * ********************************************************************************** */

        @Override
        protected Void call() {
            // Each root, such as each drive on Windows or "/" on Unix, is walked depth-first.
            for (File f : File.listRoots())
                searchForDirs(f);
            return null;
        }

        /**
         * JavaFX calls succeeded on the FX Application Thread, so it may touch the rows and the
         * overlay directly; a cancelled or failed scan never gets here, and its finds are dropped.
         */
        @Override
        protected void succeeded() {
            // The finds go into the recent projects first because configureControls rebuilds the
            // rows from that list, filtering them like any other entry.
            DataMgr.getInstance().getRecentProjects().addAll(foundFiles);
            configureControls();
            overlay.setVisible(false);
            // The count is of collected entries, which can differ from the rows shown: a directory
            // with two pnfx files is added twice, and entries failing the read in
            // configureControls get no row.
            DialogUtils.showInformation(ProjectBrowser.this,
                    "Found " + foundFiles.size() + " project files.");
        }


        /* ********************************************************************************** *
         * Helper Methods
         * ********************************************************************************** */

        /**
         * Adds all project files found directly in given directory to the {@link #foundFiles} variable.
         * @param file The file/directory to be searched in
         */
        private void searchForProjects(File file) {
            try {
                // Checked on every call, so a cancel takes effect at the next directory.
                if (isCancelled() || !file.isDirectory()) return;
                // Published to messageProperty, which the overlay is bound to, so the user sees
                // the directory being searched.
                updateMessage(file.toString());
                // For each file ending in "pnfx" its parent directory is stored, because
                // configureControls expects project directories; this endsWith is case-sensitive,
                // unlike the pnano check there.
                for (File f : file.listFiles((File file1) ->
                        file1.isFile() && file1.getAbsolutePath().endsWith("pnfx")))
                    foundFiles.add(f.getParentFile());
                // pnano files are stored themselves. listFiles returns null for an unreadable
                // directory, and the resulting exception is swallowed by the empty catch, so that
                // directory is skipped.
                foundFiles.addAll(Arrays.asList(file.listFiles((File file1) ->
                        file1.isFile() && file1.getAbsolutePath().endsWith("pnano"))));
            } catch (Exception ex) { }
        }

        /**
         * Searches in every subdirectory of given directory for projects.
         * @param file The file to be searched in
         */
        private void searchForDirs(File file) {
            try {
                if (isCancelled() || !file.isDirectory()) return;
                updateMessage(file.toString());
                // Only subdirectories passing the filter are visited; files are never recursed
                // into.
                for (File f : file.listFiles((File file1) -> {
                    // Paths are excluded if they contain any of these separator-prefixed parts.
                    // For example, "/home/u/.Trash" matches because the whole path is lowercased
                    // first. "C:\Program Files (x86)" matches because "Program Files" has no
                    // trailing separator. "C:\$Recycle.Bin" matches the "$" rule. Only the
                    // ".trash" check ignores case. Links are not followed, as on Linux some
                    // (e.g. /proc/self/root) lead back to the root and the scan would never end.
                    if (java.nio.file.Files.isSymbolicLink(file1.toPath()) ||
                        file1.getAbsolutePath().toLowerCase().contains(File.separator + ".trash") ||
                        file1.getAbsolutePath().contains(File.separator + "Program Files") ||
                        file1.getAbsolutePath().contains(File.separator + "Windows" + File.separator) ||
                        file1.getAbsolutePath().contains(File.separator + "AppData" + File.separator) ||
                        file1.getAbsolutePath().contains(File.separator + "$"))
                        return false;

                    // Entries that survive the exclusions still pass only if they are directories.
                    return file1.isDirectory();
                })) {
                    // searchForProjects runs on each subdirectory before descending into it, never
                    // on the root given to call, so only files below a root are collected.
                    searchForProjects(f);
                    // Recursion depth equals directory depth; excluded paths and symbolic links
                    // cut whole branches off.
                    searchForDirs(f);
                }
            } catch (Exception ex) { }
        }
    }
}
