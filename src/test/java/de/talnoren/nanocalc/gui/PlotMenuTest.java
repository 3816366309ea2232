/*
 * Each test builds a sheet through TestProgram, opens a Plot dialog with fire so that its blocking
 * show does not stall the caller, finds the dialog by title and fills it on the FX thread. Where a
 * task runs in the background, the test waits for the information dialog it shows at the end and
 * closes it before reading the sheet's model. All tests share one project opened before the first
 * test, and they read the selected tab as the new sheet's tab. The helpers find controls by style
 * class, label text, tooltip or graphic, so they depend on the dialogs' layout.
 */
package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.dialog;
import static de.talnoren.nanocalc.TestProgram.fire;
import static de.talnoren.nanocalc.TestProgram.iconButton;
import static de.talnoren.nanocalc.TestProgram.information;
import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.nodes;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.sheet;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static de.talnoren.nanocalc.TestProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.HistogramChart;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMACustomFormula;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.ProgressOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Plot menu on sheets shown in the main window: curve fitting with stock and custom formulas,
 * histogram, mean and the removal of all fittings. Step 1, offset 0: x is the point index.
 */
class PlotMenuTest {

    @BeforeAll
    static void open() throws Exception {
        // start returns at once if an earlier test class in this JVM already launched the program.
        TestProgram.start();
        // newProject first closes any open project, so each class works in a fresh project in its
        // own temporary folder.
        TestProgram.newProject("Plot");
    }

    @AfterAll
    static void close() throws Exception {
        // Closing also saves the project, leaving no project open for the next class.
        TestProgram.closeProject();
    }

    /** The default weighting ends at the sheet's length, past the end of the shorter series B. */
    @Test
    void fitsEverySeriesWithStockFormula() throws Exception {
        // With x as the point index, A is exactly 2x + 1 over x = 0..4 and B is exactly 3x - 1
        // over x = 0..2.
        Sheet sheet = sheet("stock", new double[]{1, 3, 5, 7, 9}, new double[]{-1, 2, 5});
        fire(menuItem("Plot Curve Fitting..."));
        Stage dialog = dialog("Plot Curve Fitting for");
        pick(dialog, "Stock Formulas", "Linear");
        // The starting values for a and b; the fit must still reach the exact lines within
        // assertFit's tolerance of 1e-6.
        plot(dialog, "1", "1");
        // One plot fits every series of the sheet, not just the selected one, so both series carry
        // a fitting.
        assertFit(sheet.get(0), "a * x + b", 2, 1);
        assertFit(sheet.get(1), "a * x + b", 3, -1);
    }

    /** Issue 47: after a fit, the column of a constant stays hidden with its group, hidden by default. */
    @Test
    void fitWithConstantsKeepsTheirHiddenColumnsHidden() throws Exception {
        Sheet sheet = sheet("constants", new double[]{1, 3, 5, 7, 9});
        fire(menuItem("Plot Curve Fitting..."));
        Stage dialog = dialog("Plot Curve Fitting for");
        pick(dialog, "Stock Formulas", "Potential");
        // the field beside the label of the constant n
        onFx(() -> {
            ((TextField) TestProgram.<Label>nodes(dialog, ".label").stream().filter(l -> "n:".equals(l.getText())).findFirst().get()
                    .getParent().lookup(".text-field")).setText("1");
            return null;
        });
        plot(dialog, "1", "1");
        assertFit(sheet.get(0), "a * x^n + b", 2, 1);
        // The sheet's table sits in the selected tab, which is the tab that sheet() added.
        TableView<?> table = (TableView<?>) onFx(() -> GuiMgr.getInstance().getSelectedTab().getContent().lookup(".table-view"));
        // A leaf column counted as visible while its parent group is hidden would show up in this
        // list, so the expected result is empty.
        assertEquals(Arrays.asList(), onFx(() -> table.getVisibleLeafColumns().stream()
                .filter(c -> c.getParentColumn() != null && !c.getParentColumn().isVisible()).map(TableColumn::getText).collect(Collectors.toList())));
    }

    /** Removing the chosen custom formula in the editor falls back to the first stock expression. */
    @Test
    void fitsWithCustomFormulaAndFallsBackWhenItIsRemoved() throws Exception {
        // The values are 3x² at x = 0..3, so the fit should give c = 3.
        Sheet sheet = sheet("custom", new double[]{0, 3, 12, 27});
        // The formula goes straight into the shared formula list, as the editor would add it.
        onFx(() -> DataMgr.getInstance().getFormulas().add(new LMACustomFormula("Square", "c*x^2", "c")));
        fire(menuItem("Plot Curve Fitting..."));
        Stage dialog = dialog("Plot Curve Fitting for");
        pick(dialog, "Custom Formulas", "Square");
        // Only one starting value, since Square has the single parameter c.
        plot(dialog, "1");
        assertFit(sheet.get(0), "c*x^2", 3);

        fire(menuItem("Plot Curve Fitting..."));
        Stage again = dialog("Plot Curve Fitting for");
        pick(again, "Custom Formulas", "Square");
        // The editor blocks until it is closed, so it is opened later on the FX thread and not
        // inside onFx.
        Platform.runLater(() -> iconButton(again, "Formula Editor").fire());
        Stage editor = dialog("Formula Editor");
        onFx(() -> {
            ((TableView<?>) editor.getScene().getRoot().lookup(".table-view")).getSelectionModel().select(0);
            iconButton(editor, "Remove Formula").fire();
            button(editor, "Done").fire();
            return null;
        });
        waitFor(() -> window("Formula Editor") == null);
        // After its chosen formula is removed, the dialog's formula button shows the first stock
        // expression.
        assertEquals(FormulaUtils.STOCK_EXPRESSIONS[0], onFx(() -> formulaButton(again).getText()));
        // Cancel closes the dialog without plotting, so the sheet keeps the fit made above.
        onFx(() -> { button(again, "Cancel").fire(); return null; });
    }

    /** Issue 29: a negative threshold weights at the first change below its size; weighting with no row selected ends. */
    @Test
    void weightsBelowANegativeThresholdAndWithNoRowSelected() throws Exception {
        // The changes over an interval of 2 from point 0 are 20, 20, 11 and then 2 at point 3, the
        // first one below 3.
        Sheet sheet = sheet("weights", new double[]{0, 10, 20, 30, 31, 32, 33, 34});
        fire(menuItem("Plot Curve Fitting..."));
        Stage dialog = dialog("Plot Curve Fitting for");
        // over an interval of 2, |30 - 32| at point 3 is the first change below 3: bound 3 + 2 / 2
        weigh(dialog, "Weight Lower");
        // The first slider holds the lower bound: 3 + 2 / 2 = 4.
        assertEquals(4, (double) onFx(() -> TestProgram.<Slider>nodes(dialog, ".slider").get(0).getValue()));
        assertTrue(onFx(() -> sheet.get(0).isSelected()));
        // With no row selected, Weight Upper must still finish: weigh returns only once the
        // progress overlay is hidden again.
        onFx(() -> { TestProgram.<TableView<?>>nodes(dialog, ".table-view").get(0).getSelectionModel().clearSelection(); return null; });
        weigh(dialog, "Weight Upper");
        onFx(() -> { button(dialog, "Cancel").fire(); return null; });
    }

    /** Lengths 1, 2, 2, 3 in classes of 1 to 3: a value on a class edge counts in the class above it. */
    @Test
    void plotsHistogramCountingValuesOnClassEdges() throws Exception {
        // Four series of lengths 1, 2, 2 and 3; only their lengths count, not their values.
        Sheet sheet = sheet("histo", new double[]{5}, new double[]{5, 5}, new double[]{5, 5}, new double[]{5, 5, 5});
        fire(menuItem("Plot Histogram..."));
        Stage dialog = dialog("Plot Histogram for");
        onFx(() -> {
            List<ChoiceBox<String>> choices = nodes(dialog, ".choice-box");
            choices.get(0).getSelectionModel().select("Series");
            choices.get(1).getSelectionModel().select("Length");
            List<TextField> fields = nodes(dialog, ".text-field");
            fields.get(0).setText("1");
            fields.get(1).setText("3");
            fields.get(2).setText("2");
            ((CheckBox) dialog.getScene().getRoot().lookup(".check-box")).setSelected(false);
            button(dialog, "Plot").fire();
            return null;
        });
        information("Plotting histogram");
        Histogram histogram = sheet.getHistograms().get(0);
        // The expected counts over the four classes are 0, 1, 2 and 1.
        assertEquals(Arrays.asList(0, 1, 2, 1), histogram.stream().map(Histogram.Class::getCount).collect(Collectors.toList()));

        // job 42 on the histogram's tab: Manual Range takes bounds split by a comma and a space
        HistogramChart chart = onFx(() -> {
            // The tab content is a VBox whose first child is a SplitPane; its second item is the
            // TabPane of charts.
            TabPane charts = (TabPane) ((SplitPane) ((VBox) GuiMgr.getInstance().getSelectedTab().getContent()).getChildren().get(0)).getItems().get(1);
            // The histogram's chart is taken to be the last tab, the one added for it.
            charts.getSelectionModel().selectLast();
            return (HistogramChart) charts.getSelectionModel().getSelectedItem().getContent();
        });
        for (String axis : new String[]{"X-Axis", "Y-Axis"}) {
            fire(chartItem(chart, "Manual Range", axis));
            Stage input = dialog("Input Required");
            // The same range is typed for both axes, so each axis should end with bounds 2 and 6.
            onFx(() -> { ((TextField) input.getScene().getRoot().lookup(".text-field")).setText("2, 6"); button(input, "OK").fire(); return null; });
        }
        NumberAxis x = (NumberAxis) chart.getXAxis(), y = (NumberAxis) chart.getYAxis();
        assertEquals(Arrays.asList(2d, 6d, 2d, 6d), onFx(() -> Arrays.asList(x.getLowerBound(), x.getUpperBound(), y.getLowerBound(), y.getUpperBound())));
    }

    @Test
    void plotsArithmeticMean() throws Exception {
        Sheet sheet = sheet("mean", new double[]{1, 3}, new double[]{3, 5});
        fire(menuItem("Plot Mean Calculation..."));
        Stage dialog = dialog("Plot Mean Calculation for");
        // Plotting without touching the choice box uses its default, which the next lines expect
        // to be the arithmetic mean.
        onFx(() -> { button(dialog, "Plot").fire(); return null; });
        information("Plotting mean");
        assertEquals("Arithmetic Mean", sheet.getMeans().get(0).getType());
        // Per point: (1 + 3) / 2 = 2 and (3 + 5) / 2 = 4.
        assertEquals(Arrays.asList(2d, 4d), new ArrayList<>(sheet.getMeans().get(0)));
        // Each value lies 1 from its mean (1 and 3 around 2, 3 and 5 around 4), so both deviations
        // are 1.
        assertEquals(Arrays.asList(1d, 1d), new ArrayList<>(sheet.getMeans().get(0).getDeviations()));
    }

    /** A 0 in a series makes the geometric mean 0 at that point. */
    @Test
    void plotsGeometricMeanThroughZero() throws Exception {
        Sheet sheet = sheet("geometric", new double[]{0, 1}, new double[]{4, 9});
        fire(menuItem("Plot Mean Calculation..."));
        Stage dialog = dialog("Plot Mean Calculation for");
        onFx(() -> { TestProgram.<ChoiceBox<String>>nodes(dialog, ".choice-box").get(0).getSelectionModel().select("Geometric Mean"); button(dialog, "Plot").fire(); return null; });
        information("Plotting mean");
        // Per point: sqrt(0 · 4) = 0 and sqrt(1 · 9) = 3.
        assertEquals(Arrays.asList(0d, 3d), new ArrayList<>(sheet.getMeans().get(0)));
    }

    @Test
    void removesAllFittings() throws Exception {
        Sheet sheet = sheet("remove", new double[]{1, 2}, new double[]{3, 4});
        onFx(() -> {
            for (VirtualSeries series : sheet) {
                // Fittings are set directly on the model, so this test needs no fit dialog.
                Fitting fit = new Fitting("a * x + b", new Fitting.Constant[0],
                        new Fitting.Parameter[]{new Fitting.Parameter(1, 0, "a"), new Fitting.Parameter(1, 0, "b")}, 1, 0);
                fit.setWeighting(0, 2);
                series.setFitting(fit);
            }
            return null;
        });
        // fire queues an empty task behind the item, so the removal has run by the time the
        // assertion reads the series, as this test relies on.
        fire(menuItem("Remove All Fittings"));
        assertFalse(onFx(() -> sheet.get(0).hasFitting() || sheet.get(1).hasFitting()));
    }

    // ---- helpers ----

    /** The item of a chart's context menu, the menu opened by a right click as the user does. */
    private static MenuItem chartItem(XYChart<?, ?> chart, String menu, String item) throws Exception {
        // a user right-clicks the chart once it is on the screen
        waitFor(() -> chart.getScene() != null && chart.getScene().getWindow().isShowing());
        return onFx(() -> {
            // A secondary-button release at (10, 10), which the chart is expected to answer by
            // showing its context menu.
            chart.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, 10, 10, 10, 10, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
            // The showing context menu is found among all windows, since the event does not return
            // it.
            ContextMenu context = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
            // The menu is hidden first, as a click on an item would close it, so that the returned
            // item can be fired later.
            context.hide();
            Menu items = (Menu) context.getItems().stream().filter(i -> menu.equals(i.getText())).findFirst().get();
            return items.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get();
        });
    }


    private static Button formulaButton(Stage dialog) {
        // The formula button is the only one found by its graphic's style class; get() fails the
        // test if no such button exists.
        return dialog.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getGraphic() != null && b.getGraphic().getStyleClass().contains("formula-button")).findFirst().get();
    }

    /** Opens the formula picker and chooses a formula from one of its menus. */
    private static void pick(Stage dialog, String menu, String formula) throws Exception {
        // The picker is shown in its own FX task, so that it is already among the showing windows
        // when the next task looks for it.
        onFx(() -> { formulaButton(dialog).fire(); return null; });
        onFx(() -> {
            ContextMenu picker = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .findFirst().get();
            Menu items = (Menu) picker.getItems().stream().filter(i -> menu.equals(i.getText())).findFirst().get();
            items.getItems().stream().filter(i -> formula.equals(i.getText())).findFirst().get().fire();
            // Firing a submenu item programmatically leaves the picker open, so it is hidden here,
            // as a click would do.
            picker.hide();
            return null;
        });
    }

    /** Weights with threshold -3, interval 2 from point 0 and waits until the progress overlay is gone. */
    private static void weigh(Stage dialog, String weight) throws Exception {
        onFx(() -> {
            for (TextField field : TestProgram.<TextField>nodes(dialog, ".text-field")) {
                String tip = field.getTooltip() == null ? "" : field.getTooltip().getText();
                // Fields without a tooltip get an empty tip and so keep their text.
                field.setText(tip.startsWith("Y-value") ? "-3" : tip.startsWith("X-Axis") ? "2" : tip.startsWith("Automatic") ? "0" : field.getText());
            }
            // The threshold field takes -3, the interval field 2 and the start field 0, matching
            // the worked bound in the weights test.
            button(dialog, weight).fire();
            return null;
        });
        // The overlay is a direct child of the dialog's root; its hiding marks the end of the
        // weighting task.
        waitFor(() -> !dialog.getScene().getRoot().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof ProgressOverlay).findFirst().get().isVisible());
    }

    /** Fills the parameter fields with starting values, plots and waits for the result. */
    private static void plot(Stage dialog, String... parameters) throws Exception {
        onFx(() -> {
            // the fields in the grid headed "Parameters:"
            List<TextField> fields = new ArrayList<>();
            for (TextField field : TestProgram.<TextField>nodes(dialog, ".text-field")) {
                // A parameter field is a text field whose parent also holds the Parameters: label,
                // so constants and other fields are skipped.
                if (field.getParent().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof Label && "Parameters:".equals(((Label) n).getText()))) {
                    fields.add(field);
                }
            }
            // Values fill the fields in scene order; more values than fields would throw, and
            // fewer leave the rest as they are.
            for (int i = 0; i < parameters.length; i++) {
                fields.get(i).setText(parameters[i]);
            }
            button(dialog, "Plot").fire();
            return null;
        });
        // The dialog's task reports through an information dialog starting with this text, and the
        // model is read only after it is closed.
        information("Plotting fits");
    }

    private static void assertFit(VirtualSeries series, String formula, double... parameters) throws Exception {
        // The fitting is read on the FX thread, where the dialog's task stored it.
        Fitting fitting = onFx(series::getFitting);
        // The formula must match as text, and the series name labels any failure.
        assertEquals(formula, fitting.getFormula(), series.getName());
        // Only the first parameters.length values are checked, in the order the fitting holds
        // them.
        for (int i = 0; i < parameters.length; i++) {
            assertEquals(parameters[i], fitting.getParameters()[i].getValue(), 1e-6, series.getName());
        }
    }






}
