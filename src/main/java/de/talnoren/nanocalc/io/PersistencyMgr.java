/*
 * Holds the one open Project in an observable property, remembers the folder it lives in, and
 * moves series data between an in-memory cache and per-sheet files. Setting a non-null project
 * starts a background lazy loader that walks the sheets and series in order and fills the cache.
 * Load, new, temporary and close operations are returned as JavaFX Tasks: they first write the
 * project metadata and the dirty cached series, then swap state on the FX thread, and the field
 * cacheSuspension tracks the latest such task. Export methods return Tasks that build row arrays
 * from a sheet and write CSV or XLS files.
 */
package de.talnoren.nanocalc.io;

import au.com.bytecode.opencsv.CSVWriter;

import de.talnoren.nanocalc.data.DataException;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Mean;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.cache.Cache;
import de.talnoren.util.cache.CacheList;
import de.talnoren.util.cache.LazyCacheLoader;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * @brief Manager class for I/O.
 * 
 *        The file type of a saved project is specified by PersistencyMgr.
 */
public class PersistencyMgr
{

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once even under concurrent calls.
     */
    private static class PersistencyMgrHolder
    {

        private static final PersistencyMgr INSTANCE = new PersistencyMgr();
    }
    /**
     * Read and replaced from worker threads, the loader thread and the FX thread, hence volatile;
     * listeners fire on every set, including the null set done before each project swap.
     */
    private volatile SimpleObjectProperty<Project> project;
    /**
     * Root folder of the open project; every sheet folder and series file is resolved against it,
     * and it is null once a project is closed.
     */
    private volatile String                        projectPath;
    /**
     * When false, tab updates and error dialogs are skipped, but project, path and cache state
     * still change as usual.
     */
    private boolean                                uiCalls;
    private SeriesCache                            cache;
    /**
     * Replaced with a fresh loader each time a non-null project is set; load, new, temporary and
     * close cancel it and set it to null before swapping projects.
     */
    private LazyCacheLoader<CacheList<Double>>     lcLoader;
    /**
     * Latest lifecycle task. manualSave refuses to start while it is unfinished, saveCache stops
     * early if it is cancelled, and the completion handlers reset it to null.
     */
    private Task                                   cacheSuspension;

    private PersistencyMgr()
    {
        this.project = new SimpleObjectProperty<>();
        this.uiCalls = true;
        this.cache = new SeriesCache();

        // Only non-null projects start a loader; the null set that precedes each swap is ignored
        // here.
        this.projectProperty().addListener( (ChangeListener<Project>) (observable, oldProject, newProject) ->
        {
            if (newProject != null)
            {
                NanocalcUtils.LOGGER.log( Level.INFO, "Project \"{0}\" loaded.", newProject );

                this.lcLoader = new LazyCacheLoader<CacheList<Double>>( this.cache, 1L )
                {

                    // Counts are captured once, when the loader is built, so sheets or series
                    // added later are not visited by this loader.
                    private int[] seriesCount = PersistencyMgr.this.getProject()
                                                    .seriesCount();
                    private int   totalSeriesCount = PersistencyMgr.this.getProject()
                                                         .totalSeriesCount();
                    private int   currentSheetIndex = 0;
                    private int   counter = 0;

                    // Walks a cursor of (sheet index, series index) one series per call and
                    // returns null once all sheets are exhausted. Example with seriesCount {2, 0,
                    // 3}: calls give sheet0/series0, sheet0/series1, then the loop skips the empty
                    // sheet1 and continues with sheet2/series0.
                    @Override
                    protected synchronized Map.Entry<String, CacheList<Double>> loadNext(
                        int slotIndex)
                    {
                        if (slotIndex >= this.totalSeriesCount) return null;
                        // Loops rather than checking once, so that several consecutive empty
                        // sheets are skipped in one call.
                        while (this.counter >= this.seriesCount[this.currentSheetIndex])
                        {
                            this.counter = 0;
                            this.currentSheetIndex++;
                            // Past the last sheet there is nothing left to load, so returning null
                            // ends the walk.
                            if (this.currentSheetIndex >= this.seriesCount.length) return null;
                        }

                        // Stays null when loading fails; the counter below still advances, so a
                        // failed series is skipped rather than retried.
                        Map.Entry entry = null;
                        Sheet s = PersistencyMgr.this.project
                                      .get().get( this.currentSheetIndex );

                        try
                        {
                            // Key format is sheet ID, underscore, series ID, the same format that
                            // updateSeries, getSeries and saveSeries use.
                            entry = new AbstractMap.SimpleEntry<>( s.getID() + "_" + s.get( this.counter ).getID(), PersistencyMgr.this.loadSeries(
                                s, s.get( this.counter ) ) );
                        }
                        catch (IOException | ClassNotFoundException | IndexOutOfBoundsException ex)
                        {
                            NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not load series {0} of {1}.", new Object[]
                            { this.counter, s } );
                        }

                        this.counter++;
                        return entry;
                    }
                };

                // Runs on its own plain thread, not the FX thread, so loading never blocks the UI.
                new Thread( this.lcLoader ).start();
            }
        } );
    }

    public static PersistencyMgr getInstance()
    {
        return PersistencyMgrHolder.INSTANCE;
    }

    public void noUiCalls()
    {
        this.uiCalls = false;
    }

    public void uiCalls()
    {
        this.uiCalls = true;
    }

    /**
     * Exposes the same cache that the loader fills and saveCache writes back.
     */
    public Cache getSeriesCache()
    {
        return this.cache;
    }

    public SimpleObjectProperty<Project> projectProperty()
    {
        return this.project;
    }

    public Project getProject()
    {
        return this.projectProperty().get();
    }

    public String getProjectPath()
    {
        return this.projectPath;
    }

    public boolean hasProject()
    {
        return this.projectProperty().get() != null;
    }

    /**
     * Writes only the project metadata file into the project folder; series data is written
     * separately by saveCache. Without a project, nothing happens.
     */
    public void saveProject() throws IOException
    {
        if (this.hasProject())
        {
            IOUtils.write( this.projectPath + File.separator + IOUtils.PROJECT_NAME + "." + IOUtils.PROJECT, this
                           .getProject() );
        }
    }

    /**
     * Saves the project without an StackTrace.
     */
    public void saveProjectQuietly()
    {
        // Same write as saveProject, but any failure is logged without its exception instead of
        // being thrown.
        try
        {
            if (this.hasProject())
            {
                IOUtils.write( this.projectPath + File.separator + IOUtils.PROJECT_NAME + "." + IOUtils.PROJECT, this
                               .getProject() );
            }
        }
        catch (Exception ex)
        {
            NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not save project." );
        }
    }

    /**
     * Synchronous close. The pending task and the loader are cancelled first so neither touches
     * the cache meanwhile. Metadata and dirty series are then written before the cache is
     * invalidated; invalidating first would lose unsaved series.
     */
    public void closeProject() throws IOException
    {
        if (this.cacheSuspension != null)
        {
            this.cacheSuspension.cancel();
            this.cacheSuspension = null;
        }
        if (this.lcLoader != null)
        {
            this.lcLoader.cancel();
            this.lcLoader = null;
        }

        if (this.hasProject())
        {
            this.saveProject();
            this.saveCache();
            this.project.set( null );
            this.projectPath = null;
            this.cache.invalidateAll();
        }
    }

    /**
     * Returns null while an earlier lifecycle task is unfinished; otherwise it returns a task the
     * caller must run itself, since nothing here starts it.
     */
    public Task manualSave()
    {
        if (this.cacheSuspension != null && !this.cacheSuspension.isDone()) return null;

        // Errors during either save are only logged, so the task still completes normally.
        this.cacheSuspension = new Task()
        {
            @Override
            protected Void call()
            {
                try
                {
                    this.updateMessage( "Suspending meta data..." );
                    PersistencyMgr.this.saveProject();
                    this.updateMessage( "Suspending cache data..." );
                    PersistencyMgr.this.saveCache();
                }
                catch (Exception ex)
                {
                    NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not save project and cache manually.", ex );
                }
                return null;
            }

            @Override
            protected void done()
            {
                // Clears the slot so that a later manualSave is allowed again.
                PersistencyMgr.this.cacheSuspension = null;
            }
        };

        return this.cacheSuspension;
    }

    /**
     * Saves the current project, then reads the project found in f or in f's folder. The swap to
     * it happens on the FX thread only if reading succeeded.
     */
    public Task manualLoad(final File f)
    {
        if (this.cacheSuspension != null)
        {
            this.cacheSuspension.cancel();
        }
        if (this.lcLoader != null)
        {
            this.lcLoader.cancel();
            this.lcLoader = null;
        }

        this.cacheSuspension = new Task()
        {
            private String  error;
            private Project p;
            // A chosen file resolves to its parent folder, a folder to itself; e.g. picking a file
            // inside /data/proj gives the path /data/proj.
            private String  path = f.isFile() ? f.getParent() : f.getAbsolutePath();

            @Override
            protected Void call()
            {
                try
                {
                    this.updateMessage( "Suspending meta data..." );
                    // saveProject and saveCache do nothing without a project, so loading with no
                    // project open skips straight to reading.
                    PersistencyMgr.this.saveProject();
                    this.updateMessage( "Suspending cache data..." );
                    PersistencyMgr.this.saveCache();

                    this.updateMessage( "Loading project..." );
                    try
                    {
                        // The current project file name is tried first; only an IOException there
                        // triggers the legacy file name below, and an IOException from that one
                        // too ends up as the error.
                        this.p = IOUtils.read( this.path + File.separator + IOUtils.PROJECT_NAME + "." +
                                               IOUtils.PROJECT, new Project() );
                    }
                    catch (IOException ex) // fall back to the legacy project file
                    {
                        this.p = IOUtils.read( this.path + File.separator + "nfx-project" + "." +
                                               "nfx", new Project() );
                    }
                }
                catch (IOException | ClassCastException | ClassNotFoundException ex)
                {
                    // Only the message is kept; done decides between the swap and the error
                    // report.
                    this.error = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void done()
            {
                // FutureTask.done runs on the thread that completes the task, so the state swap is
                // posted to the FX thread with runLater.
                if (this.error == null)
                {
                    Platform.runLater( () ->
                    {
                        // Clearing tabs and the cache before the new project is set matters:
                        // setting it starts a new loader that fills the cache, and invalidating
                        // afterwards would throw those entries away.
                        PersistencyMgr.this.project.set( null );
                        if (PersistencyMgr.this.uiCalls) GuiMgr.getInstance().clearTabs();
                        PersistencyMgr.this.cache.invalidateAll();
                        PersistencyMgr.this.cacheSuspension = null;
                        PersistencyMgr.this.projectPath = this.path;
                        // Fires the project listener, which starts the lazy loader for the new
                        // project.
                        PersistencyMgr.this.project.set( this.p );

                        // One tab per sheet, added in project order.
                        if (PersistencyMgr.this.uiCalls) PersistencyMgr.this.getProject().stream().forEach( (sheet) ->
                        {
                            GuiMgr.getInstance().addTab( sheet );
                        } );

                        // The project folder, not the project file, is recorded in both recent
                        // lists.
                        DataMgr.getInstance().getRecentFiles().add( new File( PersistencyMgr.this.projectPath ) );
                        DataMgr.getInstance().getRecentProjects().add( new File( PersistencyMgr.this.projectPath ) );
                    } );
                }
                else
                {
                    // On failure the project and path fields are left as they were; the dialog
                    // appears only when UI calls are enabled.
                    NanocalcUtils.LOGGER.log( Level.SEVERE, this.error );
                    if (PersistencyMgr.this.uiCalls) Platform.runLater( () -> DialogUtils.showError( GuiMgr.getInstance()
                        .getMainStage(), "Could not open project \"" + this.path + "\".\n" + this.error ) );
                }
            }
        };

        return this.cacheSuspension;
    }

    /**
     * Creates a project named name in folder f after saving the current one. It refuses a folder
     * that already holds a project and reports that as a plain message instead of an exception
     * dialog.
     */
    public Task manualNew(final String name, final File f)
    {
        if (this.cacheSuspension != null)
        {
            this.cacheSuspension.cancel();
        }
        if (this.lcLoader != null)
        {
            this.lcLoader.cancel();
            this.lcLoader = null;
        }

        this.cacheSuspension = new Task()
        {
            private Exception error = null;

            @Override
            protected Void call()
            {
                try
                {
                    this.updateMessage( "Suspending meta data..." );
                    PersistencyMgr.this.saveProject();
                    this.updateMessage( "Suspending cache data..." );
                    PersistencyMgr.this.saveCache();

                    if (IOUtils.isProjectDirectory( f ))
                    {
                        // A DataException marks a user-facing refusal; finish shows its message
                        // alone, while other exceptions get a full exception dialog.
                        this.error = new DataException( "Destination folder already contains a project.\nFolders may only contain one nanocalcFX project." );
                    }
                }
                catch (IOException ex)
                {
                    this.error = ex;
                }
                // posted before the task reports success, so its handlers find the new project
                this.finish();
                return null;
            }

            // Same swap order as in manualLoad; this task has no done override, so the slot is
            // cleared here.
            private void finish()
            {
                Platform.runLater( () ->
                {
                    if (this.error == null)
                    {
                        PersistencyMgr.this.project.set( null );
                        if (PersistencyMgr.this.uiCalls) GuiMgr.getInstance().clearTabs();
                        PersistencyMgr.this.cache.invalidateAll();
                        PersistencyMgr.this.cacheSuspension = null;

                        PersistencyMgr.this.projectPath = f.getAbsolutePath();
                        // Setting the empty project starts a loader, which finds no series to
                        // load.
                        PersistencyMgr.this.project.set( new Project( name ) );

                        try
                        {
                            // Writing the metadata right away turns f into a project folder, so a
                            // later manualNew on f is refused.
                            PersistencyMgr.this.saveProject();
                        }
                        catch (IOException e)
                        {
                            NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not save project and cache manually.", e );
                        }

                        // The chosen folder is recorded in both recent lists.
                        DataMgr.getInstance().getRecentFiles().add( f );
                        DataMgr.getInstance().getRecentProjects().add( f );
                    }
                    else
                    {
                        NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not create project.", this.error );
                        if (PersistencyMgr.this.uiCalls)
                        {
                            if (this.error instanceof DataException)
                                DialogUtils.showError( GuiMgr.getInstance()
                                .getMainStage(), this.error.getMessage() );
                            else
                                DialogUtils.showException( GuiMgr.getInstance()
                                .getMainStage(), this.error );
                        }
                    }
                } );
            }
        };

        return this.cacheSuspension;
    }

    /**
     * Saves the current project, then opens an empty project in a fresh folder under
     * java.io.tmpdir named nanocalcfx_ plus IOUtils.getStandardID(). Unlike manualNew, nothing is
     * written to that folder and no recent list is updated.
     */
    public Task manualTemp()
    {
        if (this.cacheSuspension != null)
        {
            this.cacheSuspension.cancel();
        }
        if (this.lcLoader != null)
        {
            this.lcLoader.cancel();
            this.lcLoader = null;
        }

        this.cacheSuspension = new Task()
        {
            private Exception error = null;

            @Override
            protected Void call()
            {
                try
                {
                    this.updateMessage( "Suspending meta data..." );
                    PersistencyMgr.this.saveProject();
                    this.updateMessage( "Suspending cache data..." );
                    PersistencyMgr.this.saveCache();
                }
                catch (IOException ex)
                {
                    this.error = ex;
                }

                return null;
            }

            @Override
            protected void done()
            {
                // State changes are posted to the FX thread, as done may run on the worker thread.
                Platform.runLater( () ->
                {
                    if (this.error == null)
                    {
                        PersistencyMgr.this.project.set( null );
                        if (PersistencyMgr.this.uiCalls) GuiMgr.getInstance().clearTabs();
                        PersistencyMgr.this.cache.invalidateAll();
                        PersistencyMgr.this.cacheSuspension = null;

                        File file = new File( System.getProperty( "java.io.tmpdir" ) + File.separator + "nanocalcfx_" + IOUtils
                                                                                                                        .getStandardID() );
                        // The folder is created before projectPath points at it, so addSheet can
                        // place sheet folders inside it.
                        file.mkdir();

                        PersistencyMgr.this.projectPath = file.getAbsolutePath();
                        PersistencyMgr.this.project.set( new Project( "Temporary Project" ) );
                        NanocalcUtils.LOGGER.log( Level.INFO, "Temporary project created at: {0}", file.getAbsolutePath() );
                    }
                    else
                    {
                        NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not create temporary project.", this.error );
                        if (PersistencyMgr.this.uiCalls) DialogUtils.showException( GuiMgr.getInstance().getMainStage(), this.error );
                    }
                } );
            }
        };

        return this.cacheSuspension;
    }

    /**
     * Saves, then clears project, path, tabs and cache; the reset happens even when saving failed,
     * since errors in call are only logged.
     */
    public Task manualClose()
    {
        if (this.cacheSuspension != null)
        {
            this.cacheSuspension.cancel();
        }
        if (this.lcLoader != null)
        {
            this.lcLoader.cancel();
            this.lcLoader = null;
        }

        this.cacheSuspension = new Task()
        {
            @Override
            protected Void call()
            {
                try
                {
                    this.updateMessage( "Suspending meta data..." );
                    PersistencyMgr.this.saveProject();
                    this.updateMessage( "Suspending cache data..." );
                    PersistencyMgr.this.saveCache();
                }
                catch (IOException ex)
                {
                    NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not save project and cache manually.", ex );
                }
                return null;
            }

            @Override
            protected void done()
            {
                Platform.runLater( () ->
                {
                    // The path is cleared before the null set, so nothing reacting to the project
                    // change sees the old folder.
                    PersistencyMgr.this.projectPath = null;
                    PersistencyMgr.this.project.set( null );
                    if (PersistencyMgr.this.uiCalls) GuiMgr.getInstance().clearTabs();
                    PersistencyMgr.this.cache.invalidateAll();
                    PersistencyMgr.this.cacheSuspension = null;
                } );
            }
        };

        return this.cacheSuspension;
    }

    /**
     * The project list is changed on the FX thread, while the sheet folder is created at once on
     * the caller's thread. saveSeries writes into that folder, so it must exist before any series
     * of the sheet is saved.
     */
    public void addSheet(Sheet sheet)
    {
        Platform.runLater( () ->
        {
            this.getProject().add( sheet );
        } );

        new File( this.projectPath + File.separator + sheet.getID() ).mkdir();
    }

    /**
     * The sheet and its cache entries are dropped on the FX thread, and its folder is deleted on a
     * separate thread. deleteQuietly swallows failures, so a folder that cannot be deleted stays
     * behind silently.
     */
    public void removeSheet(final Sheet sheet)
    {
        Platform.runLater( () ->
        {
            this.getProject().remove( sheet );
            this.cache.invalidateSheet( sheet );
        } );

        Task task = new Task()
        {

            @Override
            protected Object call()
            {
                FileUtils.deleteQuietly( new File( PersistencyMgr.this.projectPath + File.separator + sheet.getID() ) );
                return null;
            }
        };

        new Thread( task ).start();
    }

    /**
     * Writes each cached entry through saveSeries, which skips unchanged ones. If the current
     * lifecycle task is cancelled it stops midway, and the unwritten entries keep their updated
     * flag for a later save.
     */
    synchronized void saveCache() throws IOException
    {
        if (this.hasProject())
        {
            for (Map.Entry<String, CacheList<Double>> e : this.cache.entrySet())
            {
                if (this.cacheSuspension != null && this.cacheSuspension.isCancelled()) return;
                this.saveSeries( e.getKey(), e.getValue() );
            }
        }
    }

    /**
     * Only lists flagged as updated are written. The key is split at underscores: part 0 names the
     * sheet folder and part 1 the file, e.g. key "12_34" gives projectPath/12/34 plus the series
     * extension. The flag is cleared only after a successful write, so a failed write is retried
     * on the next save.
     */
    synchronized void saveSeries(String key, CacheList<Double> data) throws IOException
    {
        if (data.isUpdated())
        {
            String[] splittedKey = key.split( "_" );
            // A malformed key raises an unchecked IllegalArgumentException, which callers catching
            // only IOException do not catch.
            if (splittedKey.length < 2) throw new IllegalArgumentException( "Key has an invalid form." );
            IOUtils.write( this.projectPath + File.separator + splittedKey[0] + File.separator + splittedKey[1] + "." + IOUtils.SERIES, data );
            data.setUpdated( false );
        }
    }

    /**
     * Stores this very list under the sheet/series key and flags it, so the next saveCache writes
     * it to disk.
     */
    public synchronized void updateSeries(Sheet sheet, VirtualSeries series, CacheList<Double> data)
    {
        data.setUpdated( true );
        this.cache.put( sheet.getID() + "_" + series.getID(), data );
    }

    /**
     * Wraps a plain list in a new CacheList stored under the same key format as above.
     */
    public synchronized void updateSeries(Sheet sheet, VirtualSeries series, List<Double> data)
    {
        this.cache.put( sheet.getID() + "_" + series.getID(), new CacheList<>( data, true ) );
    }

    /**
     * Looks the series up under the sheet/series key that the loader and updateSeries use.
     */
    public synchronized CacheList<Double> getSeries(Sheet sheet, VirtualSeries series)
    {
        return this.cache.get( sheet.getID() + "_" + series.getID() );
    }

    /**
     * Same lookup, for callers that only hold the series ID.
     */
    public synchronized CacheList<Double> getSeries(Sheet sheet, Long id)
    {
        return this.cache.get( sheet.getID() + "_" + id );
    }

    /**
     * Removes the series from the sheet, then drops its cache entry so a later saveCache cannot
     * rewrite the file. The file itself is deleted synchronously.
     */
    public synchronized void removeSeries(Sheet sheet, VirtualSeries series)
    {
        sheet.remove( series );
        this.cache.invalidate( sheet.getID() + "_" + series.getID() );
        FileUtils.deleteQuietly( new File( this.projectPath + File.separator + sheet.getID() + File.separator + series.getID() + "." + IOUtils.SERIES ) );
    }

    /**
     * Same as removeSeries for many series at once, except that the files are deleted on a
     * background thread while sheet and cache are updated immediately.
     */
    public synchronized void removeAllSeries(Sheet sheet, Collection<VirtualSeries> collection)
    {
        sheet.removeAll( collection );
        collection.stream().forEach( series -> this.cache.invalidate( sheet.getID() + "_" + series.getID() ) );

        Task task = new Task()
        {

            @Override
            protected Object call()
            {
                collection.stream().forEach( series -> FileUtils.deleteQuietly( new File( PersistencyMgr.this.projectPath + File.separator + sheet.getID() + File.separator + series.getID() + "." + IOUtils.SERIES ) ) );
                return null;
            }
        };

        new Thread( task ).start();
    }

    /**
     * Loads series data from file by its cache key.
     */
    synchronized CacheList<Double> loadSeries(String key) throws IOException, ClassNotFoundException
    {
        // Resolves the key to the same file path that saveSeries writes.
        String[] splittedKey = key.split( "_" );
        if (splittedKey.length < 2) throw new IllegalArgumentException( "Key has an invalid form." );
        Object o = IOUtils.read( this.projectPath + File.separator + splittedKey[0] + File.separator + splittedKey[1] + "." + IOUtils.SERIES );

        // Files may hold either a serialized CacheList or a plain collection; the latter is
        // wrapped into a new CacheList.
        if (o instanceof CacheList) return (CacheList<Double>) o;
        else
            return new CacheList<>( (Collection) o );

    }

    /**
     * Loads the data of the given series from file.
     */
    synchronized CacheList<Double> loadSeries(Sheet sheet, VirtualSeries series) throws IOException, ClassNotFoundException
    {
        // Used by the lazy loader; the path scheme matches saveSeries, with the IDs taken directly
        // instead of from a key.
        Object o = IOUtils.read( this.projectPath + File.separator + sheet.getID() + File.separator + series.getID() + "." + IOUtils.SERIES );

        if (o instanceof CacheList) return (CacheList<Double>) o;
        else
            return new CacheList<>( (Collection) o );
    }

    /**
     * The export.encoding setting picks the format: "UTF-8" writes tab-separated UTF-8 and "ANSI"
     * writes comma-separated ISO-8859-1, both without quoting. Any other value writes nothing.
     * Failures are logged and rethrown unchecked, which fails the calling task.
     */
    private void writeCsvData(List<String[]> csvData, File csvFile)
    {
        switch (DataMgr.getInstance().getSettings().get( "export.encoding" ).toString())
        {
            case "UTF-8":
                try (CSVWriter csvWriter = new CSVWriter(
                    new FileWriterWithEncoding( csvFile, "UTF-8" ), NanocalcUtils.Separator.TAB.getChar(), CSVWriter.NO_QUOTE_CHARACTER ))
                {
                    csvWriter.writeAll( csvData );
                }
                catch (Exception ex)
                {
                    NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not export csv data.", ex );
                    throw new IllegalArgumentException( ex );
                }
                break;

            case "ANSI":
                try (CSVWriter csvWriter = new CSVWriter(
                    new FileWriterWithEncoding( csvFile, "ISO-8859-1" ), NanocalcUtils.Separator.COMMA.getChar(), CSVWriter.NO_QUOTE_CHARACTER ))
                {
                    csvWriter.writeAll( csvData );
                }
                catch (Exception ex)
                {
                    NanocalcUtils.LOGGER.log( Level.SEVERE, "Could not export csv data.", ex );
                    throw new IllegalArgumentException( ex );
                }
                break;
        }
    }

    /**
     * Builds a grid of sheet.length() + 1 rows by sheet.size() + 1 columns. Row 0 holds the x
     * dimension and the series names, and column 0 holds the x values. Example: 3 x values and 2
     * series give 4 rows of 3 cells.
     */
    public Task exportSheetAsCsv(final Sheet sheet, File file)
    {
        return new Task()
        {
            private File csvFile;

            @Override
            protected Void call()
            {
                this.updateMessage( "Gathering CSV data..." );
                this.csvFile = IOUtils.ensureFileExtension( file, IOUtils.CSV );

                /* Collect Data */
                List<String[]> csvData = new ArrayList<>();
                for (int i = 0; i < sheet.length() + 1; i++)
                {
                    csvData.add( new String[sheet.size() + 1] );
                }

                /* Insert table header */
                csvData.get( 0 )[0] = sheet.getXDimension();
                for (int i = 0; i < sheet.length(); i++)
                {
                    // The formatter may emit the Unicode minus sign; it is replaced with an ASCII
                    // hyphen so spreadsheet tools parse negative numbers.
                    csvData.get( i + 1 )[0] = GuiUtils.getDoubleFormat().format( sheet.getXValue( i ) ).replace( "−", "-" );
                }
                for (int i = 0; i < sheet.size(); i++)
                {
                    csvData.get( 0 )[i + 1] = sheet.get( i ).getName();

                    // A series shorter than the x axis leaves its trailing cells null.
                    List<Double> seriesData = PersistencyMgr.this.getSeries( sheet, sheet.get( i ) );
                    for (int j = 0; j < seriesData.size(); j++)
                    {
                        csvData.get( j + 1 )[i + 1] = GuiUtils.getDoubleFormat().format( seriesData.get( j ) ).replace( "−", "-" );
                    }
                }

                this.updateMessage( "Writing CSV File..." );
                PersistencyMgr.this.writeCsvData( csvData, this.csvFile );

                return null;
            }

            // JavaFX calls succeeded on the FX thread, so the recent-file list is updated there
            // and only after the file was written.
            @Override
            public void succeeded()
            {
                DataMgr.getInstance().getRecentFiles().add( this.csvFile );
            }
        };
    }

    /**
     * Same layout as the CSV export, but written as a one-sheet XLS workbook of numeric cells
     * holding the raw doubles instead of formatted text; jxl cells take column first, then row.
     */
    public Task exportSheetAsXls(final Sheet sheet, File file)
    {
        return new Task()
        {

            private File xlsFile;

            @Override
            protected Void call() throws IOException
            {
                this.updateMessage( "Creating XLS data..." );
                this.xlsFile = IOUtils.ensureFileExtension( file, IOUtils.EXCEL );

                try (FileOutputStream stream = new FileOutputStream( this.xlsFile ))
                {
                    WritableWorkbook workbook = Workbook.createWorkbook( stream );
                    WritableSheet writableSheet = workbook.createSheet( sheet.getName(), 0 );

                    /* Creating table header */
                    Label label = new Label( 0, 0, sheet.getXDimension() );
                    writableSheet.addCell( label );
                    for (int i = 0; i < sheet.length(); i++)
                    {
                        jxl.write.Number number = new jxl.write.Number( 0, i + 1, sheet.getXValue( i ) );
                        writableSheet.addCell( number );
                    }

                    /* Write data into cell */
                    for (int i = 0; i < sheet.size(); i++)
                    {
                        label = new Label( i + 1, 0, sheet.get( i ).getName() );
                        writableSheet.addCell( label );

                        List<Double> seriesData = PersistencyMgr.this.getSeries( sheet, sheet.get( i ) );
                        for (int j = 0; j < seriesData.size(); j++)
                        {
                            jxl.write.Number number = new jxl.write.Number( i + 1, j + 1, seriesData.get( j ) );
                            writableSheet.addCell( number );
                        }
                    }
                    // The workbook is written and closed inside the try, so it is flushed before
                    // the stream itself is closed.
                    workbook.write();
                    workbook.close();
                }
                catch (IOException | WriteException ex)
                {
                    throw new IllegalArgumentException( ex );
                }

                return null;
            }

            @Override
            public void succeeded()
            {
                DataMgr.getInstance().getRecentFiles().add( this.xlsFile );
            }
        };
    }

    /**
     * One row per series plus a header row, with seven columns: name followed by six statistics,
     * each formatted as a double.
     */
    public Task exportParameters(final Sheet sheet, File file)
    {
        return new Task()
        {

            private File csvFile;

            @Override
            protected Void call()
            {
                this.updateMessage( "Gathering CSV data..." );
                this.csvFile = IOUtils.ensureFileExtension( file, IOUtils.CSV );

                List<String[]> csvData = new ArrayList<>();
                for (int i = 0; i < sheet.size() + 1; i++)
                {
                    csvData.add( new String[7] );
                }

                csvData.get( 0 )[0] = "Name";
                csvData.get( 0 )[1] = "Size";
                csvData.get( 0 )[2] = "Minimum";
                csvData.get( 0 )[3] = "Maximum";
                csvData.get( 0 )[4] = "Range";
                csvData.get( 0 )[5] = "Average";
                csvData.get( 0 )[6] = "Deviation";

                for (int i = 0; i < sheet.size(); i++)
                {
                    VirtualSeries series = sheet.get( i );
                    csvData.get( i + 1 )[0] = series.getName();
                    csvData.get( i + 1 )[1] = GuiUtils.getDoubleFormat().format( series
                        .getSize() ).replace( "−", "-" );
                    csvData.get( i + 1 )[2] = GuiUtils.getDoubleFormat().format( series
                        .getMinimum() ).replace( "−", "-" );
                    csvData.get( i + 1 )[3] = GuiUtils.getDoubleFormat().format( series
                        .getMaximum() ).replace( "−", "-" );
                    csvData.get( i + 1 )[4] = GuiUtils.getDoubleFormat().format( series
                        .getYRange() ).replace( "−", "-" );
                    csvData.get( i + 1 )[5] = GuiUtils.getDoubleFormat().format( series
                        .getAverage() ).replace( "−", "-" );
                    csvData.get( i + 1 )[6] = GuiUtils.getDoubleFormat().format( series
                        .getDeviation() ).replace( "−", "-" );
                }

                this.updateMessage( "Writing CSV File..." );
                PersistencyMgr.this.writeCsvData( csvData, this.csvFile );

                return null;
            }
        };
    }

    /**
     * Sixteen columns: five fixed ones, then fit parameters from column 5 onward. Parameter
     * headers are rewritten by every fitted series, so the last fitted series decides them. Series
     * without a fitting keep only their name.
     */
    public Task exportFittings(final Sheet sheet, File file)
    {
        return new Task()
        {

            private File csvFile;

            @Override
            protected Void call()
            {
                this.updateMessage( "Gathering CSV data..." );
                this.csvFile = IOUtils.ensureFileExtension( file, IOUtils.CSV );

                List<String[]> csvData = new ArrayList<>();
                for (int i = 0; i < sheet.size() + 1; i++)
                {
                    csvData.add( new String[16] );
                }

                csvData.get( 0 )[0] = "Name";
                csvData.get( 0 )[1] = "Goodness";
                csvData.get( 0 )[2] = "Deviation";
                csvData.get( 0 )[3] = "w1";
                csvData.get( 0 )[4] = "w2";

                for (int i = 0; i < sheet.size(); i++)
                {
                    VirtualSeries series = sheet.get( i );
                    csvData.get( i + 1 )[0] = series.getName();

                    if (series.hasFitting())
                    {
                        csvData.get( i + 1 )[1] = GuiUtils.getDoubleFormat().format( series.getFitting()
                            .getGoodness() ).replace( "−", "-" );
                        csvData.get( i + 1 )[2] = GuiUtils.getDoubleFormat().format( series.getFitting()
                            .getDeviation() ).replace( "−", "-" );
                        csvData.get( i + 1 )[3] = GuiUtils.getDoubleFormat().format( series.getFitting()
                            .getWeighting()[0] ).replace( "−", "-" );
                        csvData.get( i + 1 )[4] = GuiUtils.getDoubleFormat().format( series.getFitting()
                            .getWeighting()[1] ).replace( "−", "-" );

                        for (int j = 0; j < series.getFitting().getParameters().length; j++)
                        {
                            csvData.get( i + 1 )[j + 5] = GuiUtils.getDoubleFormat().format( series.getFitting()
                                .getParameters()[j].getValue() ).replace( "−", "-" );
                            csvData.get( 0 )[j + 5] = series.getFitting().getParameters()[j].getSymbol();
                        }
                    }
                }

                this.updateMessage( "Writing CSV File..." );
                PersistencyMgr.this.writeCsvData( csvData, this.csvFile );

                return null;
            }
        };
    }

    /**
     * Three columns per histogram (lower bound, upper bound, count). Rows are the largest class
     * count plus a header, e.g. histograms with 4 and 6 classes give 7 rows by 6 columns, and the
     * shorter one leaves null cells.
     */
    public Task exportHistograms(final Sheet sheet, File file)
    {
        return new Task()
        {

            private File csvFile;

            @Override
            protected Void call()
            {
                this.updateMessage( "Gathering CSV data..." );
                this.csvFile = IOUtils.ensureFileExtension( file, IOUtils.CSV );

                List<String[]> csvData = new ArrayList<>();
                int classCount = 0;
                // First pass only finds the largest class count, which fixes the row count of the
                // grid.
                for (int i = 0; i < sheet.getHistograms().size(); i++)
                {
                    classCount = Math.max( classCount, sheet.getHistograms().get( i ).size() );
                }

                for (int i = 0; i < classCount + 1; i++)
                {
                    csvData.add( new String[sheet.getHistograms().size() * 3] );
                }

                for (int i = 0; i < sheet.getHistograms().size(); i++)
                {
                    Histogram histo = sheet.getHistograms().get( i );
                    csvData.get( 0 )[i * 3] = "Lower Bound #" + i;
                    csvData.get( 0 )[i * 3 + 1] = "Upper Bound #" + i;
                    csvData.get( 0 )[i * 3 + 2] = "Class Count #" + i;

                    for (int j = 0; j < histo.size(); j++)
                    {
                        csvData.get( j + 1 )[i * 3] = GuiUtils.getDoubleFormat().format( histo.get( j )
                            .getLower() ).replace( "−", "-" );
                        csvData.get( j + 1 )[i * 3 + 1] = GuiUtils.getDoubleFormat().format( histo.get( j )
                            .getUpper() ).replace( "−", "-" );
                        csvData.get( j + 1 )[i * 3 + 2] = GuiUtils.getDoubleFormat().format( histo.get( j )
                            .getCount() ).replace( "−", "-" );
                    }
                }

                this.updateMessage( "Writing CSV File..." );
                PersistencyMgr.this.writeCsvData( csvData, this.csvFile );

                return null;
            }
        };
    }

    /**
     * Column 0 holds the x values, then each mean takes two columns, its values and its errors.
     * Rows follow sheet.length(), so a mean with fewer values leaves trailing cells null.
     */
    public Task exportMeans(final Sheet sheet, File file)
    {
        return new Task()
        {

            private File csvFile;

            @Override
            protected Void call()
            {
                this.updateMessage( "Gathering CSV data..." );
                this.csvFile = IOUtils.ensureFileExtension( file, IOUtils.CSV );

                /* Collect Data */
                List<String[]> csvData = new ArrayList<>();
                for (int i = 0; i < sheet.length() + 1; i++)
                {
                    csvData.add( new String[sheet.getMeans().size() * 2 + 1] );
                }

                /* Insert table header */
                csvData.get( 0 )[0] = sheet.getXDimension();
                for (int i = 0; i < sheet.length(); i++)
                {
                    csvData.get( i + 1 )[0] = GuiUtils.getDoubleFormat().format( sheet.getXValue( i ) ).replace( "−", "-" );
                }
                for (int i = 0; i < sheet.getMeans().size(); i++)
                {
                    Mean mean = sheet.getMeans().get( i );
                    csvData.get( 0 )[i * 2 + 1] = "Mean #" + i;
                    csvData.get( 0 )[i * 2 + 2] = "Errors #" + i;

                    for (int j = 0; j < mean.size(); j++)
                    {
                        csvData.get( j + 1 )[i * 2 + 1] = GuiUtils.getDoubleFormat().format( mean.get( j ) ).replace( "−", "-" );
                        csvData.get( j + 1 )[i * 2 + 2] = GuiUtils.getDoubleFormat().format( mean.getDeviations().get( j ) ).replace( "−", "-" );
                    }
                }

                this.updateMessage( "Writing CSV File..." );
                PersistencyMgr.this.writeCsvData( csvData, this.csvFile );

                return null;
            }
        };
    }
}
