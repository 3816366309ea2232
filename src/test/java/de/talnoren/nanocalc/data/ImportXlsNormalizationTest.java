package de.talnoren.nanocalc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job of the Normalization dialog, through the DataMgr call it makes, in a project without a
 * main window.
 */
class ImportXlsNormalizationTest {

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
    void normalizesEverySeriesByHighlightAndShadow() throws Exception {
        // highlight and shadow are series of the normalized sheet itself, shadow first
        Sheet sheet = new Sheet("norm");
        PersistencyMgr.getInstance().addSheet(sheet);
        VirtualSeries shadow = new VirtualSeries("shadow");
        VirtualSeries highlight = new VirtualSeries("highlight");
        VirtualSeries data = new VirtualSeries("data");
        sheet.addAll(shadow, highlight, data);
        PersistencyMgr.getInstance().updateSeries(sheet, shadow, new ArrayList<>(Arrays.asList(2.0, 2.0)));
        PersistencyMgr.getInstance().updateSeries(sheet, highlight, new ArrayList<>(Arrays.asList(12.0, 22.0)));
        PersistencyMgr.getInstance().updateSeries(sheet, data, new ArrayList<>(Arrays.asList(7.0, 12.0)));

        // copies of the cached lists, as the dialog passes them
        List<Double> highlightCopy = new ArrayList<>(PersistencyMgr.getInstance().getSeries(sheet, highlight));
        List<Double> shadowCopy = new ArrayList<>(PersistencyMgr.getInstance().getSeries(sheet, shadow));
        DataMgr.getInstance().normalizeData(sheet, highlightCopy, shadowCopy).run();
        flushFx();

        // (y - shadow) / (highlight - shadow), point by point
        assertEquals(Arrays.asList(0.0, 0.0), PersistencyMgr.getInstance().getSeries(sheet, shadow));
        assertEquals(Arrays.asList(1.0, 1.0), PersistencyMgr.getInstance().getSeries(sheet, highlight));
        assertEquals(Arrays.asList(0.5, 0.5), PersistencyMgr.getInstance().getSeries(sheet, data));
        assertEquals(0.5, data.getAverage(), 1e-9);
    }
}
