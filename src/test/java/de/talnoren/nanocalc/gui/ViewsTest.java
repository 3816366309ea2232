/*
 * Drives the GUI through TestProgram on a fresh project holding two sheets, a and b, each added
 * with its tab. Most tests select a sheet's tab, fire an item of the Window menu, wait for the
 * window it opens and read its table, legend, choice boxes or chart cells; the last test reads the
 * info bar of a sheet tab instead. Every access to widgets runs inside TestProgram.onFx, and
 * results that arrive later are awaited with TestProgram.waitFor. Each test closes the window it
 * opened, and close() closes any left open before closing the project.
 */
package de.talnoren.nanocalc.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.charts.Legend;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.HeatChart;
import de.talnoren.nanocalc.gui.chart.MultiSheetChart;
import de.talnoren.nanocalc.gui.dialog.DataView;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The views of the Window menu and the info bar of a sheet tab, on two sheets of a new project.
 */
class ViewsTest {

    /**
     * Built once in openProject and shared by all tests, so a change one test makes to a sheet,
     * such as the fit on b, stays there for tests that run after it.
     */
    private static Sheet a, b;

    /**
     * Runs once before any test: start the program, open a new project, then add both sheets, so
     * every test finds both tabs already present.
     */
    @BeforeAll
    static void openProject() throws Exception {
        TestProgram.start();
        TestProgram.newProject("Views");
        // s1 of sheet a is shorter than the sheet
        a = sheet("a", Arrays.asList(1.0, 2.0, 3.0, 4.0), Arrays.asList(5.0, 6.0));
        b = sheet("b", Arrays.asList(7.0, 8.0, 9.0), Arrays.asList(1.0, 1.0, 1.0));
    }

    /**
     * Runs on the FX thread and asks for each title again after every close, so the loop ends only
     * once the lookup for that title returns null; the project is closed after the windows are
     * gone.
     */
    @AfterAll
    static void close() throws Exception {
        TestProgram.onFx(() -> {
            for (String title : new String[]{"Data of", "Sheet View", "Heat Map of", "Information"}) {
                while (TestProgram.window(title) != null) {
                    TestProgram.window(title).close();
                }
            }
            return null;
        });
        TestProgram.closeProject();
    }

    /** A sheet of two series, added with its tab as an import adds it. */
    private static Sheet sheet(String name, List<Double> y0, List<Double> y1) throws Exception {
        // The x axis has step 1 and offset 0, which the info bar test reads back as "1×n + 0", and
        // the two quantity and unit pairs come back there as "length in m × time in s".
        Sheet sheet = new Sheet(name, "length", "m", "time", "s", 1, 0);
        VirtualSeries s0 = new VirtualSeries("s0");
        VirtualSeries s1 = new VirtualSeries("s1");
        FormulaUtils.createSeriesMeta(s0, y0);
        FormulaUtils.createSeriesMeta(s1, y1);
        sheet.addAll(s0, s1);
        // Each list is copied into a new ArrayList, because Arrays.asList gives a fixed-size list;
        // the values are stored after the series are on the sheet and before the sheet joins the
        // project.
        PersistencyMgr.getInstance().updateSeries(sheet, s0, new ArrayList<>(y0));
        PersistencyMgr.getInstance().updateSeries(sheet, s1, new ArrayList<>(y1));
        PersistencyMgr.getInstance().addSheet(sheet);
        // The tab is created only once the project holds the sheet; addTab changes the scene
        // graph, so it runs on the FX thread.
        TestProgram.waitFor(() -> PersistencyMgr.getInstance().getProject().contains(sheet));
        TestProgram.onFx(() -> {
            GuiMgr.getInstance().addTab(sheet);
            return null;
        });
        return sheet;
    }

    /**
     * Matches by identity (==), not by name, among the tabs of the first ".tab-pane" in the main
     * window, and returns null when none matches; the cast assumes every tab there is a SheetTab.
     */
    private static SheetTab tab(Sheet sheet) {
        TabPane pane = (TabPane) GuiMgr.getInstance().getMainStage().getScene().lookup(".tab-pane");
        return (SheetTab) pane.getTabs().stream().filter(t -> ((SheetTab) t).getSheet() == sheet).findFirst().orElse(null);
    }

    /** Selects the sheet's tab and fires an item of the main window's Window menu, as a click does. */
    private static Stage open(Sheet sheet, String item, String title) throws Exception {
        // The item is looked up before the FX block, and the tab is selected before the item
        // fires, so the window opens for that sheet, as its title "Data of a" or "Heat Map of b"
        // shows.
        MenuItem menuItem = TestProgram.menuItem(item);
        TestProgram.onFx(() -> {
            tab(sheet).getTabPane().getSelectionModel().select(tab(sheet));
            menuItem.fire();
            return null;
        });
        // The window appears some time after fire() returns, so its title is polled first and the
        // stage fetched only once it exists.
        TestProgram.waitFor(() -> TestProgram.window(title) != null);
        return TestProgram.window(title);
    }

    /**
     * Walks every node under root (selector "*") and returns the first one of the given type; when
     * there are several, such as the choice boxes, callers needing more use lookupAll themselves.
     * If none is found it throws AssertionError, so the test fails there instead of going on with
     * null.
     */
    private static <T> T find(Parent root, Class<T> type) {
        for (Node n : root.lookupAll("*")) {
            if (type.isInstance(n)) {
                return type.cast(n);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataViewNamesEveryColumnAndListsTheValues() throws Exception {
        Stage view = open(a, "Data View", "Data of a");
        TestProgram.onFx(() -> {
            TableView<DataView.DataItem> table = find(view.getScene().getRoot(), TableView.class);
            List<String> heads = table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList());
            // Columns are the row number, the x quantity with its unit, then one column per
            // series; only the first four are checked.
            assertEquals(Arrays.asList("#", "length in m", "s0", "s1"), heads.subList(0, 4));
            assertEquals(4, table.getItems().size());
            assertEquals(4.0, table.getItems().get(3).getY()[0]);
            // Row 3 is the fourth x value: s0 holds 4.0 there while s1, with only two values,
            // gives NaN, so the table has as many rows as the longest series.
            assertTrue(Double.isNaN(table.getItems().get(3).getY()[1]));
            view.close();
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void sheetViewShowsTheSelectedSeriesOfEverySheet() throws Exception {
        Stage view = open(a, "Sheet View", "Sheet View");
        TestProgram.onFx(() -> {
            MultiSheetChart chart = find(view.getScene().getRoot(), MultiSheetChart.class);
            // With the first row of the view's table selected, the legend holds one entry per
            // sheet, written as sheet name, en dash, series name.
            assertEquals(Arrays.asList("a – s0", "b – s0"), legend(chart));
            // Selecting row 1 of the table switches the entry of every sheet to s1 at once.
            find(view.getScene().getRoot(), TableView.class).getSelectionModel().select(1);
            assertEquals(Arrays.asList("a – s1", "b – s1"), legend(chart));
            view.close();
            return null;
        });
    }

    /**
     * Reads the entry texts through the node found by ".chart-legend", cast to
     * com.sun.javafx.charts.Legend, which is not part of the public JavaFX API.
     */
    private static List<String> legend(MultiSheetChart chart) {
        return ((Legend) chart.lookup(".chart-legend")).getItems().stream().map(Legend.LegendItem::getText).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void heatMapShowsTheDensityOfTheFittedParameters() throws Exception {
        // plotFittings hands back a runnable that is run right here on the test thread; the heat
        // map is opened before it, so the fit has to reach a window already showing.
        Stage view = open(b, "Heat Map", "Heat Map of b");
        // fit as the Plot Curve Fitting dialog does; the open heat map is refreshed afterwards
        DataMgr.getInstance().plotFittings(b, LMAFormulaProvider.getStockOrCustom("a * x + b"),
                new double[0], new double[]{0, 0}, new int[][]{{0, 0}, {3, 3}}).run();
        // The first choice box lists the new formula only once the open heat map has taken up the
        // fit, so polling for it orders the fit before the clicks below.
        TestProgram.waitFor(() -> find(view.getScene().getRoot(), ChoiceBox.class).getItems().contains("a * x + b"));
        TestProgram.onFx(() -> {
            List<ChoiceBox<String>> boxes = new ArrayList<>();
            view.getScene().getRoot().lookupAll(".choice-box").forEach(n -> boxes.add((ChoiceBox<String>) n));
            // Boxes come in scene order, and boxes 0 and 1 pick formula and parameter for x, as
            // the "a (a)" axis label checked below shows; boxes 2 and 3 pick those for y.
            boxes.get(0).setValue("a * x + b");
            boxes.get(1).setValue("a");
            boxes.get(2).setValue("a * x + b");
            boxes.get(3).setValue("b");
            TestProgram.button(view, "Generate").fire();
            HeatChart chart = find(view.getScene().getRoot(), HeatChart.class);
            // Lays the chart out now, so its cell rectangles are in place before lookupAll runs.
            chart.layout();
            // s0 fits to a = 1, b = 6 and s1 to a = 0, b = 1: two cells, in the corners of the grid
            List<Rectangle> cells = chart.lookupAll("Rectangle").stream().map(n -> (Rectangle) n)
                    .filter(r -> r.getFill() instanceof Color && ((Color) r.getFill()).getRed() == 1).collect(Collectors.toList());
            // Only rectangles whose fill is a Color with a red component of exactly 1 are counted,
            // which leaves out the chart's other rectangles.
            assertEquals(2, cells.size());
            assertEquals("a (a)", chart.getXAxis().getLabel());
            view.close();
            return null;
        });
    }

    /** x "Length" is the x value at which y occurs; an average that is no data point stays at x = 0. */
    @Test
    @SuppressWarnings("unchecked")
    void heatMapKeepsLengthAtZeroForAnAverageThatIsNoDataPoint() throws Exception {
        // Only boxes 1 and 3 are set, choosing "Length" for x and "Average" for y; boxes 0 and 2
        // keep the values the window opened with.
        Stage view = open(a, "Heat Map", "Heat Map of a");
        TestProgram.onFx(() -> {
            List<ChoiceBox<String>> boxes = new ArrayList<>();
            view.getScene().getRoot().lookupAll(".choice-box").forEach(n -> boxes.add((ChoiceBox<String>) n));
            boxes.get(1).setValue("Length");
            boxes.get(3).setValue("Average");
            TestProgram.button(view, "Generate").fire();
            // the averages 2.5 and 5.5 of s0 and s1: two cells, both in the grid column from x = 0
            List<String> tips = find(view.getScene().getRoot(), HeatChart.class).lookupAll("Rectangle").stream()
                    .map(n -> (Tooltip) n.getProperties().get("javafx.scene.control.Tooltip"))
                    .filter(t -> t != null).map(Tooltip::getText).collect(Collectors.toList());
            assertEquals(2, tips.size());
            // Each tip must contain a new line reading "[0, 0.01] x", so both cells lie in the
            // same x cell starting at 0; the tip text is passed as the failure message.
            tips.forEach(t -> assertTrue(t.contains("\n[0, 0.01] x"), t));
            view.close();
            return null;
        });
    }

    /**
     * Opens no window; the whole test runs on the FX thread against the tab of sheet a.
     */
    @Test
    void infoBarCountsTheSeriesAndTheSelection() throws Exception {
        TestProgram.onFx(() -> {
            SheetTab tab = tab(a);
            InfoBar bar = find((Parent) tab.getContent(), InfoBar.class);
            tab.getSelectionModel().clearSelection();
            // Child labels 0, 2 and 4 hold the series count, the axes and the x formula; the
            // children between them are not checked. With nothing selected the count is just "2".
            assertEquals("2", ((Label) bar.getChildren().get(0)).getText());
            tab.getSelectionModel().select(1);
            // With row 1 selected the count reads "2 (1)": two series in all, one of them
            // selected.
            assertEquals("2 (1)", ((Label) bar.getChildren().get(0)).getText());
            assertEquals("length in m × time in s", ((Label) bar.getChildren().get(2)).getText());
            assertEquals("1×n + 0", ((Label) bar.getChildren().get(4)).getText());
            return null;
        });
    }
}
