package de.talnoren.nanocalc.io;

import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.cache.Cache;
import de.talnoren.util.cache.CacheList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A NFX specialization for caching double value lists. The cache will pull the series
 * from disk. The series is saved if the cache removes it.
 *
 */
class SeriesCache extends Cache<CacheList<Double>> {
    
    @Override
    public synchronized CacheList<Double> load(String key) throws IOException, ClassNotFoundException, ClassCastException {
        // Called on a cache miss. The list is read back from disk, where eviction stored it.
        return PersistencyMgr.getInstance().loadSeries(key);
    }
    
    /**
     * Invalidates the cached lists for ONE sheet.
     *
     * @param sheet
     *            The sheet to invalidate for.
     */
    public synchronized void invalidateSheet(Sheet sheet) {
        // gather the keys of all series of this sheet
        List<String> keys = new ArrayList<>();
        // Series keys must begin with the owning sheet's ID. Matching keys are collected first, so
        // the key set is not modified while it is being streamed.
        keySet().stream().filter((s) -> (s.startsWith(sheet.getID().toString())))
                .forEach((s) -> keys.add(s));
        invalidateAll(keys);
    }
    
    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<String, CacheList<Double>> eldest) {
        // An evicted list is written to disk before it leaves the cache. If saving fails, the
        // error is logged and the entry stays, so its changes are not lost.
        boolean removed = super.removeEldestEntry(eldest);
        if (removed) {
            try {
                PersistencyMgr.getInstance().saveSeries(eldest.getKey(), eldest.getValue());
            } catch (IOException ex) {
                NanocalcUtils.LOGGER.log(Level.SEVERE, "Error when saving series " + eldest.getKey(), ex);
                removed = false;
            }
        }
        return removed;
    }
}
