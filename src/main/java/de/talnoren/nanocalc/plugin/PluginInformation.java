package de.talnoren.nanocalc.plugin;

import de.talnoren.nanocalc.util.NanocalcUtils;

import java.util.HashMap;

/**
 * Stores information about the plug-in. Error exception handling is delegated
 * to the client.
 * 
 */
public class PluginInformation extends HashMap<String, String> {
    
    /*
     * Keys used in information map
     */
    public static final String NAME = "name";
    public static final String AUTHOR = "author";
    public static final String DESCRIPTION = "description";
    public static final String VERSION = "version";
    public static final String UPDATE_URL = "update_url";
    
    /**
     * Convenience method: push an attribute - value pair to this map and return
     * this map.
     * 
     * @param key Attribute key
     * @param value Attribute value
     * @return This map
     */
    public PluginInformation push(String key, String value) {
        put(key, value);
        return this;
    }
    
    public String getName() {
        String s = get(NAME);
        if (s == null) {
            return "Unknown";
        }
        return s;
    }
    
    public String getAuthor() {
        String s = get(AUTHOR);
        if (s == null) {
            return "Unknown";
        }
        return s;
    }
    
    public String getDescription() {
        String s = get(DESCRIPTION);
        if (s == null) {
            return "No description.";
        }
        return s;
    }
    
    public NanocalcUtils.Version getVersion() {
        String s = get(VERSION);
        if (s == null) {
            return new NanocalcUtils.Version("0.0.0");
        }
        return new NanocalcUtils.Version(s);
    }
    
    public String getUpdateURL() {
        String s = get(UPDATE_URL);
        if (s == null) {
            return "No update URL.";
        }
        return s;
    }
    
}
