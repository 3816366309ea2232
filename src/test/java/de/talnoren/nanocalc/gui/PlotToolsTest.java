package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.dialog;
import static de.talnoren.nanocalc.TestProgram.fire;
import static de.talnoren.nanocalc.TestProgram.iconButton;
import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.nodes;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.sheet;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.charts.Legend;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.CustomFormulaList;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.SeriesChart;
import de.talnoren.nanocalc.math.LMACustomFormula;
import de.talnoren.util.gui.TexView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plot→Formula Editor and the context menu of a sheet's series chart. Native file choosers are
 * answered as a user does, by typing the path into them (with xdotool on the test display).
 */
class PlotToolsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void open() throws Exception {
        TestProgram.start();
        TestProgram.newProject("Tools");
    }

    @AfterAll
    static void close() throws Exception {
        TestProgram.closeProject();
    }

    /** Job 41, issue 13 item 10: a formula added in the editor is exported, removed and imported again. */
    @Test
    void formulaEditorAddsExportsRemovesAndImports() throws Exception {
        CustomFormulaList formulas = DataMgr.getInstance().getFormulas();
        fire(menuItem("Formula Editor"));
        Stage editor = dialog("Formula Editor");
        TexView preview = onFx(() -> {
            List<TextField> fields = nodes(editor, ".text-field");
            fields.get(0).setText("Quad");
            fields.get(1).setText("a*x^2+b");
            fields.get(2).setText("a, b");
            return (TexView) nodes(editor, ".image-view").stream().filter(n -> n instanceof TexView).findFirst().get();
        });
        waitFor(() -> preview.getImage() != null);
        onFx(() -> { button(editor, "Add").fire(); return null; });
        assertEquals("Quad", onFx(() -> formulas.get("a*x^2+b").getName()));

        File file = dir.resolve("formulas.xml").toFile();
        Platform.runLater(() -> iconButton(editor, "Export Formulas").fire());
        choose("Export Formulas", file);
        waitFor(() -> file.length() > 0);
        onFx(() -> {
            ((TableView<LMACustomFormula>) editor.getScene().getRoot().lookup(".table-view")).getSelectionModel().select(formulas.get("a*x^2+b"));
            iconButton(editor, "Remove Formula").fire();
            return null;
        });
        assertNull(onFx(() -> formulas.get("a*x^2+b")));
        Platform.runLater(() -> iconButton(editor, "Import Formulas").fire());
        choose("Import Formulas", file);
        waitFor(() -> formulas.get("a*x^2+b") != null);
        assertArrayEquals(new String[]{"a", "b"}, onFx(() -> formulas.get("a*x^2+b").getParameterNames()));
        onFx(() -> { formulas.remove(formulas.get("a*x^2+b")); button(editor, "Done").fire(); return null; });
    }

    /** Job 42: the series chart's menu sets and resets the axis range, shows and hides the legend, copies and saves the chart; a click sets a marker, which stays when a single series is shown. */
    @Test
    void seriesChartMenuActions() throws Exception {
        sheet("chart", new double[]{1, 3}, new double[]{2, 5});
        SeriesChart chart = onFx(() -> (SeriesChart) ((TabPane) split().getItems().get(1)).getTabs().get(0).getContent());
        NumberAxis x = (NumberAxis) chart.getXAxis();
        // the first series is selected with the tab; the legend names it
        assertEquals(Arrays.asList("A"), onFx(() -> ((Legend) chart.lookup(".chart-legend")).getItems().stream()
                .map(Legend.LegendItem::getText).collect(Collectors.toList())));

        fire(item(chart, "Manual Range", "X-Axis"));
        Stage input = dialog("Input Required");
        onFx(() -> { ((TextField) input.getScene().getRoot().lookup(".text-field")).setText("-2;8"); button(input, "OK").fire(); return null; });
        assertEquals(Arrays.asList(false, -2d, 8d), onFx(() -> Arrays.asList(x.isAutoRanging(), x.getLowerBound(), x.getUpperBound())));
        fire(item(chart, "Auto Range", "Both Axis"));
        assertTrue(onFx(x::isAutoRanging));

        // a click on the check item toggles it
        CheckMenuItem legend = (CheckMenuItem) item(chart, "Display Legend");
        boolean shown = onFx(legend::isSelected);
        onFx(() -> { legend.setSelected(!shown); legend.fire(); return null; });
        waitFor(() -> chart.lookup(".chart-legend").isVisible() != shown);

        // a click sets a marker, Remove All Markers takes it off
        onFx(() -> { mouse(chart, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY); mouse(chart, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY); return null; });
        assertEquals(1, onFx(() -> markers(chart)));
        // in single-series mode the marker stays on the plot when another series is selected
        CheckMenuItem single = (CheckMenuItem) item(chart, "Display Single Series");
        onFx(() -> { single.setSelected(true); single.fire(); GuiMgr.getInstance().getSelectedTab().getSelectionModel().select(1); return null; });
        assertEquals(1, onFx(() -> markers(chart)));
        onFx(() -> { single.setSelected(false); single.fire(); return null; });
        fire(item(chart, "Remove All Markers"));
        assertEquals(0, onFx(() -> markers(chart)));

        onFx(() -> { Clipboard.getSystemClipboard().clear(); return null; });
        fire(item(chart, "Copy to Clipboard"));
        assertTrue(onFx(() -> Clipboard.getSystemClipboard().hasImage()));
        File png = dir.resolve("chart.png").toFile();
        Platform.runLater(item(chart, "Save As...")::fire);
        choose("Save Chart", dir.resolve("chart").toFile());
        waitFor(() -> png.length() > 0);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
    }

    // ---- helpers ----

    /** Types path into the native file chooser titled title and confirms it (Return until it closes). */
    private static void choose(String title, File path) throws Exception {
        String name = "^" + title + "$";
        xdotool("search", "--sync", "--onlyvisible", "--name", name, "windowfocus", "--sync", "type", "--delay", "20", path.getPath());
        for (int i = 0; i < 20 && xdotool("search", "--onlyvisible", "--name", name, "windowfocus", "--sync", "key", "Return") == 0; i++) {
            // Return again only once the chooser stayed open, so that none reaches the window behind it
            for (int wait = 0; wait < 20 && xdotool("search", "--onlyvisible", "--name", name) == 0; wait++) {
                Thread.sleep(100);
            }
        }
    }

    private static int xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "xdotool");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroy();
            throw new AssertionError("timed out: " + command);
        }
        return p.exitValue();
    }


    private static SplitPane split() {
        return (SplitPane) ((VBox) GuiMgr.getInstance().getSelectedTab().getContent()).getChildren().get(0);
    }

    /** A mouse event at the middle of the chart, as the user's click gives it. */
    private static void mouse(SeriesChart chart, javafx.event.EventType<MouseEvent> type, MouseButton b) {
        double x = chart.getWidth() / 2, y = chart.getHeight() / 2;
        chart.fireEvent(new MouseEvent(type, x, y, x, y, b, 1, false, false, false, false,
                b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, false, null));
    }

    private static long markers(SeriesChart chart) {
        return chart.lookupAll("*").stream().filter(n -> n instanceof SeriesChart.Marker).count();
    }

    /** The chart's context menu item at path, the menu opened by a right click as the user does. */
    private static MenuItem item(SeriesChart chart, String... path) throws Exception {
        // a user right-clicks the chart once it is on the screen
        waitFor(() -> chart.getScene() != null && chart.getScene().getWindow().isShowing());
        return onFx(() -> {
            mouse(chart, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY);
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
            // the click on an item closes the menu
            menu.hide();
            List<MenuItem> items = menu.getItems();
            MenuItem found = null;
            for (String text : path) {
                found = items.stream().filter(i -> text.equals(i.getText())).findFirst().get();
                items = found instanceof Menu ? ((Menu) found).getItems() : null;
            }
            return found;
        });
    }





}
