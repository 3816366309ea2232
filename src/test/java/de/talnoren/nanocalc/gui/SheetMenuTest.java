package de.talnoren.nanocalc.gui;

import static de.talnoren.nanocalc.TestProgram.button;
import static de.talnoren.nanocalc.TestProgram.dialog;
import static de.talnoren.nanocalc.TestProgram.fire;
import static de.talnoren.nanocalc.TestProgram.menuItem;
import static de.talnoren.nanocalc.TestProgram.onFx;
import static de.talnoren.nanocalc.TestProgram.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils.Separator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import jfxtras.scene.control.ListSpinner;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the Sheet menu, the tab menu and the CSV/XLS import dialogs, fired from the main
 * window's menus; the dialogs are driven through their controls.
 */
class SheetMenuTest {

    @TempDir
    static Path dir;

    private static File project;

    @BeforeAll
    static void openProject() throws Exception {
        TestProgram.start();
        project = TestProgram.newProject("Sheets");
    }

    @AfterAll
    static void close() throws Exception {
        TestProgram.closeProject();
    }

    @Test
    void newSheet() throws Exception {
        fire(menuItem("New Sheet..."));
        Stage d = dialog("New Sheet");
        onFx(() -> {
            ((TextField) field(d, "sheetNameField")).setText("Empty");
            ((TextField) field(d, "stepSizeField")).setText("0.5");
            ((TextField) field(d, "offsetField")).setText("2");
            button(d, "Create").fire();
            return null;
        });
        waitFor(() -> sheet("Empty") != null);
        Sheet sheet = sheet("Empty");
        assertEquals(0.5, sheet.getStepSize());
        assertEquals(2, sheet.getOffset());
        assertSame(sheet, onFx(() -> GuiMgr.getInstance().getSelectedTab().getSheet()));
    }

    @Test
    void renameCopyAndRemoveSheet() throws Exception {
        Sheet sheet = tab("Old", 1, 0, 1.0, 2.0);
        Platform.runLater(() -> GuiMgr.getInstance().getSelectedTab().getContextMenu().getItems().stream()
                .filter(item -> "Rename".equals(item.getText())).findFirst().get().fire());
        answer("Input Required", "OK", "New");
        waitFor(() -> "New".equals(sheet.getName()));

        fire(menuItem("Copy Sheet"));
        waitFor(() -> sheet("Copy of New") != null && GuiMgr.getInstance().getSelectedTab().getSheet() == sheet("Copy of New"));
        Sheet copy = sheet("Copy of New");
        assertEquals(Arrays.asList(1.0, 2.0), data(copy, 0));

        fire(menuItem("Remove Sheet"));
        answer("Question", "Yes", null);
        waitFor(() -> sheet("Copy of New") == null && GuiMgr.getInstance().getSelectedTab().getSheet() == sheet);
    }

    /** Issue 16: of two empty sheets the second is removed; the first, filled by an import, keeps its series after reopening. */
    @Test
    void removeSecondOfTwoEmptySheets() throws Exception {
        Sheet first = tab("E1", 1, 0);
        tab("E2", 1, 0);
        fire(menuItem("Remove Sheet"));
        answer("Question", "Yes", null);
        waitFor(() -> GuiMgr.getInstance().getSelectedTab().getSheet() == first);
        onFx(() -> null); // the project drops the sheet in a later FX event
        assertNull(sheet("E2"));
        assertSame(first, sheet("E1"));

        fire(menuItem("Add CSV Data..."));
        Stage d = dialog("Add CSV Data to");
        onFx(() -> {
            ((ChoiceBox<Separator>) field(d, "columnSepField")).setValue(Separator.BACKSLASH);
            ((ChoiceBox<Separator>) field(d, "decimalSepField")).setValue(Separator.PERIOD);
            ((CheckBox) field(d, "namingBox")).setSelected(true);
            return null;
        });
        load(d, Files.write(dir.resolve("e1.csv"), Arrays.asList("A\\B", "1\\2", "3\\4")).toFile());
        onFx(() -> {
            button(d, "Import").fire();
            return null;
        });
        waitFor(() -> first.size() == 2);
        TestProgram.closeProject();
        onFx(() -> {
            GuiMgr.getInstance().loadFile(project);
            return null;
        });
        waitFor(() -> PersistencyMgr.getInstance().hasProject() && sheet("E1") != null);
        assertEquals(Arrays.asList(2.0, 4.0), data(sheet("E1"), 1));
    }

    @Test
    void mergeSheets() throws Exception {
        Sheet target = tab("Target", 1, 0, 7.0);
        Sheet base = tab("Base", 1, 0, 3.0);
        merge(target);
        waitFor(() -> sheet("Base") == null && target.size() == 2);
        assertEquals(Arrays.asList(3.0), data(target, 1));
    }

    /** Issue 16: a sheet merged into itself stays without an exception; an empty sheet merged into another is the one removed. */
    @Test
    void mergeIntoItselfAndEmptySheet() throws Exception {
        Sheet target = tab("Data", 1, 0, 5.0);
        Sheet other = tab("M2", 1, 0);
        Sheet base = tab("M3", 1, 0);
        List<Throwable> errors = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = onFx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
            return null;
        });
        try {
            merge(base);
            merge(target);
            waitFor(() -> sheet("M3") == null);
        } finally {
            onFx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(handler);
                return null;
            });
        }
        assertEquals(new ArrayList<>(), errors);
        assertSame(other, sheet("M2"));
        assertEquals(1, target.size());
    }

    /**
     * Backslash-separated (issue 13 item 6), named by a line of fewer than five series; x spaced by 2 gives step 2 (item 4).
     * Opened with Tab, which splits no line, the dialog stays usable (issue 17 item 3); the names come from From Line 1,
     * below a comment line (issue 17 item 2).
     */
    @Test
    void importCsvAsNewSheet() throws Exception {
        File csv = Files.write(dir.resolve("run_01.csv"), Arrays.asList("# bench 3", "t\\A\\B", "10\\4\\40", "12\\5\\50", "14\\6\\60")).toFile();
        fire(menuItem("Import CSV File..."));
        Stage d = dialog("Import CSV File");
        onFx(() -> {
            ((ChoiceBox<Separator>) field(d, "columnSepField")).setValue(Separator.TAB);
            ((ChoiceBox<Separator>) field(d, "decimalSepField")).setValue(Separator.PERIOD);
            ((CheckBox) field(d, "xAxisBox")).setSelected(true);
            ((CheckBox) field(d, "namingBox")).setSelected(true);
            return null;
        });
        load(d, csv);
        assertFalse(onFx(() -> ((Node) field(d, "overlay")).isVisible()));
        change(d, () -> ((ChoiceBox<Separator>) field(d, "columnSepField")).setValue(Separator.BACKSLASH));
        change(d, () -> ((ListSpinner<Integer>) field(d, "fromLineSpinner")).setValue(1));
        assertEquals("B", onFx(() -> ((TableView<?>) field(d, "preview")).getColumns().get(2).getText()));
        pressImport(d, csv);
        Sheet sheet = sheet("run 01");
        assertEquals(10, sheet.getOffset());
        assertEquals(2, sheet.getStepSize());
        assertEquals("B", sheet.get(1).getName());
        assertEquals(Arrays.asList(40.0, 50.0, 60.0), data(sheet, 1));
    }

    /** Values with several decimals arrive exactly (issue 17 item 1); names come from From Line 1 (item 2). */
    @Test
    void importXlsAsNewSheet() throws Exception {
        File xls = xls("run_02.xls", new String[][] {{"Run 2"}, {"t", "A", "B"}, {"0", "-0.5", "0.0004"}, {"0.0001", "0.123456", "0.0012"},
            {"0.0002", "2.718281828", "0.00049"}});
        fire(menuItem("Import XLS File..."));
        Stage d = dialog("Import XLS File");
        onFx(() -> {
            ((CheckBox) field(d, "xAxisBox")).setSelected(true);
            ((CheckBox) field(d, "namingBox")).setSelected(true);
            return null;
        });
        load(d, xls);
        range(d, 4, 2);
        change(d, () -> ((ListSpinner<Integer>) field(d, "fromLineSpinner")).setValue(1));
        pressImport(d, xls);
        Sheet sheet = sheet("run 02");
        assertEquals(Arrays.asList(0.0, 0.0001, 0.0002), sheet.getXAxis());
        assertEquals(0.0001, sheet.getStepSize());
        assertEquals("A", sheet.get(0).getName());
        assertEquals("B", sheet.get(1).getName());
        assertEquals(Arrays.asList(-0.5, 0.123456, 2.718281828), data(sheet, 0));
        assertEquals(Arrays.asList(0.0004, 0.0012, 0.00049), data(sheet, 1));
    }

    /**
     * Backslash-separated with names, fewer than five series (item 6); preview x is step·n + offset (item 7).
     * Opened with Tab, which splits no line, the dialog stays usable (issue 17 item 3). A file picked while a long one
     * is still read is the one previewed and imported (issue 32).
     */
    @Test
    void addCsvToSheet() throws Exception {
        Sheet sheet = tab("Add CSV", 2, 10);
        File csv = Files.write(dir.resolve("add.csv"), Arrays.asList("A\\B", "1\\2", "3\\4")).toFile();
        fire(menuItem("Add CSV Data..."));
        Stage d = dialog("Add CSV Data to");
        onFx(() -> {
            ((ChoiceBox<Separator>) field(d, "columnSepField")).setValue(Separator.TAB);
            ((ChoiceBox<Separator>) field(d, "decimalSepField")).setValue(Separator.PERIOD);
            ((CheckBox) field(d, "namingBox")).setSelected(true);
            return null;
        });
        load(d, csv);
        assertFalse(onFx(() -> ((Node) field(d, "overlay")).isVisible()));
        File big = Files.write(dir.resolve("big.csv"), Collections.nCopies(200000, "5\\6")).toFile();
        onFx(() -> {
            ((TextField) field(d, "pathField")).setText(big.getPath());
            return null;
        });
        waitFor(() -> ((Task<?>) field(d, "progress")).getState() != Worker.State.READY);
        change(d, () -> ((TextField) field(d, "pathField")).setText(csv.getPath()));
        change(d, () -> ((ChoiceBox<Separator>) field(d, "columnSepField")).setValue(Separator.BACKSLASH));
        assertEquals(Arrays.asList(Arrays.asList(10.0, 1.0, 2.0), Arrays.asList(12.0, 3.0, 4.0)), onFx(() -> new ArrayList<>((List<?>) field(d, "previewList"))));
        onFx(() -> {
            button(d, "Import").fire();
            return null;
        });
        waitFor(() -> sheet.size() == 2);
        assertEquals("A", sheet.get(0).getName());
        assertEquals(Arrays.asList(1.0, 3.0), data(sheet, 0));
        assertEquals(Arrays.asList(2.0, 4.0), data(sheet, 1));
    }

    /**
     * Values with several decimals arrive exactly (issue 17 item 1). A one-column worksheet leaves the dialog usable,
     * and Import answers with the range message (issue 23). A file picked while a long worksheet is measured is loaded (issue 32).
     */
    @Test
    void addXlsToSheet() throws Exception {
        Sheet sheet = tab("Add XLS", 1, 0);
        File xls = xls("add.xls", new String[][] {{"A", "B"}, {"1", "2"}, {"3", "4"}}, new String[][] {{"C"}, {"1"}, {"2"}, {"3"}},
            Collections.nCopies(30000, new String[] {"1"}).toArray(new String[0][]));
        File xls2 = xls("add2.xls", new String[][] {{"A", "B", "C"}, {"1234.5678", "0.0031", "5"}, {"-7.0001", "0.00049", "6"}});
        fire(menuItem("Add XLS Data..."));
        Stage d = dialog("Add XLS Data to");
        onFx(() -> {
            ((CheckBox) field(d, "namingBox")).setSelected(true);
            return null;
        });
        load(d, xls);
        range(d, 2, 1);
        change(d, () -> ((ChoiceBox<String>) field(d, "xlsSheetField")).setValue("Run 2"));
        range(d, 3, 0);
        Platform.runLater(() -> button(d, "Import").fire());
        TestProgram.information("Starting column index has to be less than ending column index.");
        onFx(() -> {
            ((ChoiceBox<String>) field(d, "xlsSheetField")).setValue("Run 3");
            return null;
        });
        waitFor(() -> ((Task<?>) field(d, "progress")).getState() != Worker.State.READY);
        onFx(() -> {
            ((TextField) field(d, "pathField")).setText(xls2.getPath());
            return null;
        });
        range(d, 2, 2);
        onFx(() -> {
            button(d, "Import").fire();
            return null;
        });
        waitFor(() -> sheet.size() == 3);
        assertEquals("B", sheet.get(1).getName());
        assertEquals(Arrays.asList(1234.5678, -7.0001), data(sheet, 0));
        assertEquals(Arrays.asList(0.0031, 0.00049), data(sheet, 1));
    }



    /** Merges the selected sheet into target through Sheet→Merge Sheets. */
    private static void merge(Sheet target) throws Exception {
        fire(menuItem("Merge Sheets"));
        Stage d = dialog("Merge Sheets");
        onFx(() -> {
            ((ChoiceBox<Sheet>) field(d, "sheetField")).setValue(target);
            button(d, "Merge").fire();
            return null;
        });
    }

    /** Types text (if any) into the dialog's field and presses its button. */
    private static void answer(String title, String buttonText, String text) throws Exception {
        Stage w = dialog(title);
        onFx(() -> {
            if (text != null) {
                ((TextField) w.getScene().getRoot().lookup(".text-field")).setText(text);
            }
            button(w, buttonText).fire();
            return null;
        });
    }

    /**
     * Types the path once no preview runs, its last key while the path before it is still read (issue 32), and waits
     * until Import is enabled.
     */
    private static void load(Stage d, File file) throws Exception {
        waitFor(() -> idle(d));
        onFx(() -> {
            ((ListSpinner<Integer>) field(d, "fromLineSpinner")).setValue(0);
            ((ListSpinner<Integer>) field(d, "fromColumnSpinner")).setValue(0);
            return null;
        });
        waitFor(() -> idle(d));
        onFx(() -> {
            ((TextField) field(d, "pathField")).setText(file.getPath().substring(0, file.getPath().length() - 1));
            ((TextField) field(d, "pathField")).setText(file.getPath());
            return null;
        });
        waitFor(() -> idle(d) && !((Button) field(d, "importButton")).isDisabled());
    }

    /** Changes controls as the user does and waits until the preview it starts is done and Import is enabled. */
    private static void change(Stage d, Runnable change) throws Exception {
        onFx(() -> {
            change.run();
            return null;
        });
        waitFor(() -> idle(d) && !((Button) field(d, "importButton")).isDisabled());
    }

    /** Presses Import and waits for the tab of the sheet named after the file. */
    private static void pressImport(Stage d, File file) throws Exception {
        onFx(() -> {
            button(d, "Import").fire();
            return null;
        });
        String name = file.getName().replaceAll("\\..*", "").replace('_', ' ');
        waitFor(() -> GuiMgr.getInstance().getSelectedTab().getSheet().getName().equals(name));
    }

    /** Waits until the worksheet is read: the overlay gone, To Line and To Column showing its last indexes. */
    private static void range(Stage d, int toLine, int toColumn) throws Exception {
        waitFor(() -> idle(d) && !((Node) field(d, "overlay")).isVisible()
                && ((ListSpinner<Integer>) field(d, "toLineSpinner")).getValue() == toLine
                && ((ListSpinner<Integer>) field(d, "toColumnSpinner")).getValue() == toColumn);
    }

    /** The task has ended on its thread and its end (succeeded() and the like) has run on the FX thread. */
    private static boolean idle(Stage d) {
        Task<?> task = field(d, "progress");
        return task == null || task.isDone() && task.getState().compareTo(Worker.State.SUCCEEDED) >= 0;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Sheet sheet(String name) {
        return PersistencyMgr.getInstance().getProject().stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    private static List<Double> data(Sheet sheet, int index) {
        return PersistencyMgr.getInstance().getSeries(sheet, sheet.get(index));
    }

    /** A selected sheet tab, with one series when values are given. */
    private static Sheet tab(String name, double step, double offset, Double... values) throws Exception {
        Sheet sheet = new Sheet(name, "length", "m", "time", "s", step, offset);
        return onFx(() -> {
            PersistencyMgr.getInstance().addSheet(sheet);
            if (values.length > 0) {
                VirtualSeries series = new VirtualSeries("S");
                FormulaUtils.createSeriesMeta(series, Arrays.asList(values));
                sheet.add(series);
                PersistencyMgr.getInstance().updateSeries(sheet, series, new ArrayList<>(Arrays.asList(values)));
            }
            GuiMgr.getInstance().addTab(sheet);
            return sheet;
        });
    }

    /** An XLS file of worksheets "Run", "Run 2", ..., whose numbers are number cells and other texts labels. */
    private static File xls(String name, String[][]... sheets) throws Exception {
        File file = dir.resolve(name).toFile();
        WritableWorkbook out = Workbook.createWorkbook(file);
        for (int i = 0; i < sheets.length; i++) {
            String[][] cells = sheets[i];
            WritableSheet ws = out.createSheet(i == 0 ? "Run" : "Run " + (i + 1), i);
            for (int line = 0; line < cells.length; line++) {
                for (int column = 0; column < cells[line].length; column++) {
                    ws.addCell(!cells[line][column].matches("[-.0-9]+") ? new Label(column, line, cells[line][column])
                            : new jxl.write.Number(column, line, Double.parseDouble(cells[line][column])));
                }
            }
        }
        out.write();
        out.close();
        return file;
    }
}
