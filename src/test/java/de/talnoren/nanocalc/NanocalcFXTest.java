/*
 * Drives the whole program through JUnit. The start test runs it in this JVM through TestProgram,
 * while the licence, start-parameter, exit and update tests each start Child in a separate JVM
 * with its own temporary user home. Child carries out a script of '+'-joined steps against the
 * windows and prints markers such as MAIN, PROJECT, TABS and DONE. run collects this output from a
 * log file and appends ENDED when the child exited with 0. Reusing one home across runs is how a
 * test sees licence acceptance, settings and formulas persist.
 */
package de.talnoren.nanocalc;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static de.talnoren.nanocalc.TestProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.nanocalc.math.LMACustomFormula;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.util.IOUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;

/** Jobs 1-4: start, licence gate, start parameters, exit (the ending ones in child JVMs). */
class NanocalcFXTest {

    @Test
    void startShowsMainWindowWithMenusToolbarAndStartPanel() throws Exception {
        TestProgram.start();
        // Closing the project brings back the start panel, whose overlay is checked as visible
        // below.
        TestProgram.closeProject();
        onFx(() -> {
            Stage main = GuiMgr.getInstance().getMainStage();
            assertTrue(main.isShowing());
            MenuBar menus = (MenuBar) main.getScene().getRoot().lookup(".menu-bar");
            assertEquals(Arrays.asList("File", "Sheet", "Series", "Plot", "Tools", "Window", "?"),
                    menus.getMenus().stream().map(Menu::getText).collect(Collectors.toList()));
            assertFalse(((ToolBar) main.getScene().getRoot().lookup(".tool-bar")).getItems().isEmpty());
            // The overlay is found by its simple class name among all nodes; get fails the test if
            // none exists.
            Node overlay = main.getScene().getRoot().lookupAll("*").stream()
                    .filter(n -> n.getClass().getSimpleName().equals("InfoOverlay")).findFirst().get();
            assertTrue(overlay.isVisible());
            return null;
        });
    }

    @Test
    void licenceAcceptIsRememberedAndDeclineEnds() throws Exception {
        File declined = Files.createTempDirectory("home").toFile();
        // A fresh home shows the agreement; declining must end the child by itself and store
        // false.
        String out = run(declined, null, "decline");
        assertTrue(out.endsWith("ENDED"), out);
        assertFalse(settings(declined).get("license_accepted").toBool());
        File home = Files.createTempDirectory("home").toFile();
        out = run(home, null, "accept+close=Changelog+main+exit");
        assertTrue(out.contains("MAIN") && out.endsWith("ENDED"), out);
        assertTrue(settings(home).get("license_accepted").toBool());
        // In the same home the agreement is no longer shown before the main window.
        out = run(home, null, "main+exit");
        assertTrue(out.contains("MAIN") && !out.contains("AGREEMENT") && out.endsWith("ENDED"), out);
    }

    @Test
    void startParametersOpenFilesRunConsoleModeAndDevmode() throws Exception {
        TestProgram.start();
        // The project and its sheet p are made in this JVM, then closed before the child opens it
        // from disk.
        File project = TestProgram.newProject("params");
        TestProgram.sheet("p");
        TestProgram.closeProject();
        File a = new File(project, "a.csv");
        File c = new File(project, "c.csv");
        Files.write(a.toPath(), "1\t2\n3\t4\n5\t6\n".getBytes());
        Files.write(c.toPath(), "1\t2\n3\t4\n5\t6\n".getBytes());
        // The file list mixes the project, a missing file and two CSV files. TABS [p, a, c] means
        // the missing file adds no tab, while each CSV file gets its import dialog in turn.
        String out = run(Files.createTempDirectory("home").toFile(), null, "accept+close=Changelog+project+import+import+tabs=3",
                "--file=" + project + "," + new File(project, "missing.csv") + "," + a + "," + c);
        assertTrue(out.contains("PROJECT params") && out.contains("IMPORT") && out.contains("TABS [p, a, c]"), out);
        File work = Files.createTempDirectory("work").toFile();
        // In console mode with devmode, the project loads without a main window or exception, and
        // a plugins directory appears in the working directory passed to the child.
        out = run(Files.createTempDirectory("home").toFile(), work, "project",
                "--ui=false", "--file=" + project, "devmode");
        assertTrue(out.contains("PROJECT params") && !out.contains("MAIN") && !out.contains("Exception"), out);
        assertTrue(new File(work, "plugins").isDirectory());
    }

    @Test
    void exitAndWindowCloseSaveProjectSettingsAndFormulas() throws Exception {
        TestProgram.start();
        File project = TestProgram.newProject("saved");
        TestProgram.closeProject();
        File home = Files.createTempDirectory("home").toFile();
        // A bare close closes the main stage; the name set just before must then be in the saved
        // project file.
        String out = run(home, null, "accept+close=Changelog+project+rename=closed+formula=fa+close", "--file=" + project);
        assertTrue(out.endsWith("ENDED"), out);
        assertEquals("closed", IOUtils.read(new File(project, "nfx-project.pnfx"), new Project()).getName());
        out = run(home, null, "main+project+rename=exited+formula=fb+exit", "--file=" + project);
        // FORMULAS is printed before fb is added, so [fa] proves that the first run's formula was
        // kept in the home.
        assertTrue(out.contains("FORMULAS [fa]") && !out.contains("AGREEMENT") && out.endsWith("ENDED"), out);
        assertEquals("exited", IOUtils.read(new File(project, "nfx-project.pnfx"), new Project()).getName());
        List<LMACustomFormula> formulas = IOUtils.xRead(new File(home, ".NanocalcFX/formulas.xml"));
        assertEquals(Arrays.asList("fa", "fb"), formulas.stream().map(LMACustomFormula::getName).collect(Collectors.toList()));
    }

    @Test
    void aDownloadedUpdateIsOpenedWithTheDesktopsHandlerAndTheProgramEnds() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // the desktop's handler for text files (the stand-in update) copies what it opens to "opened"
        Files.createDirectory(new File(home, "applications").toPath());
        // The handler's Exec copies the file it is given (%f) to opened in the home.
        Files.write(new File(home, "applications/opener.desktop").toPath(),
                ("[Desktop Entry]\nType=Application\nName=Opener\nExec=cp %f " + home + "/opened\n").getBytes());
        // Makes that handler the default for text/plain files.
        Files.write(new File(home, "mimeapps.list").toPath(), "[Default Applications]\ntext/plain=opener.desktop\n".getBytes());
        String out = run(home, null, "accept+close=Changelog+main+update");
        assertTrue(out.endsWith("ENDED"), out);
        File opened = new File(home, "opened");
        // The handler runs apart from the child, so its copy is polled for up to 50 x 100 ms = 5
        // s.
        for (int i = 0; i < 50 && !opened.isFile(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(opened.toPath())).startsWith("Stand-in for the update file"));
    }

    private static SettingsMap settings(File home) throws Exception {
        return IOUtils.xRead(new File(home, ".NanocalcFX/settings.xml"));
    }

    /**
     * Runs Child in a JVM of its own with user.home in home; returns its output once it ended by
     * itself (then followed by ENDED) or soon after it printed DONE, destroying it then.
     */
    private static String run(File home, File dir, String steps, String... args) throws Exception {
        // Uses the same Java runtime and class path as this JVM, plus the options in
        // .mvn/jvm.config read from the current directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(new String(Files.readAllBytes(new File(".mvn/jvm.config").toPath())).trim().split("\\s+")));
        cmd.addAll(Arrays.asList("-Duser.home=" + home, Child.class.getName(), steps));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("child", ".log");
        // A null dir keeps this process's working directory. stdout and stderr both go to the log
        // that is polled below.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log);
        // the desktop's file handlers are looked up in home as well
        pb.environment().put("XDG_DATA_HOME", home.toString());
        pb.environment().put("XDG_CONFIG_HOME", home.toString());
        Process p = pb.start();
        // Upper bound of 40 s for the child to print DONE or end.
        long end = System.currentTimeMillis() + 40000;
        try {
            // Polls every 200 ms until the child exits, the deadline passes or DONE shows in the
            // log.
            while (!p.waitFor(200, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end
                    && !new String(Files.readAllBytes(log.toPath())).contains("DONE")) {
            }
            // A script whose last step ends the program, such as main+exit, gets 30 s to exit by
            // itself. Others, such as one ending in tabs=3, get 3 s before being killed.
            p.waitFor(steps.matches(".*(exit|close|decline|update)") ? 30 : 3, TimeUnit.SECONDS);
        } finally {
            // Always ends the child and waits, so exitValue below cannot throw. ENDED is appended
            // only for a child that exited with 0.
            p.destroyForcibly().waitFor();
        }
        return new String(Files.readAllBytes(log.toPath())).trim() + (p.exitValue() == 0 ? "\nENDED" : "");
    }

    /**
     * Test-only launcher: starts the program's own start with the given arguments and then acts on
     * its windows, one step after the other (steps joined with '+'), printing what it sees.
     */
    public static class Child {

        public static void main(String[] args) throws Exception {
            // console mode ends once its progress dialog closes, which can come before a step sees the project
            Platform.setImplicitExit(!Arrays.asList(args).contains("--ui=false"));
            // Application.launch blocks until the program ends, so it gets its own thread. args[0]
            // is the step script, and the rest go to the program.
            new Thread(() -> Application.launch(NanocalcFX.class, Arrays.copyOfRange(args, 1, args.length))).start();
            while (true) {
                try {
                    // runLater throws IllegalStateException until the toolkit has started, so this
                    // polls every 50 ms until it is up.
                    Platform.runLater(() -> { });
                    break;
                } catch (IllegalStateException toolkitNotYetStarted) {
                    Thread.sleep(50);
                }
            }
            // Each step is name or name=argument; for example, close=Changelog gives s = [close,
            // Changelog].
            for (String step : args[0].split("\\+")) {
                String[] s = step.split("=");
                switch (s[0]) {
                    case "accept":
                    case "decline":
                        waitFor(() -> window("Licensing Agreement") != null);
                        // Buttons are fired on the FX thread through onFx.
                        onFx(() -> { button(window("Licensing Agreement"), s[0].equals("accept") ? "Accept" : "Decline").fire(); return null; });
                        break;
                    case "main":
                        waitFor(() -> window("nanocalcFX") != null || window("Licensing Agreement") != null);
                        // Prints MAIN if the main window is up, else AGREEMENT, so a caller can
                        // tell whether the licence was asked again.
                        System.out.println(window("nanocalcFX") != null ? "MAIN" : "AGREEMENT");
                        break;
                    case "project":
                        waitFor(() -> PersistencyMgr.getInstance().hasProject());
                        // The name and the main-window check are read on the FX thread in one
                        // call; MAIN follows on its own line when the window is open.
                        System.out.println("PROJECT " + onFx(() -> PersistencyMgr.getInstance().getProject().getName()
                                + (window("nanocalcFX") != null ? "\nMAIN" : "")));
                        break;
                    case "import":
                        waitFor(() -> window("Import CSV File") != null);
                        System.out.println("IMPORT");
                        Stage dialog = onFx(() -> window("Import CSV File"));
                        // Import is fired only once the dialog has enabled it.
                        waitFor(() -> !button(dialog, "Import").isDisable());
                        onFx(() -> { button(dialog, "Import").fire(); return null; });
                        // the next file's dialog opens only after this one has closed
                        waitFor(() -> !dialog.isShowing());
                        break;
                    case "tabs":
                        TabPane tabs = onFx(() -> (TabPane) GuiMgr.getInstance().getMainStage().getScene().lookup(".tab-pane"));
                        // Waits for at least the given number of tabs, then one more second before
                        // listing them.
                        waitFor(() -> tabs.getTabs().size() >= Integer.parseInt(s[1]));
                        Thread.sleep(1000);
                        System.out.println("TABS " + onFx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
                        break;
                    case "rename":
                        onFx(() -> { PersistencyMgr.getInstance().getProject().setName(s[1]); return null; });
                        break;
                    case "formula":
                        onFx(() -> {
                            System.out.println("FORMULAS " + DataMgr.getInstance().getFormulas().stream()
                                    .map(LMACustomFormula::getName).collect(Collectors.toList()));
                            // The list is printed before this formula is added, so it shows only
                            // what earlier runs left. add's result serves as the lambda's return
                            // value.
                            return DataMgr.getInstance().getFormulas().add(new LMACustomFormula(s[1], "a*x", "a"));
                        });
                        break;
                    case "close":
                        // close without an argument targets the main stage at once; with a title
                        // it first waits for that window.
                        waitFor(() -> s.length == 1 || window(s[1]) != null);
                        onFx(() -> {
                            Stage w = s.length == 1 ? GuiMgr.getInstance().getMainStage() : window(s[1]);
                            // Sends a close request, as the window's own close button would,
                            // rather than hiding the stage.
                            w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
                            return null;
                        });
                        break;
                    case "update":
                        // The update URL points at the test's server before the check. The
                        // notification pane's Download action is then invoked directly.
                        UpdateMgr.UPDATE_URL = TestProgram.updateServer();
                        UpdateMgr.getInstance().checkForUpdate();
                        onFx(() -> {
                            NotificationPane bar = (NotificationPane) GuiMgr.getInstance().getMainStage().getScene().getRoot().lookup(".notification-pane");
                            bar.getActions().stream().filter(a -> "Download".equals(a.getText())).findFirst().get().handle(new ActionEvent());
                            return null;
                        });
                        // Confirms the information dialog that appears after the download is
                        // started.
                        waitFor(() -> window("Information") != null);
                        onFx(() -> { button(window("Information"), "OK").fire(); return null; });
                        break;
                    case "exit":
                        onFx(() -> {
                            MenuBar bar = (MenuBar) GuiMgr.getInstance().getMainStage().getScene().getRoot().lookup(".menu-bar");
                            // Fires every item of the first menu whose text is Exit.
                            for (MenuItem item : bar.getMenus().get(0).getItems()) {
                                if ("Exit".equals(item.getText())) {
                                    item.fire();
                                }
                            }
                            return null;
                        });
                        break;
                }
            }
            // Tells run it may stop polling; a child that is still running is killed after the
            // short wait.
            System.out.println("DONE");
        }
    }
}
