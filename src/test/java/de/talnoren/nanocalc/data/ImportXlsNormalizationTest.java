package de.talnoren.nanocalc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job of the ImportXls dialog, through the DataMgr call it makes (the Normalization dialog is
 * tested in gui.SeriesMenuTest).
 */
class ImportXlsNormalizationTest {

    @TempDir
    static Path projectDir;

    @BeforeAll
    static void openProject() throws Exception {
        TestProgram.start();
        TestProgram.newProject("Test");
        assertTrue(PersistencyMgr.getInstance().hasProject());
    }

    /** Waits until the FX thread has run everything posted so far. */
    private static void flushFx() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    void importsXlsWorksheetAsNewSheet() throws Exception {
        // x in column 0, names in line 0, as with both check boxes of the dialog ticked
        File xls = projectDir.resolve("run_01.xls").toFile();
        WritableWorkbook out = Workbook.createWorkbook(xls);
        WritableSheet ws = out.createSheet("Run", 0);
        String[][] cells = {{"t", "A", "B"}, {"1", "4", "40"}, {"2", "5", "50"}, {"3", "6", "60"}};
        for (int line = 0; line < cells.length; line++) {
            for (int column = 0; column < 3; column++) {
                ws.addCell(line == 0 ? new Label(column, line, cells[line][column])
                        : new jxl.write.Number(column, line, Double.parseDouble(cells[line][column])));
            }
        }
        out.write();
        out.close();

        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = new Sheet("run 01", "length", "m", "time", "s", 0, 0);
        DataMgr.getInstance().importXlsAsSheet(0, 2, 0, 3, "S000", true, true, sheet, book.getSheet("Run")).run();
        flushFx();

        assertTrue(PersistencyMgr.getInstance().getProject().contains(sheet));
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), sheet.getXAxis());
        assertEquals(2, sheet.size());
        assertEquals("A", sheet.get(0).getName());
        assertEquals("B", sheet.get(1).getName());
        assertEquals(Arrays.asList(4.0, 5.0, 6.0), PersistencyMgr.getInstance().getSeries(sheet, sheet.get(0)));
        assertEquals(Arrays.asList(40.0, 50.0, 60.0), PersistencyMgr.getInstance().getSeries(sheet, sheet.get(1)));
    }
}
