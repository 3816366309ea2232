/*
 * ArrayList with an extra updated flag that callers set through a constructor or setUpdated and
 * read back; the flag is left out of serialization.
 */
package de.talnoren.util.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Because updated is transient, a deserialized list always reports false, whatever the flag was
 * when it was written.
 */
public class CacheList<T> extends ArrayList<T> implements Serializable
{
	
	private static final long serialVersionUID = 1535001122294274270L;
	
	/** default: not updated */
	private transient boolean updated = false;
	
	public CacheList()
	{}
	
	
	public CacheList(Collection<T> c)
	{
		super(c);
	}
	
	public CacheList(boolean updated)
	{
		this.updated = updated;
	}
	
	public CacheList(Collection<T> c, boolean updated)
	{
		super(c);
		this.updated = updated;
	}
	
	public boolean isUpdated()
	{
		return updated;
	}
	
	public synchronized void setUpdated(boolean updated)
	{
		this.updated = updated;
	}
}
