/*
 * Drives the running JavaFX program through its Tools and "?" menus and checks the dialogs they
 * open, using the shared TestProgram helpers to fire items, run code on the FX thread and poll for
 * conditions. Most tests go through open, which snapshots the showing windows, fires a menu item
 * asynchronously and polls for a new Stage with the expected title; the tests that open a dialog
 * close it before finishing. The plug-in test instead compiles a plug-in into a temporary home and
 * runs PluginChild in a separate JVM, judging it only by that process's console output. Tests that
 * redirect the program to the test update server put back the system property or static field in a
 * finally block.
 */
package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static de.talnoren.nanocalc.TestProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.util.IOUtils;
import de.talnoren.util.gui.AbstractStage;
import de.talnoren.util.gui.LogoButton;
import de.talnoren.util.gui.chart.StripChart;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tools and "?" menus of the running program. */
class ToolsMenuTest {

    /**
     * Runs once before all tests, so every test here shares the same running program and its
     * settings.
     */
    @BeforeAll
    static void start() throws Exception {
        TestProgram.start();
    }

    @Test
    void pluginsAreLoadedAtStartListedInTheMenuAndOptionsAndRunOnClick(@TempDir Path home) throws Exception {
        // The child JVM's working folder, and so its NANOCALC_HOME, is this temporary home, so the
        // compiled class lands in the plugins folder beneath it.
        Path plugins = Files.createDirectory(home.resolve("plugins"));
        // The class name Hello_Plugin is expected back as the menu text "Hello Plugin", as the
        // check on the child's output shows.
        Path source = home.resolve("Hello_Plugin.java");
        Files.write(source, ("public class Hello_Plugin implements de.talnoren.nanocalc.plugin.Plugin {\n"
                + "  public void run(javafx.stage.Window owner) { System.out.println(\"plug-in ran\"); }\n"
                + "  public de.talnoren.nanocalc.plugin.PluginInformation getInfo() {\n"
                + "    return new de.talnoren.nanocalc.plugin.PluginInformation().push(\"version\", \"1.2.3\"); }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // Compiling against the test's own class path resolves the Plugin and PluginInformation
        // types; run returns 0 only when compilation succeeds, and null streams fall back to the
        // standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", plugins.toString(), source.toString()));

        List<String> command = new ArrayList<>();
        // Uses the java launcher of the JDK running this test.
        command.add(System.getProperty("java.home") + "/bin/java");
        // Only the --add-opens arguments are carried over, so the child gets the same module
        // access while other JVM options are dropped.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("--add-opens")).collect(Collectors.toList()));
        command.addAll(List.of("-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                PluginChild.class.getName()));
        // Standard error is merged into standard output so the assertion message shows everything
        // the child printed.
        Process child = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        try {
            // waitFor with a limit returns false if the child is still running after 90 seconds;
            // the output is read only after it has exited.
            assertTrue(child.waitFor(90, TimeUnit.SECONDS));
            String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Both strings must appear: "plug-in ran" from the plug-in's run, triggered by firing
            // its menu item, and the line PluginChild prints.
            assertTrue(out.contains("plug-in ran") && out.contains("listed: [Hello Plugin] [1.2.3]"), out);
        } finally {
            // Kills the child when it timed out or an assertion failed; after a normal exit it
            // changes nothing.
            child.destroyForcibly();
        }
    }

    /** Started in the plug-in test's child JVM, its working folder being NANOCALC_HOME as with devmode. */
    public static class PluginChild {
        public static void main(String[] args) throws Exception {
            // Set before start so the program takes its home from the working folder the parent
            // chose.
            IOUtils.NANOCALC_HOME = IOUtils.WORKING_DIR;
            TestProgram.start();
            Menu plugins = (Menu) menuItem("Plug-ins");
            String menu = onFx(() -> {
                // The compiled plug-in is the only one in the temporary home, so it is expected as
                // the menu's first item.
                MenuItem item = plugins.getItems().get(0);
                item.fire();
                return item.getText();
            });
            Stage options = open("Options", "Options");
            // Collects the text of every .version label on the Options dialog, which must include
            // the plug-in's "1.2.3".
            String info = onFx(() -> options.getScene().getRoot().lookupAll(".version").stream()
                    .map(n -> ((Label) n).getText()).collect(Collectors.toList()).toString());
            System.out.println("listed: [" + menu + "] " + info);
            // Exits explicitly so the child ends without waiting on any FX threads, letting the
            // parent's waitFor return.
            System.exit(0);
        }
    }

    @Test
    void optionsShowsEveryPageStoresResetsAndClearsTheRecentFiles(@TempDir Path dir) throws Exception {
        // This is the program's live settings map; the test flips ui.pathtitle and puts back the
        // old value at the end.
        SettingsMap settings = DataMgr.getInstance().getSettings();
        boolean pathTitle = settings.get("ui.pathtitle").toBool();
        Stage options = open("Options", "Options");
        onFx(() -> {
            // Selects each page toggle in turn, checking after each that only its page's scroll
            // pane is visible.
            for (Node toggle : options.getScene().getRoot().lookupAll(".toggle-button")) {
                ((ToggleButton) toggle).setSelected(true);
                // exactly one page, the toggle's own, is visible
                assertEquals(1, options.getScene().getRoot().lookupAll(".scroll-pane").stream().filter(Node::isVisible).count());
            }
            ((ToggleButton) options.getScene().getRoot().lookup(".toggle-button")).setSelected(true);
            ((CheckBox) options.getScene().getRoot().lookup(".check-box")).setSelected(!pathTitle);
            // issue 29: two colors and two shapes (the boxes with a swatch) give all four pairs
            for (Node box : options.getScene().getRoot().lookupAll(".check-box")) {
                // Only the colour and shape boxes carry a graphic; the four named ones are
                // selected and every other such box cleared, so two colours times two shapes give
                // four distinct shape styles.
                if (((CheckBox) box).getGraphic() != null) {
                    ((CheckBox) box).setSelected(List.of("Red", "Yellow", "Circle", "Square").contains(((CheckBox) box).getText()));
                }
            }
            // OK stores the choices and closes the dialog, which the next three checks confirm.
            TestProgram.button(options, "OK").fire();
            return null;
        });
        assertEquals(!pathTitle, settings.get("ui.pathtitle").toBool());
        assertEquals(4, Stream.of((String[]) settings.get("chart.shape_styles").get()).distinct().count());
        assertFalse(options.isShowing());

        // Save Settings and Restore Settings hand the chosen file to these calls
        File saved = IOUtils.ensureFileExtension(dir.resolve("settings").toFile(), "xml");
        IOUtils.xWrite(saved, settings);
        // The old value is put back first so that reading the file must restore !pathTitle,
        // proving the round trip.
        settings.put("ui.pathtitle", pathTitle);
        settings.putAll((Map) IOUtils.xRead(saved));
        assertEquals(!pathTitle, settings.get("ui.pathtitle").toBool());

        Menu recent = (Menu) menuItem("Recent Files");
        // The second add runs only if the first returns true; the boolean result just gives onFx a
        // value to return.
        onFx(() -> DataMgr.getInstance().getRecentFiles().add(saved) && DataMgr.getInstance().getRecentProjects().add(saved));
        Stage again = open("Options", "Options");
        // Fired without waiting because Reset asks a modal Question that would block onFx until
        // answered.
        Platform.runLater(() -> TestProgram.button(again, "Reset").fire());
        waitFor(() -> window("Question") != null);
        onFx(() -> {
            TestProgram.button(window("Question"), "Yes").fire();
            return null;
        });
        // Reset empties the Recent Files menu and the Project Browser's list as well
        waitFor(() -> !settings.get("ui.pathtitle").toBool() && recent.getItems().isEmpty()
                && DataMgr.getInstance().getRecentProjects().isEmpty());
        // Refills both lists so the Clear buttons have something to empty.
        onFx(() -> DataMgr.getInstance().getRecentFiles().add(saved) && DataMgr.getInstance().getRecentProjects().add(saved));
        // Every button labelled Clear is fired, asynchronously for the same reason as Reset.
        Platform.runLater(() -> again.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "Clear".equals(((javafx.scene.control.Button) b).getText()))
                .forEach(b -> ((javafx.scene.control.Button) b).fire()));
        waitFor(() -> recent.getItems().isEmpty() && DataMgr.getInstance().getRecentProjects().isEmpty());
        onFx(() -> {
            TestProgram.button(again, "OK").fire();
            return null;
        });
        // Reset left ui.pathtitle false, so the original value is restored for later tests.
        settings.put("ui.pathtitle", pathTitle);
    }

    @Test
    @SuppressWarnings("unchecked")
    void optionsPerformanceBarsMatchTheirAxisAsMemoryChanges() throws Exception {
        Stage options = open("Options", "Options");
        // Switches to the page whose toggle tooltip is Performance, then picks its memory chart by
        // title.
        StripChart chart = onFx(() -> {
            options.getScene().getRoot().lookupAll(".toggle-button").stream()
                    .filter(n -> "Performance".equals(((ToggleButton) n).getTooltip().getText()))
                    .forEach(n -> ((ToggleButton) n).setSelected(true));
            return (StripChart) options.getScene().getRoot().lookupAll(".chart").stream()
                    .filter(n -> "JVM Memory Usage".equals(((StripChart) n).getTitle())).findFirst().get();
        });
        // The bars are in StripChart's private data list, read by reflection because no accessor
        // is used here.
        Field field = StripChart.class.getDeclaredField("data");
        field.setAccessible(true);
        List<StripChart.Data> data = (List<StripChart.Data>) field.get(chart);
        // The sum is also evaluated off the FX thread inside the waitFor polls below.
        DoubleSupplier sum = () -> data.stream().mapToDouble(StripChart.Data::getValue).sum();
        // this chart's total follows the system's free memory, which the dialog reads every five seconds
        double first = onFx(sum::getAsDouble);
        // Waits for at least one refresh so the values come from a live reading, not the first
        // fill.
        waitFor(() -> sum.getAsDouble() != first);
        // The axis must end exactly at the total, compared with exact double equality.
        waitFor(() -> chart.getAxis().getUpperBound() == sum.getAsDouble());
        onFx(() -> {
            // Worked example: with bars of 100 and 300, the first must start at the axis position
            // of 0 and the second at that of 100, each within 2 pixels.
            double before = 0;
            for (StripChart.Data d : data) {
                // each bar starts where the axis shows the sum of the bars before it
                assertEquals(chart.getAxis().getDisplayPosition(before), d.getNode().getLayoutX(), 2);
                before += d.getValue();
            }
            // Cancel closes the dialog without storing anything.
            TestProgram.button(options, "Cancel").fire();
            return null;
        });
    }

    @Test
    void performanceChartsLiveCpuAndMemoryValues() throws Exception {
        Stage performance = open("Performance", "Performance");
        // Waits until the first chart's first series has two points and the second chart's fourth
        // series has one, so both charts are sampling.
        waitFor(() -> charts(performance).get(0).getData().get(0).getData().size() >= 2
                && charts(performance).get(1).getData().get(3).getData().size() >= 1);
        onFx(() -> {
            // the fourth memory series is the system's RAM, in MB
            assertTrue(charts(performance).get(1).getData().get(3).getData().get(0).getYValue().doubleValue() > 0);
            ((AbstractStage) performance).fireCloseRequest();
            return null;
        });
        // issue 29: sampling stops while the dialog is closed and starts again when it shows
        Thread.sleep(1000);
        // The one-second pause lets any sample already under way land before the count is taken.
        int closed = onFx(() -> charts(performance).get(0).getData().get(0).getData().size());
        Thread.sleep(1500);
        // Another 1.5 seconds with the dialog closed must add no points.
        assertEquals(closed, (int) onFx(() -> charts(performance).get(0).getData().get(0).getData().size()));
        // The returned stage is ignored; the checks keep reading the original performance stage,
        // so the dialog is expected to be shown again rather than rebuilt.
        open("Performance", "Performance");
        waitFor(() -> charts(performance).get(0).getData().get(0).getData().size() > closed);
        onFx(() -> {
            ((AbstractStage) performance).fireCloseRequest();
            return null;
        });
    }

    @Test
    void helpLoadsEveryLocalPage() throws Exception {
        Stage help = open("Help", "Help");
        WebView web = onFx(() -> (WebView) help.getScene().getRoot().lookup(".web-view"));
        TreeView<?> tree = onFx(() -> (TreeView<?>) help.getScene().getRoot().lookup(".tree-view"));
        List<TreeItem<?>> pages = new ArrayList<>();
        // Each top-level group counts as a page along with its direct children; deeper levels are
        // not visited, and the total of 10 is checked at the end.
        for (TreeItem<?> group : tree.getRoot().getChildren()) {
            pages.add(group);
            pages.addAll(group.getChildren());
        }
        for (TreeItem<?> page : pages) {
            onFx(() -> {
                ((TreeView) tree).getSelectionModel().select(page);
                return null;
            });
            // A page counts as loaded once the load worker succeeded, the location is an .html
            // file and the document has a title.
            waitFor(() -> web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    && web.getEngine().getLocation().endsWith(".html") && web.getEngine().getTitle() != null);
        }
        onFx(() -> {
            ((AbstractStage) help).fireCloseRequest();
            return null;
        });
        assertEquals(10, pages.size());
    }

    @Test
    void manualSvnAndAboutLinksOpenWhileTheProgramStaysResponsive() throws Exception {
        // fire and onFx time out where the desktop call blocks the FX thread
        TestProgram.fire(menuItem("Manual"));
        TestProgram.fire(menuItem("SVN Repository"));
        Stage about = open("About", "About");
        // Fired without waiting so a blocking desktop call cannot stall this thread.
        Platform.runLater(() -> ((Hyperlink) about.getScene().getRoot().lookup(".hyperlink")).fire());
        onFx(() -> {
            ((AbstractStage) about).fireCloseRequest();
            return null;
        });
        // the desktop's PDF viewer shows the manual
        String manual = new File(IOUtils.NANOCALC_HOME, "manual.pdf").getAbsolutePath();
        // Waits for any process whose command line contains the manual's absolute path, then ends
        // all of them.
        waitFor(() -> viewers(manual).count() > 0);
        viewers(manual).forEach(ProcessHandle::destroy);
    }

    private static Stream<ProcessHandle> viewers(String file) {
        // Processes whose command line is not readable yield an empty string and never match.
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(file));
    }

    @Test
    void legalShowsTheLicence() throws Exception {
        Stage legal = open("Legal", "Legal");
        WebView web = onFx(() -> (WebView) legal.getScene().getRoot().lookup(".web-view"));
        waitFor(() -> web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
        // The licence page is identified only by the end of its URL.
        assertTrue(web.getEngine().getLocation().endsWith("/license.html"));
        onFx(() -> {
            TestProgram.button(legal, "Close").fire();
            return null;
        });
        assertFalse(legal.isShowing());
    }

    @Test
    void changelogShowsTheFourPagesOfTheUpdateServer() throws Exception {
        // The Changelog dialog takes its base URL from the updates.url property, cleared again in
        // finally.
        String base = TestProgram.updateServer();
        System.setProperty("updates.url", base);
        try {
            Stage changelog = open("Changelog", "Changelog");
            List<WebView> pages = onFx(() -> changelog.getScene().getRoot().lookupAll(".web-view").stream()
                    .map(n -> (WebView) n).collect(Collectors.toList()));
            // Exactly four web views are expected, each of which must finish loading from the test
            // server.
            assertEquals(4, pages.size());
            for (WebView page : pages) {
                waitFor(() -> page.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
                assertTrue(page.getEngine().getLocation().startsWith(base));
            }
            onFx(() -> {
                ((AbstractStage) changelog).fireCloseRequest();
                return null;
            });
        } finally {
            System.clearProperty("updates.url");
        }
    }

    @Test
    void aboutShowsTheVersionAndItsLinks() throws Exception {
        Stage about = open("About", "About");
        onFx(() -> {
            // One label must show the program's version text exactly.
            assertTrue(about.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(n -> de.talnoren.nanocalc.NanocalcFX.VERSION.toString().equals(((Label) n).getText())));
            // firing them would start a browser where there is one
            assertEquals(8, about.getScene().getRoot().lookupAll(".hyperlink").stream()
                    .filter(n -> ((Hyperlink) n).getOnAction() != null).count());
            // issue 24: each logo takes a mouse event at its centre, as a picked ImageView does only on visible pixels
            List<Node> logos = about.getScene().getRoot().lookupAll(".image-view").stream()
                    .filter(n -> n instanceof LogoButton).collect(Collectors.toList());
            // Only image views that are LogoButtons count, and exactly two are expected.
            assertEquals(2, logos.size());
            for (Node logo : logos) {
                assertTrue(logo.contains(logo.getLayoutBounds().getCenterX(), logo.getLayoutBounds().getCenterY()));
            }
            ((AbstractStage) about).fireCloseRequest();
            return null;
        });
    }

    @Test
    void forceUpdateShowsTheNotificationBar() throws Exception {
        // The static update URL is saved and restored in finally so other tests keep the real one.
        String url = UpdateMgr.UPDATE_URL;
        UpdateMgr.UPDATE_URL = TestProgram.updateServer();
        try {
            Stage options = open("Options", "Options");
            onFx(() -> {
                TestProgram.button(options, "Force Update").fire();
                return null;
            });
            NotificationPane bar = onFx(() -> (NotificationPane) GuiMgr.getInstance().getMainStage().getScene()
                    .getRoot().lookup(".notification-pane"));
            // Force Update must both close Options and show the main window's notification bar.
            waitFor(() -> bar.isShowing() && !options.isShowing());
            assertTrue(bar.getText().contains("0.96.0"));
            onFx(() -> {
                // Hides the bar so later tests start without it.
                bar.hide();
                return null;
            });
        } finally {
            UpdateMgr.UPDATE_URL = url;
        }
    }

    /**
     * Fires a menu item on the FX thread without waiting (its dialog may wait until closed), then
     * waits for the new window with the title.
     */
    static Stage open(String text, String title) throws Exception {
        // The window list is read on the FX thread, and copied so later changes do not alter the
        // snapshot.
        List<Window> before = onFx(() -> new ArrayList<>(Window.getWindows()));
        MenuItem item = menuItem(text);
        // Fired with runLater because a dialog shown with showAndWait would block until closed.
        Platform.runLater(item::fire);
        // A one-element array lets the lambda hand the found stage out.
        Stage[] opened = new Stage[1];
        // String.valueOf turns a missing title into "null", so untitled windows never throw here.
        waitFor(() -> (opened[0] = (Stage) Window.getWindows().stream().filter(w -> !before.contains(w) && w.isShowing()
                && w instanceof Stage && String.valueOf(((Stage) w).getTitle()).contains(title)).findFirst().orElse(null)) != null);
        return opened[0];
    }

    @SuppressWarnings("unchecked")
    private static List<LineChart<Number, Number>> charts(Stage stage) {
        // Every node with the .chart style class is cast to a line chart of numbers, in
        // scene-graph order.
        return stage.getScene().getRoot().lookupAll(".chart").stream()
                .map(n -> (LineChart<Number, Number>) n).collect(Collectors.toList());
    }
}
