/*
 * Runs the Series menu and the series table's context menu on sheets shown in the main window. All
 * tests share one project, "Series", opened once before them and closed after them; each test
 * makes its own sheet with TestProgram.sheet, whose series are named A, B, C in order. The helpers
 * reach the selected tab's series table for selecting rows, locate dialogs by title and their
 * controls by style class in lookup order, and read results back through PersistencyMgr on the FX
 * thread. Several jobs end with an information message, which the test awaits before checking the
 * data.
 */
package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.dialog;
import static de.talnoren.nanocalc.TestProgram.fire;
import static de.talnoren.nanocalc.TestProgram.information;
import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.nodes;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.sheet;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static de.talnoren.nanocalc.TestProgram.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.stock.Linear;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Series menu and the series table's context menu, each run on a sheet shown in the main
 * window: the item is fired, its dialog filled in through its controls and confirmed.
 */
class SeriesMenuTest {

    @BeforeAll
    static void open() throws Exception {
        TestProgram.start();
        TestProgram.newProject("Series");
    }

    @AfterAll
    static void close() throws Exception {
        TestProgram.closeProject();
    }

    @Test
    void renamesSelectedAndAllSeries() throws Exception {
        Sheet sheet = sheet("rename", new double[]{1}, new double[]{2}, new double[]{3});
        // Rows 0 and 2 are selected, so B between them must keep its name.
        select(0, 2);
        fire(menuItem("Rename Selected Series"));
        input("Sel");
        assertEquals(Arrays.asList("Sel", "B", "Sel"), names(sheet));
        fire(menuItem("Rename All Series"));
        // Rename All given N0 names the second and third series N1 and N2, one number up per
        // series.
        input("N0");
        // the first number is checked with issue 13's naming item
        assertEquals(Arrays.asList("N1", "N2"), names(sheet).subList(1, 3));
    }

    @Test
    void removesSelectedSeries() throws Exception {
        Sheet sheet = sheet("remove", new double[]{1}, new double[]{2}, new double[]{3});
        select(1);
        fire(menuItem("Remove Selected Series"));
        waitFor(() -> window("Question") != null);
        // The removal happens only after the question is answered with Yes.
        onFx(() -> { button(window("Question"), "Yes").fire(); return null; });
        assertEquals(Arrays.asList("A", "C"), names(sheet));
    }

    @Test
    void copiesSelectedSeriesToAnotherSheet() throws Exception {
        Sheet target = sheet("target", new double[]{9});
        Sheet base = sheet("base", new double[]{1, 2}, new double[]{3, 4});
        select(1);
        fire(menuItem("Copy Selected Series to..."));
        Stage dialog = dialog("Copy Series");
        // The first choice box picks the target sheet; only the selected series B is copied.
        onFx(() -> { choices(dialog).get(0).getSelectionModel().select(target); button(dialog, "Copy").fire(); return null; });
        // The copy arrives in a later event, so the test polls until target holds its own series
        // plus the copy.
        waitFor(() -> target.size() == 2);
        assertEquals("B", target.get(1).getName());
        assertEquals(Arrays.asList(3d, 4d), data(target, target.get(1)));
        // Copying leaves the base sheet with both of its series.
        assertEquals(2, base.size());
    }

    /**
     * Every combination type on y1 = (4, 12, 0), y2 = (2, 3, 5) and on the Linear fits a = 4, b = 0 and
     * a = 2, b = 1: a 0 in the first series is a value like any other.
     */
    @Test
    void combinesSelectedSeriesByEveryType() throws Exception {
        Sheet sheet = sheet("combine", new double[]{4, 12, 0}, new double[]{2, 3, 5});
        fit(sheet.get(0), 4, 0.6);
        fit(sheet.get(1), 2, 0.8);
        // fit gives both fits b = 1; this sets the first fit's b to 0, so the b pair is (0, 1)
        // while the a pair is (4, 2).
        onFx(() -> { sheet.get(0).getFitting().getParameters()[1].setValue(0); return null; });
        // Rows follow the choice box order: mean, harmonic mean, geometric mean, sum, difference,
        // product and quotient, point by point. For example, the harmonic mean of 4 and 2 is
        // 2·4·2/(4+2) = 16/6, and the difference 0 − 5 is −5. The fit parameters are combined the
        // same way: harmonic a = 2·4·2/6 = 8/3, difference b = 0 − 1 = −1.
        double[][] expected = {{3, 7.5, 2.5}, {16d / 6, 4.8, 0}, {Math.sqrt(8), 6, 0}, {6, 15, 5}, {2, 9, -5}, {8, 36, 0}, {2, 4, 0}};
        double[] expectedA = {3, 8d / 3, Math.sqrt(8), 6, 2, 8, 2};
        double[] expectedB = {0.5, 0, 0, 1, -1, 0, 0};
        for (int type = 0; type < expected.length; type++) {
            // Both inputs are selected again before each pass, so each combination uses y1 and y2
            // only.
            select(0, 1);
            fire(menuItem("Combine Selected Series"));
            Stage dialog = dialog("Combine Series of");
            int index = type;
            onFx(() -> { choices(dialog).get(0).getSelectionModel().select(index); button(dialog, "Plot").fire(); return null; });
            information("Combining");
            // Each pass adds its result as the sheet's last series, so the newest is read from the
            // end.
            VirtualSeries combined = sheet.get(sheet.size() - 1);
            assertEquals("Combined", combined.getName());
            List<Double> y = data(sheet, combined);
            assertEquals(expected[type][0], y.get(0), 1e-9, "type " + type);
            assertEquals(expected[type][1], y.get(1), 1e-9, "type " + type);
            assertEquals(expected[type][2], y.get(2), 1e-9, "type " + type);
            assertEquals(expectedA[type], combined.getFitting().getParameters()[0].getValue(), 1e-9, "type " + type);
            assertEquals(expectedB[type], combined.getFitting().getParameters()[1].getValue(), 1e-9, "type " + type);
            // goodness is the arithmetic mean for every type
            assertEquals(0.7, combined.getFitting().getGoodness(), 1e-9, "type " + type);
        }
    }

    @Test
    void manipulatesSelectedAndAllSeries() throws Exception {
        Sheet sheet = sheet("manipulate", new double[]{1, 2}, new double[]{5, 7});
        select(0);
        fire(menuItem("Manipulate Selected Series..."));
        // 2*x+1 maps the first series (1, 2) to (3, 5); the unselected second series stays (5, 7).
        manipulate("2*x+1");
        assertEquals(Arrays.asList(3d, 5d), data(sheet, sheet.get(0)));
        assertEquals(Arrays.asList(5d, 7d), data(sheet, sheet.get(1)));
        fire(menuItem("Manipulate All Series..."));
        // x_0 is the series' first value: (3, 5) − 3 gives (0, 2) and (5, 7) − 5 gives (0, 2).
        manipulate("x-x_0");
        assertEquals(Arrays.asList(0d, 2d), data(sheet, sheet.get(0)));
        assertEquals(Arrays.asList(0d, 2d), data(sheet, sheet.get(1)));
        // The stored average follows the new data: (0 + 2)/2 = 1.
        assertEquals(1d, sheet.get(1).getAverage());
    }

    /** Highlight and shadow are series of the normalized sheet itself, shadow first. */
    @Test
    void normalizesSheetByHighlightAndShadow() throws Exception {
        // A (2, 2) is the shadow and B (12, 22) the highlight; C (7, 12) gives (7−2)/(12−2) = 0.5
        // and (12−2)/(22−2) = 0.5.
        Sheet sheet = sheet("norm", new double[]{2, 2}, new double[]{12, 22}, new double[]{7, 12});
        fire(menuItem("Normalization..."));
        Stage dialog = dialog("Normalization of");
        onFx(() -> {
            // highlight sheet, highlight series, shadow sheet, shadow series
            List<ChoiceBox<Object>> choices = choices(dialog);
            ((CheckBox) dialog.getScene().getRoot().lookupAll(".check-box").toArray()[1]).setSelected(true);
            // Highlight series index 1 is B, and shadow series index 0 is A.
            choices.get(1).getSelectionModel().select(1);
            choices.get(3).getSelectionModel().select(0);
            button(dialog, "Normalize").fire();
            return null;
        });
        information("Normalizing");
        // (y - shadow) / (highlight - shadow), point by point
        assertEquals(Arrays.asList(0d, 0d), data(sheet, sheet.get(0)));
        assertEquals(Arrays.asList(1d, 1d), data(sheet, sheet.get(1)));
        assertEquals(Arrays.asList(0.5, 0.5), data(sheet, sheet.get(2)));
        assertEquals(0.5, sheet.get(2).getAverage(), 1e-9);
    }

    /** Base series are removed where the correlation sheet's series at the same index start inside [2, 6]. */
    @Test
    void correlationRemovesSeriesByFirstPoint() throws Exception {
        // The correlation series start at 1, 4 and 6; with the bounds 2 and 6, the second and
        // third start inside.
        Sheet correlation = sheet("corr", new double[]{1, 9}, new double[]{4, 0}, new double[]{6, 0});
        Sheet base = sheet("base1", new double[]{0}, new double[]{0}, new double[]{0});
        fire(menuItem("Correlation..."));
        Stage dialog = dialog("Correlation for");
        onFx(() -> {
            choices(dialog).get(0).getSelectionModel().select(correlation);
            List<TextField> fields = fields(dialog);
            fields.get(0).setText("2");
            fields.get(1).setText("6");
            List<Toggle> radios = radios(dialog);
            radios.get(0).setSelected(true);
            // Radio buttons are set by position in lookup order, as the dialog lays them out.
            radios.get(3).setSelected(true);
            button(dialog, "Correlate").fire();
            return null;
        });
        information("Correlation");
        // So base loses B and C and keeps only A.
        assertEquals(Arrays.asList("A"), names(base));
        // The correlation sheet itself keeps all three series.
        assertEquals(3, correlation.size());
    }

    /** Base series are removed where the Linear fit of the correlation sheet's series has a outside [0, 6]. */
    @Test
    void parameterCorrelationRemovesSeriesByFitParameter() throws Exception {
        // The fits get a = 1, 9 and −1; only a = 1 lies within [0, 6], so only A is kept in the
        // base sheet.
        Sheet correlation = sheet("pcorr", new double[]{0}, new double[]{0}, new double[]{0});
        fit(correlation.get(0), 1, 0);
        fit(correlation.get(1), 9, 0);
        fit(correlation.get(2), -1, 0);
        Sheet base = sheet("base2", new double[]{0}, new double[]{0}, new double[]{0});
        fire(menuItem("Parameter Correlation... (Exp.)"));
        Stage dialog = dialog("Parameter Correlation for");
        onFx(() -> {
            // sheet, parameter class, parameter
            List<ChoiceBox<Object>> choices = choices(dialog);
            choices.get(0).getSelectionModel().select(correlation);
            // The parameter class is chosen by index, the parameter by its name "a".
            choices.get(1).getSelectionModel().select(1);
            choices.get(2).getSelectionModel().select("a");
            List<TextField> fields = fields(dialog);
            fields.get(0).setText("0");
            fields.get(1).setText("6");
            radios(dialog).get(1).setSelected(true);
            button(dialog, "Correlate").fire();
            return null;
        });
        information("Correlation");
        assertEquals(Arrays.asList("A"), names(base));
    }

    @Test
    void selectsAllInvertsAndFilters() throws Exception {
        sheet("filter", new double[]{1, 3}, new double[]{5, 7}, new double[]{4, 6});
        fire(contextItem("Select All"));
        // Select All selects every row of the three series.
        assertEquals(Arrays.asList(0, 1, 2), selected());
        select(0);
        fire(contextItem("Invert Selection"));
        // Inverting a selection of row 0 leaves rows 1 and 2.
        assertEquals(Arrays.asList(1, 2), selected());
        // averages 2, 6, 5: "\u2265 6" leaves only the second selected
        fire(contextItem("Filter"));
        Stage dialog = dialog("Filter");
        onFx(() -> {
            // class, parameter, comparator
            List<ChoiceBox<Object>> choices = choices(dialog);
            choices.get(0).getSelectionModel().select(0);
            choices.get(1).getSelectionModel().select(3);
            choices.get(2).getSelectionModel().select(2);
            fields(dialog).get(0).setText("6");
            ((CheckBox) dialog.getScene().getRoot().lookup(".check-box")).setSelected(false);
            button(dialog, "Filter").fire();
            return null;
        });
        // Of averages 2, 6 and 5 only the second reaches 6.
        assertEquals(Arrays.asList(1), selected());
    }

    // ---- helpers ----


    private static void fit(VirtualSeries series, double a, double goodness) throws Exception {
        onFx(() -> {
            // A Linear fit with no constants, the given a and b fixed at 1; callers change b
            // afterwards when they need another value.
            Fitting fit = new Fitting(new Linear().getExpression(), new Fitting.Constant[0],
                    new Fitting.Parameter[]{new Fitting.Parameter(a, 0, "a"), new Fitting.Parameter(1, 0, "b")}, goodness, 0.1);
            fit.setWeighting(0, 1);
            series.setFitting(fit);
            return null;
        });
    }

    private static TableView<VirtualSeries> table() {
        // the split pane's items become its children only once it is skinned
        VBox content = (VBox) GuiMgr.getInstance().getSelectedTab().getContent();
        // The table is the first item of the split pane, which is the first child of the selected
        // tab's VBox.
        return (TableView<VirtualSeries>) ((SplitPane) content.getChildren().get(0)).getItems().get(0);
    }

    private static void select(int... rows) throws Exception {
        onFx(() -> {
            // Clearing first keeps rows from an earlier selection from staying selected.
            table().getSelectionModel().clearSelection();
            // −1 is no row, so only the rows passed in are selected.
            table().getSelectionModel().selectIndices(-1, rows);
            return null;
        });
    }

    private static List<Integer> selected() throws Exception {
        // A copy is taken on the FX thread so the list no longer changes once it is returned.
        return onFx(() -> new ArrayList<>(table().getSelectionModel().getSelectedIndices()));
    }

    private static List<String> names(Sheet sheet) throws Exception {
        return onFx(() -> sheet.stream().map(VirtualSeries::getName).collect(Collectors.toList()));
    }

    private static List<Double> data(Sheet sheet, VirtualSeries series) throws Exception {
        // Series values are kept by PersistencyMgr per sheet, not in the VirtualSeries, so they
        // are fetched from there.
        return onFx(() -> new ArrayList<>(PersistencyMgr.getInstance().getSeries(sheet, series)));
    }


    private static MenuItem contextItem(String text) throws Exception {
        // A missing item fails the test with its text named rather than with a bare exception.
        return onFx(() -> table().getContextMenu().getItems().stream().filter(i -> text.equals(i.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no context item " + text)));
    }



    /** Answers the text input dialog. */
    private static void input(String text) throws Exception {
        // The dialog is found by its title, then its only text field is filled and OK pressed.
        Stage dialog = dialog("Input Required");
        onFx(() -> {
            ((TextField) dialog.getScene().getRoot().lookup(".text-field")).setText(text);
            button(dialog, "OK").fire();
            return null;
        });
    }



    private static void manipulate(String expression) throws Exception {
        Stage dialog = dialog("Data Manipulation for");
        onFx(() -> {
            // The expression goes into the dialog's first text field.
            fields(dialog).get(0).setText(expression);
            button(dialog, "Manipulate").fire();
            return null;
        });
        // The job ends with a "Manipulating" message, which must appear before the data is read.
        information("Manipulating");
    }

    private static List<ChoiceBox<Object>> choices(Stage dialog) {
        // The nodes come in lookup order, and the element type is only what the caller assumes.
        return nodes(dialog, ".choice-box");
    }

    private static List<TextField> fields(Stage dialog) {
        return nodes(dialog, ".text-field");
    }

    private static List<Toggle> radios(Stage dialog) {
        return nodes(dialog, ".radio-button");
    }

}
