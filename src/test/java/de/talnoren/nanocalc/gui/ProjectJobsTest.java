/*
 * Drives the project jobs of the main window as a user runs them. Each test fires a menu item or
 * calls GuiMgr, then fills the dialog that opens through its controls on the FX thread. It then
 * polls PersistencyMgr's state and the files on disk until the result shows, since the jobs finish
 * in later FX events or on other threads. Each test starts and ends with no project open.
 * projectWithSheet builds a saved project holding one sheet, and readProject reads a saved project
 * file back so waitFor can poll its contents.
 */
package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.fire;
import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static de.talnoren.nanocalc.TestProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.util.IOUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5-11 and 13: projects through the File and Window menus, as a user runs them.
 */
class ProjectJobsTest {

    private static PersistencyMgr pm() {
        return PersistencyMgr.getInstance();
    }

    @BeforeEach
    void start() throws Exception {
        TestProgram.start();
        // Closing here too means every test begins without a project, whatever the program held
        // when it was started.
        TestProgram.closeProject();
    }

    @AfterEach
    void close() throws Exception {
        TestProgram.closeProject();
    }

    /** Job 5: File→New Project, name and folder typed in, Create. */
    @Test
    void newProject() throws Exception {
        // The folder exists before the dialog opens, so its path can be typed into the folder
        // field.
        File folder = Files.createTempDirectory("new").toFile();
        fire(menuItem("New Project..."));
        waitFor(() -> window("New Project") != null);
        onFx(() -> {
            Stage dialog = window("New Project");
            // The text fields are taken in the order lookupAll yields them: the first for the
            // name, the second for the folder.
            List<Node> fields = new ArrayList<>(dialog.getScene().getRoot().lookupAll(".text-field"));
            ((TextField) fields.get(0)).setText("Alpha");
            ((TextField) fields.get(1)).setText(folder.getPath());
            button(dialog, "Create").fire();
            // onFx runs a callable whose result is not needed here, so the lambda returns null.
            return null;
        });
        // Create finishes the project in a later event, so the test polls instead of asserting at
        // once.
        waitFor(() -> pm().hasProject());
        assertEquals("Alpha", pm().getProject().getName());
        assertEquals(folder.getAbsolutePath(), pm().getProjectPath());
        // The project file is written into the chosen folder under the name nfx-project.pnfx.
        assertTrue(new File(folder, "nfx-project.pnfx").isFile());
    }

    /** Job 6: File→Temporary Project, the warning acknowledged. */
    @Test
    void temporaryProject() throws Exception {
        fire(menuItem("Temporary Project..."));
        waitFor(() -> window("Warning") != null);
        onFx(() -> {
            button(window("Warning"), "OK").fire();
            return null;
        });
        waitFor(() -> pm().hasProject());
        assertEquals("Temporary Project", pm().getProject().getName());
        File folder = new File(pm().getProjectPath());
        assertTrue(folder.isDirectory());
        // The temporary project's folder sits directly in java.io.tmpdir; getAbsoluteFile makes a
        // relative tmpdir value compare equal to the parent folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), folder.getParentFile());
        TestProgram.closeProject();
        // The folder was made by the program, not by the test, so it is removed here once the
        // project is closed.
        FileUtils.deleteQuietly(folder);
    }

    /**
     * Job 7: a project folder, as the Open chooser or a drop hands it to GuiMgr, opens with its
     * sheet; a folder without a project shows an error and the next save still goes to Beta's folder.
     */
    @Test
    void openProject() throws Exception {
        File folder = projectWithSheet("Beta");
        // Beta is closed so that loadFile has to read it back from its folder.
        TestProgram.closeProject();
        onFx(() -> {
            GuiMgr.getInstance().loadFile(folder);
            return null;
        });
        // The sheet's tab is selected only after the project is loaded, so both conditions are
        // awaited.
        waitFor(() -> pm().hasProject() && GuiMgr.getInstance().getSelectedTab() != null);
        assertEquals("Beta", pm().getProject().getName());
        assertEquals("S", pm().getProject().get(0).getName());
        assertEquals("S", onFx(() -> GuiMgr.getInstance().getSelectedTab().getSheet().getName()));

        // An empty temp folder holds no project file, so opening it must fail.
        File other = Files.createTempDirectory("other").toFile();
        onFx(() -> {
            GuiMgr.getInstance().loadFile(other);
            return null;
        });
        // The failed open must report "Could not open project" before the test goes on.
        TestProgram.information("Could not open project");
        onFx(() -> {
            // Changed notes let the test recognise the next save in the file.
            pm().getProject().setNotes("kept");
            return null;
        });
        fire(menuItem("Save Project (Exp.)"));
        File file = new File(folder, "nfx-project.pnfx");
        // readProject gives null while the file cannot be read, so polling waits until a complete
        // file with the new notes is there.
        waitFor(() -> readProject(file) != null && "kept".equals(readProject(file).getNotes()));
        assertEquals(folder.getAbsolutePath(), pm().getProjectPath());
        // Nothing may have been written into the folder that failed to open.
        assertEquals(0, other.list().length);
    }

    /** Job 8: File→Save Project writes the project file, File→Close Project closes it. */
    @Test
    void saveAndCloseProject() throws Exception {
        File folder = TestProgram.newProject("Gamma");
        // The item is looked up first, then fired in the same FX call that sets the notes, so the
        // notes are set before the save starts.
        MenuItem save = menuItem("Save Project (Exp.)");
        onFx(() -> {
            pm().getProject().setNotes("saved");
            save.fire();
            return null;
        });
        File file = new File(folder, "nfx-project.pnfx");
        waitFor(() -> readProject(file) != null && readProject(file).getNotes().equals("saved"));
        MenuItem close = menuItem("Close Project");
        onFx(() -> {
            close.fire();
            return null;
        });
        waitFor(() -> !pm().hasProject());
        MenuItem properties = menuItem("Project Properties");
        // With no project open, Project Properties is disabled.
        assertTrue(onFx(properties::isDisable));
    }

    /** Job 8: a series file that one Save could not write (a folder stood in its place) is written by the next Save. */
    @Test
    void saveWritesASeriesThatAFailedSaveMissed() throws Exception {
        File folder = TestProgram.newProject("Iota");
        Sheet sheet = TestProgram.sheet("S", new double[]{1, 2});
        // A series is saved as <sheet ID>/<series ID>.nfx inside the project folder.
        File file = new File(folder, sheet.getID() + File.separator + sheet.get(0).getID() + ".nfx");
        // A folder in place of the series file keeps the first Save from writing it.
        assertTrue(file.mkdir());
        fire(menuItem("Save Project (Exp.)"));
        // The save is taken as done once no Progress window is shown.
        waitFor(() -> window("Progress") == null);
        // File.delete removes a folder only while it is empty, so this also shows that the first
        // Save wrote nothing into it.
        assertTrue(file.delete());
        fire(menuItem("Save Project (Exp.)"));
        waitFor(() -> window("Progress") == null);
        // The second Save must write the series values 1 and 2 that the first one missed.
        assertEquals(List.of(1d, 2d), IOUtils.read(file));
    }

    /**
     * Job 9: File→Project Properties renames the project and its sheet; afterwards Sheet→Rename
     * Sheet still renames the sheet (the dialog's bindings are released on Done).
     */
    @Test
    void projectProperties() throws Exception {
        projectWithSheet("Delta");
        Sheet sheet = pm().getProject().get(0);
        fire(menuItem("Project Properties"));
        waitFor(() -> window("Properties of") != null);
        onFx(() -> {
            Stage dialog = window("Properties of");
            // The second text field holds the project name; the sheet's field is found by its
            // current text "S".
            List<Node> fields = new ArrayList<>(dialog.getScene().getRoot().lookupAll(".text-field"));
            ((TextField) fields.get(1)).setText("Epsilon");
            ((TextField) fields.stream().filter(f -> "S".equals(((TextField) f).getText())).findFirst().get()).setText("T");
            button(dialog, "Done").fire();
            return null;
        });
        waitFor(() -> window("Properties of") == null);
        assertEquals("Epsilon", pm().getProject().getName());
        // The Sheet object fetched before the dialog is renamed in place.
        assertEquals("T", sheet.getName());

        // A rename after Done checks that the sheet name no longer follows the closed dialog's
        // field.
        fire(menuItem("Rename Sheet"));
        waitFor(() -> window("Input Required") != null);
        onFx(() -> {
            Stage input = window("Input Required");
            ((TextField) input.getScene().getRoot().lookup(".text-field")).setText("U");
            button(input, "OK").fire();
            return null;
        });
        waitFor(() -> window("Input Required") == null);
        assertEquals("U", sheet.getName());
    }

    /** Job 10: File→Project Browser lists a recent project; Load opens it. */
    @Test
    void projectBrowser() throws Exception {
        File folder = TestProgram.newProject("Zeta");
        TestProgram.closeProject();
        fire(menuItem("Project Browser"));
        waitFor(() -> window("Project Browser") != null);
        onFx(() -> {
            Stage browser = window("Project Browser");
            // Each recent project is a toggle button whose tooltip is its folder path; only Zeta's
            // is selected.
            for (Node n : browser.getScene().getRoot().lookupAll(".toggle-button")) {
                Tooltip tip = ((ToggleButton) n).getTooltip();
                if (tip != null && tip.getText().equals(folder.getAbsolutePath())) {
                    ((ToggleButton) n).setSelected(true);
                }
            }
            button(browser, "Load").fire();
            return null;
        });
        waitFor(() -> pm().hasProject());
        assertEquals("Zeta", pm().getProject().getName());
        assertEquals(folder.getAbsolutePath(), pm().getProjectPath());
    }

    /**
     * Job 11: the newest recent file is offered by File→Recent Files and by the start panel, even
     * with more files in the list than either shows; its menu item opens it.
     */
    @Test
    void recentFilesMenu() throws Exception {
        List<File> older = new ArrayList<>();
        // Twenty temp files make the recent list longer than the menu or the start panel shows.
        for (int i = 0; i < 20; i++) {
            older.add(File.createTempFile("recent", ".csv"));
        }
        // They are added before Eta is made, so Eta is the newest entry.
        onFx(() -> DataMgr.getInstance().getRecentFiles().addAll(older));
        File folder = TestProgram.newProject("Eta");
        TestProgram.closeProject();
        try {
            String path = folder.getAbsolutePath();
            Menu recentFiles = (Menu) menuItem("Recent Files");
            MenuItem recent = onFx(() -> recentFiles.getItems().get(0));
            // Only the end of the item text is checked, so text before the path is allowed.
            assertTrue(recent.getText().endsWith(path), recent.getText());
            // The start panel shows recent entries as hyperlinks whose text is the path itself.
            assertTrue(onFx(() -> GuiMgr.getInstance().getMainStage().getScene().getRoot().lookupAll(".hyperlink")
                    .stream().anyMatch(n -> path.equals(((Hyperlink) n).getText()))));
            onFx(() -> {
                recent.fire();
                return null;
            });
            waitFor(() -> pm().hasProject());
            assertEquals("Eta", pm().getProject().getName());
        } finally {
            // The extra files are taken out of the recent list and deleted even when an assertion
            // fails.
            onFx(() -> DataMgr.getInstance().getRecentFiles().removeAll(older));
            older.forEach(File::delete);
        }
    }

    /** Job 13: Window→Project Notes edits the notes, which are saved when the window closes. */
    @Test
    void projectNotes() throws Exception {
        File folder = TestProgram.newProject("Theta");
        fire(menuItem("Project Notes"));
        waitFor(() -> window("Notes of Theta") != null);
        // fireCloseRequest closes the window the way the user does, which is when the notes are
        // saved.
        onFx(() -> {
            Stage notes = window("Notes of Theta");
            ((TextArea) notes.getScene().getRoot().lookup(".text-area")).setText("a note");
            ((de.talnoren.util.gui.AbstractStage) notes).fireCloseRequest();
            return null;
        });
        waitFor(() -> window("Notes of Theta") == null);
        assertEquals("a note", readProject(new File(folder, "nfx-project.pnfx")).getNotes());
    }

    /** A new project with one sheet "S", made as Sheet→New Sheet does. */
    private static File projectWithSheet(String name) throws Exception {
        File folder = TestProgram.newProject(name);
        onFx(() -> {
            Sheet sheet = new Sheet("S");
            pm().addSheet(sheet);
            // The sheet is added to the project, saved quietly and given a tab in one FX event, as
            // Sheet→New Sheet does.
            pm().saveProjectQuietly();
            GuiMgr.getInstance().addTab(sheet);
            return null;
        });
        waitFor(() -> pm().getProject().size() == 1);
        onFx(() -> {
            // The project is saved once more in a separate event, after the sheet is counted, so
            // the file holds the sheet.
            pm().saveProject();
            return null;
        });
        return folder;
    }

    /** The project saved in file, or null while it cannot be read. */
    private static Project readProject(File file) {
        try {
            return IOUtils.read(file, new Project());
        } catch (Exception ex) {
            return null;
        }
    }
}
