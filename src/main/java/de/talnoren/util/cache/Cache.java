package de.talnoren.util.cache;

import de.talnoren.nanocalc.util.NanocalcUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Very simple cache based on a LinkedHashMap with a maximum number of entries. The cached values will be loaded
 * lazily (when needed) and kept in the cache. If the 'maximumSize' is exceeded, the eldest entry is removed.
 * 
 */
public abstract class Cache<T> extends LinkedHashMap<String,T>
{
	
	private int maximumSize;
	
	public Cache()
	{
		this(Integer.MAX_VALUE);
	}
	
	
	public Cache(int maximumSize)
	{
		// Capped at 512 so the default maximum, Integer.MAX_VALUE, does not allocate a huge table.
		super(Math.min(512,  maximumSize));
		this.maximumSize = maximumSize;
	}
	
	public void setMaximumSize(int maximumSize)
	{
		this.maximumSize = maximumSize;
	}
	
	public int getMaximumSize()
	{
		return maximumSize;
	}
	
	
	@Override
	public synchronized T put(String key, T value)
	{
		return super.put(key, value);
	}
	
	@Override
	public synchronized void putAll(Map<? extends String, ? extends T> map)
	{
		super.putAll(map);
	}
	
	@Override
	public synchronized T get(Object key)
	{
		T t = super.get(key);
		// A key mapped to null counts as missing and is loaded again. Load failures, including a
		// null key, are logged and return null.
		if (t == null)
		{
			try
			{
				put(key.toString(), load(key.toString()));
				// Read back instead of returning the loaded value: with maximumSize 0 the put
				// evicts the new entry at once, giving null.
				return super.get(key);
			}
			catch (Exception ex)
			{
				NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not load series associated with '" + key + "'.", ex);
			}
		}
		return t;
	}
	
	
	public synchronized void invalidate(String key)
	{
		this.remove(key);
	}
	
	public synchronized void invalidateAll(List<String> keys)
	{
		keys.stream().forEach(s -> remove(s));
	}
	
	public synchronized void invalidateAll()
	{
		clear();
	}
	
	@Override
	protected synchronized boolean removeEldestEntry(java.util.Map.Entry<String, T> eldest)
	{
		// Insertion order, so the oldest insert is dropped, one per put; lowering the maximum
		// shrinks the map gradually.
		return this.size() > maximumSize;
	}
	
	public abstract T load(String key) throws Exception;
	
}
