package de.talnoren.nanocalc.io;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.math.stock.ImportDiffusion;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.cache.CacheList;
import de.talnoren.util.gui.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javafx.application.Platform;
import javafx.concurrent.Task;

import nanocalc.data.functions.DecayingSigmoid;
import nanocalc.data.functions.ExportDiffusion;
import nanocalc.data.functions.FunctionTalnoren;
import nanocalc.data.functions.Linear;
import nanocalc.entity.Project;
import nanocalc.entity.Series;
import nanocalc.entity.Sheet;

/**
 * This class provides the means to convert legacy PNANO rich data files to
 * nanocalcFX projects. As PNANO was stored in compressed XML file, nanocalcFX can only
 * open PNANOs with this special routine.
 *
 */
public class Legacy {
    
    /**
     * Holder idiom: INSTANCE is created on the first getInstance() call. Class initialization
     * makes that creation happen once, even across threads.
     */
    private static class LegacyHolder {
        
        private static final Legacy INSTANCE = new Legacy();
    }
    
    public static Legacy getInstance() {
        return LegacyHolder.INSTANCE;
    }
    
    /**
     * One flag shared by every conversion run through the singleton. It gates only tabs and
     * dialogs in done(). Saving and logging happen either way.
     */
    private boolean uiCalls = true;
    
    public void noUiCalls() {
        uiCalls = false;
    }
    
    public void uiCalls() {
        uiCalls = true;
    }
    
    /**
     * Adding NoTypePermission.NONE first clears all defaults. Only the types added after it may
     * appear in the file; any other class makes fromXML throw.
     */
    private static XStream createPnanoXStream() {
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[]{String.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Map.Entry.class);
        xstream.allowTypeHierarchy(Date.class);
        xstream.allowTypeHierarchy(Calendar.class);
        // The double star also matches subpackages, e.g. nanocalc.entity.Project and
        // nanocalc.data.functions.Linear.
        xstream.allowTypesByWildcard(new String[]{"nanocalc.**"});
        return xstream;
    }
    
    /**
     * Loads the original PNANO project XML to memory using the XStream library. This object
     * can be converted to a nanocalcFX project afterwards.
     *
     * @param pnanoFile
     *            The .pnano file.
     * @return The original XML as POJO.
     * @throws IOException
     *             If an error occurred.
     */
    public Project loadPnano(File pnanoFile) throws IOException {
        Object o;
        // The GZIPInputStream constructor reads the header and throws ZipException if the file is
        // not gzip. Other IOExceptions still reach the caller.
        try (FileInputStream fis = new FileInputStream(pnanoFile);
                GZIPInputStream gzis = new GZIPInputStream(fis)) {
            o = createPnanoXStream().fromXML(gzis);
        } catch (ZipException zipEx) {
            // maybe not gzipped? check that
            try (FileInputStream fis = new FileInputStream(pnanoFile)) {
                // A new stream is opened because the first one already consumed header bytes.
                o = createPnanoXStream().fromXML(fis);
            }
        }
        // An empty result returns null and leaves the recent-file lists unchanged.
        if (o == null) {
            return null;
        }
        Project pnano;
        // Some files have a list as the root. Its first element is taken as the project. Any other
        // root type causes a ClassCastException.
        if (!(o instanceof Project)) {
            pnano = (Project) ((ArrayList) o).get(0);
        } else {
            pnano = (Project) o;
        }
        // The recent lists are changed on the FX thread, because this method also runs on the
        // conversion worker. The update may land after the method returns.
        Platform.runLater(() -> {
            DataMgr.getInstance().getRecentFiles().add(pnanoFile);
            DataMgr.getInstance().getRecentProjects().add(pnanoFile);
        });
        return pnano;
    }
    
    /**
     * Loads a legacy PNANO rich data file and converts it to a nanocalcFX project. This is
     * done on a separate thread (it can be lengthy).
     *
     * @param pnanoFile
     *            The .pnano file.
     * @return The task of loading the legacy PNANO project.
     */
    public Task convertPnano(File pnanoFile) {
        // The task is returned unstarted; the caller has to run it.
        return new Task() {
            
            // Failures are stored here instead of thrown. The task therefore still ends as
            // succeeded, and done() decides what to report.
            private Exception error = null;
            
            @Override
            protected Void call() {
                try {
                    updateMessage("Preparing...");
                    Project pnano = loadPnano(pnanoFile);
                    // get back PM singleton
                    de.talnoren.nanocalc.structure.Project project = PersistencyMgr.getInstance().getProject();
                    // The header fields are set later on the FX thread, possibly after sheet
                    // conversion has started.
                    Platform.runLater(() -> {
                        // copy over the header mark
                        project.setName(pnano.name);
                        project.setNotes(pnano.notes);
                        project.setCreationDate(pnano.projectDate);
                    });
                    // for every sheet, create a new NFX sheet, copy meta data
                    pnano.sheets.stream()
                            .forEach((sheet) -> {
                                // updateMessage may be called from the worker thread.
                                updateMessage("Converting sheet " + sheet.name + "...");
                                // create a new sheet with the sheet name
                                de.talnoren.nanocalc.structure.Sheet converted = new de.talnoren.nanocalc.structure.Sheet(sheet.name);
                                // Axis metadata is copied one to one. An empty timeline leaves
                                // the offset at 0.
                                converted.setXQuantity(sheet.quantity);
                                converted.setXUnit(sheet.unit);
                                converted.setStepSize(sheet.stepSize);
                                // get the first value in the vTimeline and apply it as offset
                                converted.setOffset(sheet.vTimeline.isEmpty() ? 0 : sheet.vTimeline.get(0));
                                // add the sheet to the project
                                PersistencyMgr.getInstance().addSheet(converted);
                                // process every series
                                for (Series series : sheet.series) {
                                    // create a new NFX series
                                    VirtualSeries convertedSeries = new VirtualSeries(series.name);
                                    // add the series
                                    converted.add(convertedSeries);
                                    // reformat the series to be NFX conform
                                    CacheList list = new CacheList<>();
                                    // The values are copied into a new CacheList. The statistics
                                    // below are computed from this in-memory list after it has
                                    // been stored.
                                    series.stream().forEach(d -> list.add(d));
                                    // save it
                                    PersistencyMgr.getInstance().updateSeries(converted, convertedSeries, list);
                                    // copy over the meta data
                                    convertedSeries.setSize(list.size());
                                    convertedSeries.setMinimum(FormulaUtils.getMinimum(list));
                                    convertedSeries.setMaximum(FormulaUtils.getMaximum(list));
                                    convertedSeries.setAverage(FormulaUtils.getAverage(list));
                                    convertedSeries.setDeviation(FormulaUtils.getDeviation(list));
                                    // if a fitting exists
                                    if (series.fitting != null) {
                                        // prepare the fitting string
                                        String s = null;
                                        // compare to NFX fitting functions and identify via expression string
                                        if (series.fitting.function instanceof DecayingSigmoid) {
                                            s = new de.talnoren.nanocalc.math.stock.DecayingSigmoid().getExpression();
                                        } else if (series.fitting.function instanceof ExportDiffusion) {
                                            s = new de.talnoren.nanocalc.math.stock.ExportDiffusion().getExpression();
                                        } else if (series.fitting.function instanceof FunctionTalnoren) {
                                            s = new ImportDiffusion().getExpression();
                                        } else if (series.fitting.function instanceof nanocalc.data.functions.ImportDiffusion) {
                                            s = new ImportDiffusion().getExpression();
                                        } else if (series.fitting.function instanceof Linear) {
                                            s = new de.talnoren.nanocalc.math.stock.Linear().getExpression();
                                        }
                                        // s holds the expression of the matching stock function.
                                        // FunctionTalnoren and the legacy ImportDiffusion both map
                                        // to the NFX ImportDiffusion.
                                        LMAFormulaAdapter stock = LMAFormulaProvider.getStock(s);
                                        // rebuild the fitting object: copy over the constants
                                        Fitting.Constant[] constants = new Fitting.Constant[stock.getConstantNames().length];
                                        // Array lengths come from the stock formula, not the
                                        // legacy arrays. Example: a stock formula with 2 constants
                                        // copies legacy constants[0] and [1]. Extra legacy values
                                        // are dropped, and a shorter legacy array throws.
                                        for (int i = 0; i < constants.length; i++) {
                                            constants[i] = new Fitting.Constant(series.fitting.constants[i], stock.getConstantNames()[i]);
                                        }
                                        // copy over the parameters
                                        Fitting.Parameter[] parameters = new Fitting.Parameter[stock.getParameterNames().length];
                                        for (int i = 0; i < parameters.length; i++) {
                                            // Values, errors and names are matched by index, so
                                            // parameterErrs must be parallel to parameters.
                                            parameters[i] = new Fitting.Parameter(series.fitting.parameters[i], series.fitting.parameterErrs[i], stock.getParameterNames()[i]);
                                        }
                                        // copy over the quality of fit information
                                        convertedSeries.setFitting(new Fitting(s, constants, parameters, series.fitting.chi, series.fitting.chiErr));
                                        // the legacy fit covered the whole series
                                        convertedSeries.getFitting().setWeighting(0, list.size());
                                    }
                                }
                            });
                } catch (Exception ex) {
                    // Any failure stops the remaining sheets. Sheets already added stay in the
                    // project.
                    error = ex;
                }
                return null;
            }
            
            @Override
            protected void done() {
                // done() runs on the worker thread, so everything here is moved to the FX thread.
                // On success the project is saved even when UI calls are off.
                Platform.runLater(() -> {
                    // if loading was ok
                    if (error == null) {
                        // save the project meta data
                        PersistencyMgr.getInstance().saveProjectQuietly();
                        // just do that if in GUI mode
                        if (uiCalls) {
                            // update gui
                            PersistencyMgr.getInstance().getProject().stream()
                                    .forEach((sheet) -> GuiMgr.getInstance().addTab(sheet));
                            // let the user know we are done
                            DialogUtils.showInformation(GuiMgr.getInstance()
                                    .getMainStage(), "File: " + pnanoFile + "\n"
                                            + "has been successfully converted to a nanocalcFX project.");
                        }
                    } else {
                        // severe error caught, warn the user
                        NanocalcUtils.LOGGER.log(Level.SEVERE, "An error occurred during PNANO conversion:\n{0}", error);
                        // The error is always logged; a dialog appears only in GUI mode.
                        if (uiCalls) {
                            DialogUtils.showException(GuiMgr.getInstance()
                                    .getMainStage(), "An error occurred during PNANO conversion:\n" + error, error);
                        }
                    }
                });
            }
        };
    }
}
