package de.talnoren.util.cache;

import java.util.Map;

import javafx.concurrent.Task;

/**
 * Base class for implementing background loading processes for a certain Cache.
 * <p>
 * Implementing classes have to define the loadNext() method to provide the related cache with entries. Loading stops
 * when loadNext() returns null, the maximum size of the cache is reached or the task is cancelled.
 * </p>
 * 
 */
public abstract class LazyCacheLoader<T> extends Task
{
	
	/** The cache on which to load the entries */
	private Cache<T> relatedCache;
	
	/** Delay between fetching the cache entries (in ms) */
	private long delay;
	
	public LazyCacheLoader(Cache<T> relatedCache)
	{
		this(relatedCache, 10);
	}
	
	
	public LazyCacheLoader(Cache<T> relatedCache, long delay)
	{
		this.relatedCache = relatedCache;
		this.delay = delay;
	}
	
	/**
	 * Tries to load the next element
	 * 
	 * @param index index of the element to load
	 * @return Entry<String, T> for the cache, or null if there is nothing more to load
	 */
	protected abstract Map.Entry<String, T> loadNext(int index);
	
	@Override
	protected synchronized Void call() throws Exception
	{
		// Loads at most getMaximumSize() entries, for indices 0, 1, 2 and so on; cancellation is
		// checked only between entries.
		for (int i = 0; i < relatedCache.getMaximumSize() && !isCancelled(); i++)
		{
			final Map.Entry<String, T> entry = loadNext(i);
			if (entry == null) break;
			relatedCache.put(entry.getKey(), entry.getValue());
			// Waits on this task's own monitor, held because call is synchronized. A delay of 0
			// waits until notified; a negative one throws IllegalArgumentException.
			wait(delay);
		}
		
		return null;
	}
}
