package de.talnoren.nanocalc.plugin;

import javafx.stage.Window;

/**
 * Interface every nanocalcFX plug-in must implement.
 *
 */
public interface Plugin {

    /**
     * This is the same as the Application#start(Stage) method. The entire
     * initialization code must be here.
     *
     * @param owner Window which is the plug-in's parent
     */
    public void run(Window owner);

    /**
     * Plug-in information
     *
     * @return Plug-in information
     * @see de.talnoren.nanocalc.plugin.PluginInformation
     */
    public PluginInformation getInfo();
}
