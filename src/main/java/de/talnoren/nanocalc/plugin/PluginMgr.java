package de.talnoren.nanocalc.plugin;

import com.google.common.io.Files;

import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Scans and stores all *.class files for plug-ins in ./plugins folder.
 *
 */
public class PluginMgr {

    public static final File PLUGINS = new File(IOUtils.NANOCALC_HOME
            + File.separator + "plugins");

    /*
     * Lazily initialized singleton holder
     */
    private static class PluginMgrHolder {

        private static final PluginMgr INSTANCE = new PluginMgr();
    }

    /**
     * Return the single plug-in manager instance.
     *
     * @return The plug-in manager
     */
    public static PluginMgr getInstance() {
        return PluginMgrHolder.INSTANCE;
    }

    private Map<String, Class<?>> plugins = new HashMap<String, Class<?>>();
    private URLClassLoader pluginLoader;

    private PluginMgr() {
        try {
            pluginLoader = new URLClassLoader(new URL[]{PLUGINS.toURI().toURL()},
                    PluginMgr.class.getClassLoader());
        } catch (MalformedURLException ex) { /* Can never happen */ }
    }

    public void checkForPlugins() throws MalformedURLException {
        if (PLUGINS.exists()) {
            for (File f : PLUGINS.listFiles(new PluginFilter())) {
                checkRecursively(f, "");
            }
        } else {
            /* Not found: create */
            NanocalcUtils.LOGGER.log(Level.INFO,
                    "Plug-in directory not found. Creating new one.");
            PLUGINS.mkdirs();
        }
    }

    /**
     * Recursively check all of the files and try to load it as a class.
     *
     * @param current File to check.
     * @param parent Parent string for URLClassLoader
     */
    private void checkRecursively(final File current, final String parent) {
        if (current.isDirectory()) {
            for (File file : current.listFiles(new PluginFilter())) {
                checkRecursively(file, parent + Files.getNameWithoutExtension(current.getAbsolutePath()) + ".");
            }
        } else if (current.isFile()) {
            try {
                /* Try to load the potential plug-in */
                Class<?> clazz = pluginLoader.loadClass(parent + Files.getNameWithoutExtension(current.getAbsolutePath()));
                /* Check if class really is a core nanocalcFX plug-in */
                Plugin plugin = (Plugin) clazz.newInstance();
                plugins.put(Files.getNameWithoutExtension(current.getAbsolutePath()), clazz);
                NanocalcUtils.LOGGER.log(Level.INFO, "{0} loaded as plugin.", current.getAbsolutePath());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            } catch (Error | Exception ex) {
                NanocalcUtils.LOGGER.log(Level.SEVERE, current.getAbsolutePath() + " is not a well-formed nanocalcFX plug-in.", ex);
            }
        }
    }

    /**
     * Get map containing all found plug-ins.
     *
     * @return The plug-ins (plugin name, plugin class)
     */
    public Map<String, Class<?>> getPlugins() {
        return plugins;
    }

    private class PluginFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isDirectory() || file.getAbsolutePath().endsWith(".class");
        }
    }
}
