/*
 * Converts files of the older PNANO format into projects. writePnano and write build an old
 * nanocalc.entity project and store it as gzip-compressed UTF-8 XML through XStream, and
 * GuiMgr.convertPnano is then called on the FX thread. Conversion goes on in the background, so
 * each test polls the project until the expected sheets and series are in place before checking
 * names, axis settings, stored values and converted fittings. The tests cover converting with no
 * project open, converting into an open empty project, and giving each of many sheets its own id;
 * each test closes its project at the end.
 */
package de.talnoren.nanocalc.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;

import static de.talnoren.nanocalc.TestProgram.onFx;

import de.talnoren.nanocalc.TestProgram;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import nanocalc.data.functions.Linear;
import nanocalc.entity.Series;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyTest {

    @TempDir
    Path dir;

    /**
     * File→Convert PNANO with no project open: a new project is created in the file's folder and
     * the file is converted into it; Export Fittings then writes each fitting with its range.
     */
    @Test
    void convertsPnanoIntoNewProjectAndExportsFittings() throws Exception {
        File pnano = writePnano(dir.resolve("old.pnano").toFile());
        TestProgram.start();
        onFx(() -> {
            // Closing any open project first makes convertPnano take its path without a project,
            // where it creates one in the file's folder.
            PersistencyMgr.getInstance().closeProject();
            GuiMgr.getInstance().convertPnano(pnano);
            return null;
        });

        // the last series of the last sheet is converted last
        long end = System.currentTimeMillis() + 20000;
        // A wait of its own with a 20 second limit, checked on the FX thread every 50 ms, because
        // the project stays null until conversion creates it; waitFor in the tests below can skip
        // that null check since a project is open there.
        while (!onFx(() -> {
            Project p = PersistencyMgr.getInstance().getProject();
            return p != null && p.size() == 2 && p.get(1).size() == 1 && p.get(1).get(0).getSize() == 2;
        })) {
            assertTrue(System.currentTimeMillis() < end, "PNANO file not converted");
            Thread.sleep(50);
        }

        Project project = onFx(() -> PersistencyMgr.getInstance().getProject());
        // The project takes the old project's name and the folder that holds the PNANO file.
        assertEquals("Old", project.getName());
        assertEquals(dir.toFile().getAbsolutePath(), PersistencyMgr.getInstance().getProjectPath());
        Sheet sheet = project.get(0);
        assertEquals("Kinetics", sheet.getName());
        assertEquals("Time", sheet.getXQuantity());
        assertEquals("s", sheet.getXUnit());
        assertEquals(0.5, sheet.getStepSize());
        // The offset is the first entry of the old timeline (2, 2.5, 3, 3.5), while the step size
        // 0.5 is carried over as it was.
        assertEquals(2.0, sheet.getOffset());
        assertEquals(2, sheet.size());

        VirtualSeries fitted = sheet.get(0);
        assertEquals("A", fitted.getName());
        assertEquals(List.of(1d, 2d, 3d, 4d), new ArrayList<>(PersistencyMgr.getInstance().getSeries(sheet, fitted)));
        Fitting fitting = fitted.getFitting();
        // The old Linear function becomes the expression of the stock Linear; parameters 2 and 1
        // with errors 0.1 and 0.2 keep their order, and chi 0.9 becomes the goodness.
        assertEquals(new de.talnoren.nanocalc.math.stock.Linear().getExpression(), fitting.getFormula());
        assertEquals(2, fitting.getParameters().length);
        assertEquals("a", fitting.getParameters()[0].getSymbol());
        assertEquals(2.0, fitting.getParameters()[0].getValue());
        assertEquals(0.2, fitting.getParameters()[1].getError());
        assertEquals(0.9, fitting.getGoodness());
        // The weighting comes out as 0 and 4 for the four values of A; Export Fittings below
        // writes these two numbers as the range.
        assertArrayEquals(new double[]{0, 4}, fitting.getWeighting());
        // B had no fitting in the old file and gets none.
        assertFalse(sheet.get(1).hasFitting());
        assertEquals(List.of(7d, 8d), new ArrayList<>(PersistencyMgr.getInstance().getSeries(project.get(1), project.get(1).get(0))));
        assertEquals(0.0, project.get(1).getOffset());

        File csv = dir.resolve("fittings.csv").toFile();
        PersistencyMgr.getInstance().exportFittings(sheet, csv).run();
        List<String> lines = Files.readAllLines(csv.toPath());
        String[] row = lines.get(1).split("\t");
        assertEquals("A", row[0]);
        assertEquals(GuiUtils.getDoubleFormat().format(0d), row[3]);
        assertEquals(GuiUtils.getDoubleFormat().format(4d), row[4]);
        assertEquals(GuiUtils.getDoubleFormat().format(2d), row[5]);
        // B has no fitting, yet it still gets a line of its own.
        assertTrue(lines.get(2).startsWith("B"));
        TestProgram.closeProject();
    }

    /** File→Convert PNANO with an empty project open: the file is converted into that project. */
    @Test
    void convertsPnanoIntoOpenProject() throws Exception {
        File pnano = writePnano(dir.resolve("old.pnano").toFile());
        TestProgram.start();
        File folder = TestProgram.newProject("Open");
        onFx(() -> {
            GuiMgr.getInstance().convertPnano(pnano);
            return null;
        });
        TestProgram.waitFor(() -> {
            Project p = PersistencyMgr.getInstance().getProject();
            return p.size() == 2 && p.get(1).size() == 1 && p.get(1).get(0).getSize() == 2;
        });
        Project project = PersistencyMgr.getInstance().getProject();
        assertEquals("Old", project.getName());
        // Converting into an open project keeps that project's folder but takes the name "Old"
        // from the file.
        assertEquals(folder.getAbsolutePath(), PersistencyMgr.getInstance().getProjectPath());
        assertEquals(List.of(1d, 2d, 3d, 4d), new ArrayList<>(PersistencyMgr.getInstance().getSeries(project.get(0), project.get(0).get(0))));
        assertArrayEquals(new double[]{0, 4}, project.get(0).get(0).getFitting().getWeighting());
        TestProgram.closeProject();
    }

    /** Sheets converted within one millisecond still get ids, and so folders, of their own. */
    @Test
    void convertedSheetsGetIdsOfTheirOwn() throws Exception {
        // Ten sheets without series and with empty timelines, so conversion has only sheets to
        // create, one right after another.
        nanocalc.entity.Project old = new nanocalc.entity.Project();
        old.name = "Many";
        old.notes = "";
        old.projectDate = new Date(0);
        old.sheets = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            old.sheets.add(sheet("S" + i, List.of()));
        }
        File pnano = write(old, dir.resolve("many.pnano").toFile());
        TestProgram.start();
        TestProgram.newProject("Many");
        onFx(() -> {
            GuiMgr.getInstance().convertPnano(pnano);
            return null;
        });
        TestProgram.waitFor(() -> PersistencyMgr.getInstance().getProject().size() == 10);
        // Ten distinct ids for ten sheets means no two converted sheets share one.
        assertEquals(10, PersistencyMgr.getInstance().getProject().stream().map(Sheet::getID).distinct().count());
        TestProgram.closeProject();
    }

    private static File writePnano(File file) throws Exception {
        nanocalc.entity.Project project = new nanocalc.entity.Project();
        project.name = "Old";
        project.notes = "notes";
        project.projectDate = new Date(0);
        project.sheets = new ArrayList<>();

        // The timeline 2, 2.5, 3, 3.5 gives the converted sheet an offset of 2.
        nanocalc.entity.Sheet kinetics = sheet("Kinetics", List.of(2d, 2.5d, 3d, 3.5d));
        Series fitted = series("A", 1d, 2d, 3d, 4d);
        fitted.fitting = new nanocalc.entity.Fitting();
        fitted.fitting.function = new Linear();
        fitted.fitting.constants = new double[0];
        // Parameters in the order of the old function: 2 comes back as a, and the second error 0.2
        // is checked on the second parameter.
        fitted.fitting.parameters = new double[]{2, 1};
        fitted.fitting.parameterErrs = new double[]{0.1, 0.2};
        fitted.fitting.chi = 0.9;
        fitted.fitting.chiErr = 0.05;
        kinetics.series.add(fitted);
        kinetics.series.add(series("B", 5d, 6d, 7d));
        project.sheets.add(kinetics);

        // an empty timeline leaves the offset at 0
        nanocalc.entity.Sheet second = sheet("Second", List.of());
        second.series.add(series("C", 7d, 8d));
        project.sheets.add(second);
        return write(project, file);
    }

    private static File write(nanocalc.entity.Project project, File file) throws Exception {
        // Closing the writer through try-with-resources finishes the gzip stream, which needs that
        // to write its trailer; XStream writes the whole object graph as XML.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            new XStream().toXML(project, w);
        }
        return file;
    }

    /**
     * Every old sheet gets quantity "Time", unit "s" and step 0.5, and its timeline and series
     * list are new mutable lists.
     */
    private static nanocalc.entity.Sheet sheet(String name, List<Double> timeline) {
        nanocalc.entity.Sheet sheet = new nanocalc.entity.Sheet();
        sheet.name = name;
        sheet.quantity = "Time";
        sheet.unit = "s";
        sheet.stepSize = 0.5;
        sheet.vTimeline = new ArrayList<>(timeline);
        sheet.series = new ArrayList<>();
        return sheet;
    }

    private static Series series(String name, Double... values) {
        Series series = new Series();
        series.name = name;
        // The old Series is itself a collection, so its values go in through addAll.
        series.addAll(List.of(values));
        return series;
    }

}
