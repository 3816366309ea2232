/*
 * Exercises the export calls of PersistencyMgr on one sheet built in a new project: the sheet as
 * CSV and as XLS, the series parameters, the histograms and the means. Each call returns a
 * runnable that runs on the test thread and writes into a temporary folder, and the test reads the
 * file back. Values in the CSV files are separated by tabs, and numbers are compared as f()
 * formats them. The histogram and mean tests put their data on the shared sheet first, on the FX
 * thread.
 */
package de.talnoren.nanocalc.io;

import static de.talnoren.nanocalc.TestProgram.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Mean;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.GuiUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Workbook;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File→Export: each menu item hands the file its chooser returns to a PersistencyMgr export of
 * the selected sheet; these tests hand a file to the same call. The sheet has x = 1, 1.5 and the
 * series A = (1, 2.5), B = (4).
 */
class ExportTest {

    @TempDir
    Path dir;

    private static Sheet sheet;

    /**
     * The sheet joins the project before its series get their values and are added to it; all of
     * this runs on the FX thread.
     */
    @BeforeAll
    static void open() throws Exception {
        TestProgram.start();
        TestProgram.newProject("Export");
        sheet = onFx(() -> {
            // Step size 0.5 and offset 1 give the x values 1 and 1.5 of the two data rows.
            Sheet s = new Sheet("Run", "time", "s", "length", "m", 0.5, 1);
            PersistencyMgr.getInstance().addSheet(s);
            series(s, "A", 1d, 2.5);
            series(s, "B", 4d);
            return s;
        });
    }

    @AfterAll
    static void close() throws Exception {
        TestProgram.closeProject();
    }

    @Test
    void exportsSheetAsCsv() throws Exception {
        PersistencyMgr.getInstance().exportSheetAsCsv(sheet, dir.resolve("run").toFile()).run();
        // the extension is added; a shorter series leaves its cells empty
        List<String> lines = Files.readAllLines(dir.resolve("run.csv"));
        // A header and one line per x value, two lines because A has two values.
        assertEquals(3, lines.size());
        assertEquals("time in s\tA\tB", lines.get(0));
        assertEquals(String.join("\t", f(1), f(1), f(4)), lines.get(1));
        assertEquals(String.join("\t", f(1.5), f(2.5), ""), lines.get(2));
    }

    @Test
    void exportsSheetAsXls() throws Exception {
        PersistencyMgr.getInstance().exportSheetAsXls(sheet, dir.resolve("run").toFile()).run();
        // The workbook sheet carries the sheet's name "Run"; jxl's getCell takes the column first,
        // then the row, so (0, 2) is the x of the second data row.
        jxl.Sheet xls = Workbook.getWorkbook(dir.resolve("run.xls").toFile()).getSheet("Run");
        assertEquals("time in s", xls.getCell(0, 0).getContents());
        assertEquals("A", xls.getCell(1, 0).getContents());
        assertEquals("B", xls.getCell(2, 0).getContents());
        assertEquals(1.5, ((jxl.NumberCell) xls.getCell(0, 2)).getValue());
        assertEquals(2.5, ((jxl.NumberCell) xls.getCell(1, 2)).getValue());
        assertEquals(4.0, ((jxl.NumberCell) xls.getCell(2, 1)).getValue());
        // Column B holds only its header and its one value, so the missing second value adds no
        // cell.
        assertEquals(2, xls.getColumn(2).length);
    }

    @Test
    void exportsSeriesParameters() throws Exception {
        PersistencyMgr.getInstance().exportParameters(sheet, dir.resolve("param.csv").toFile()).run();
        List<String> lines = Files.readAllLines(dir.resolve("param.csv"));
        assertEquals("Name\tSize\tMinimum\tMaximum\tRange\tAverage\tDeviation", lines.get(0));
        String[] a = lines.get(1).split("\t");
        // Only the first six fields are checked: A has size 2, minimum 1, maximum 2.5, range 1.5
        // and average 1.75; the deviation is left out.
        assertArrayEquals(new String[]{"A", f(2), f(1), f(2.5), f(1.5), f(1.75)}, Arrays.copyOf(a, 6));
        assertEquals("B", lines.get(2).split("\t")[0]);
    }

    @Test
    void exportsHistograms() throws Exception {
        // Two histograms, written side by side with three columns each; the second has only one
        // class, so its cells in the second row stay empty.
        onFx(() -> sheet.getHistograms().setAll(
                new Histogram(List.of(new Histogram.Class(0, 2, 1), new Histogram.Class(2, 4, 0)), "Default Histogram", "average"),
                new Histogram(List.of(new Histogram.Class(1, 5, 2)), "Default Histogram", "minimum")));
        PersistencyMgr.getInstance().exportHistograms(sheet, dir.resolve("histo.csv").toFile()).run();
        List<String> lines = Files.readAllLines(dir.resolve("histo.csv"));
        assertEquals("Lower Bound #0\tUpper Bound #0\tClass Count #0\tLower Bound #1\tUpper Bound #1\tClass Count #1", lines.get(0));
        assertEquals(String.join("\t", f(0), f(2), f(1), f(1), f(5), f(2)), lines.get(1));
        assertEquals(String.join("\t", f(2), f(4), f(0), "", "", ""), lines.get(2));
    }

    @Test
    void exportsMeanSeries() throws Exception {
        // One mean with values 2.5 and 2.5 and errors 1.5 and 0 gives the columns x, Mean #0 and
        // Errors #0, one row per x value.
        onFx(() -> sheet.getMeans().setAll(new Mean(List.of(2.5, 2.5), List.of(1.5, 0d), "Arithmetic Mean")));
        PersistencyMgr.getInstance().exportMeans(sheet, dir.resolve("mean.csv").toFile()).run();
        List<String> lines = Files.readAllLines(dir.resolve("mean.csv"));
        assertEquals("time in s\tMean #0\tErrors #0", lines.get(0));
        assertEquals(String.join("\t", f(1), f(2.5), f(1.5)), lines.get(1));
        assertEquals(String.join("\t", f(1.5), f(2.5), f(0)), lines.get(2));
    }

    /**
     * Metadata is made from the values, the values are stored under the series through
     * PersistencyMgr, and only then is the series added to the sheet.
     */
    private static void series(Sheet s, String name, Double... y) {
        VirtualSeries series = new VirtualSeries(name);
        FormulaUtils.createSeriesMeta(series, List.of(y));
        PersistencyMgr.getInstance().updateSeries(s, series, new ArrayList<>(List.of(y)));
        s.add(series);
    }

    /** A number as the exports write it. */
    private static String f(double d) {
        // The exports write a plain hyphen for negative numbers, so the minus sign the format may
        // produce is swapped for one.
        return GuiUtils.getDoubleFormat().format(d).replace("−", "-");
    }
}
