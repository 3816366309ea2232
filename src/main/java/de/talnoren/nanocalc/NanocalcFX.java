package de.talnoren.nanocalc;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.gui.pipeline.PipelineMgr;
import de.talnoren.nanocalc.io.Legacy;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.io.UpdateMgr;
import de.talnoren.nanocalc.plugin.PluginMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.OSUtils;
import de.talnoren.util.gui.GuiUtils;

import java.awt.Desktop;
import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Stage;

/**
 * This is the main class of nanocalcFX. Here all managers are started, the main application stage is launched and the
 * JVM is terminated on closing.
 *
 */
public class NanocalcFX extends Application {
    
    //Version of this nanocalc release
    public static final NanocalcUtils.Version VERSION = new NanocalcUtils.Version(0,95,247);
    //Version description of this nanocalc release
    public static final String VERSION_SHORT = "beta";
    
    /**
     * Runs before start(). The devmode check comes first so the header and every manager already
     * see the changed NANOCALC_HOME. Managers are created here in this order, before any window
     * exists.
     */
    @Override
    public void init() throws Exception{
        //check if this is debug mode
        if(getParameters().getUnnamed().contains("devmode")) {
            //set working dir to nanocalc home
            IOUtils.NANOCALC_HOME = IOUtils.WORKING_DIR;
            //switch to devmode
            GuiMgr.getInstance().setDevMode(true);
        }
                        
        //print header to screen
        NanocalcUtils.LOGGER.log(Level.INFO,
                "nanocalcFX Copyright (C) 2012 - 2013 Example Corp\n"
                + "This program comes with ABSOLUTELY NO WARRANTY; for details refere to the manual.\n"
                + "This is free software, and you are welcome to redistribute it under certain conditions.\n"
                + "\n"
                + "Starting nanocalcFX {0} on {1} ({4}) {2}.\n"
                + "Working location:    {3}\n"
                + "NanocalcFX location: {5}\n"
                + "Allocatable memory:  {6} MB\n"
                ,new Object[]{VERSION, OSUtils.OS_NAME, OSUtils.OS_ARCH, IOUtils.WORKING_DIR, OSUtils.OS_VERSION, IOUtils.NANOCALC_HOME, GuiUtils.getDoubleFormat(0).format(OSUtils.MAX_RAM)});
        
        //Do loading of managers and settings here already, before the GUI is launched.
        
        //start persistency manager
        PersistencyMgr.getInstance();
    
        //Load settings etc
        DataMgr.getInstance().loadSettings(null);

        //check for plugins
        PluginMgr.getInstance().checkForPlugins();
        
        //initialize legacy support
        Legacy.getInstance();
        
        //initialize the GUI manager
        GuiMgr.getInstance();
        
        //initiate the UpdateManager before the pipelineMgr
        UpdateMgr.getInstance();
        
        //initiate the pipeline manager
        PipelineMgr.getInstance();
        
    }
    
    /**
     * This method specifies how to deal with start parameters passed via command line and
     * loads the primary stage.
     * 
     * Allowed parameters are:
     * - ui=[true|false] -> load/don't load UI. Force console mode?
     * - file=[name,...] -> open files
     * 
     * @param primaryStage
     */
    @Override
    public void start(Stage primaryStage) {
        // Any Throwable is only logged, so a failing step skips the remaining steps instead of
        // ending the launch.
        try {
            // Set before the UI is built, so code relying on the default locale formats in English
            // from here on.
            Locale.setDefault(Locale.ENGLISH);      
            
            // getSplashScreen() returns null when no splash image was configured.
            if(SplashScreen.getSplashScreen() != null && SplashScreen.getSplashScreen().isVisible()) {
                SplashScreen.getSplashScreen().close();
            }
            
            //check for UI launch parameter
            if(getParameters().getNamed().containsKey("ui")
                    && getParameters().getNamed().get("ui").equals("false")){
                // Console mode: the primary stage is never shown, and these managers are told to
                // avoid UI calls.
                DataMgr.getInstance().noUiCalls();
                Legacy.getInstance().noUiCalls();
                PersistencyMgr.getInstance().noUiCalls();
            }else{
                //load GUI
                GuiMgr.getInstance().launch(primaryStage);
            }
            
            //if file names are submitted as parameter, split them and
            //load each file that exists
            if(getParameters().getNamed().containsKey("file")) {
                // A comma always separates entries, so paths containing commas cannot be passed.
                // For example, file=a.csv,b.csv loads two files. Paths that do not exist are
                // skipped without a message.
                loadFiles(new LinkedList<>(Arrays.asList(getParameters().getNamed().get("file").split(","))));
            }
            
            //check for debug mode
            if(getParameters().getUnnamed().contains("devmode")) {
            }
            
        } catch (Throwable ex) {
            NanocalcUtils.LOGGER.log(Level.SEVERE, "", ex);
        }
    }
    
    /**
     * Loads the files in turn. A project opens in the background, so the files after it are loaded
     * once it is open and its tabs are shown: they are imported into it.
     */
    private void loadFiles(Queue<String> paths) {
        while(!paths.isEmpty()) {
            File file = new File(paths.poll());
            if(file.exists()) {
                GuiMgr.getInstance().loadFile(file);
                if(file.isDirectory() || file.getName().toLowerCase().matches(".*\\.p?nfx")) {
                    PersistencyMgr.getInstance().projectProperty().addListener(new ChangeListener<Project>() {
                        @Override
                        public void changed(ObservableValue<? extends Project> value, Project oldProject, Project newProject) {
                            if(newProject != null) {
                                value.removeListener(this);
                                Platform.runLater(() -> loadFiles(paths));
                            }
                        }
                    });
                    return;
                }
            }
        }
    }
    
    /**
     * Does all clean-up work, before nanocalcFX is closed.
     */
    @Override
    public void stop() {
        //Save project settings        
        try {
            // The project is closed first. A failure is only logged, so settings are still saved
            // afterwards.
            PersistencyMgr.getInstance().closeProject();
        } catch (IOException ex) {
            NanocalcUtils.LOGGER.log(Level.SEVERE,"Could not save project.", ex);
        }
        
        //Save nanocalcFX settings
        DataMgr.getInstance().saveSettings(null);
        
        //Check if Update must be performed at application exit
        if(UpdateMgr.getInstance().getStatus() == UpdateMgr.Status.EXECUTE_UPDATE) {
            // Only the first update file is opened, with the desktop's default handler for that
            // file type. This runs on a thread of its own, which then ends the JVM: a desktop call
            // on the JavaFX thread blocks for good on Linux.
            new Thread(() -> { try {
                //execute update file
                //TODO Add code to delete all modules prior to update!
                Desktop.getDesktop().open(new File(DataMgr.DOWNLOAD.getAbsolutePath() + File.separator + UpdateMgr.getInstance().getUpdateFiles().get(0)));
            } catch (IOException ex) {
                // A failed update is only logged, and the JVM still exits.
                NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not perform update.", ex);
            }
            System.exit(0); }).start();
            return;
        }
        
        //kill the JVM here
        System.exit(0);
    }

    /**
     * Launches the JavaFX application.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Blocks until the application ends, calling init(), start() and stop() in turn.
        launch(args);
    }
    
}
