/*
 * Wraps a single setting value of any type and converts it on request. The numeric getters convert
 * any Number, narrowing where needed, and otherwise cast the raw value; the remaining getters are
 * plain casts.
 */
package de.talnoren.nanocalc.structure;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Generic definition of setting with different types.
 *
 */
public class SettingItem implements Serializable {

    private static final long serialVersionUID = 20130624L;
    private Object item;

    public SettingItem() {
        this(null);
    }

    public SettingItem(Object o) {
        this.item = o;
    }

    public Object get() {
        return this.item;
    }

    public void set(Object o) {
        this.item = o;
    }

    /**
     * Any Number converts via floatValue; another type throws ClassCastException, and a null value
     * throws NullPointerException when unboxed.
     */
    public float toFloat() {
        if (item instanceof Number) {
            return ((Number) item).floatValue();
        }
        return (Float) item;
    }

    public double toDouble() {
        if (item instanceof Number) {
            return ((Number) item).doubleValue();
        }
        return (Double) item;
    }

    /**
     * byteValue narrows, e.g. Integer 300 gives 44.
     */
    public byte toByte() {
        if (item instanceof Number) {
            return ((Number) item).byteValue();
        }
        return (Byte) item;
    }

    public short toShort() {
        if (item instanceof Number) {
            return ((Number) item).shortValue();
        }
        return (Short) item;
    }

    public int toInt() {
        if (item instanceof Number) {
            return ((Number) item).intValue();
        }
        return (Integer) item;
    }

    public long toLong() {
        if (item instanceof Number) {
            return ((Number) item).longValue();
        }
        return (Long) item;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no value is set.
        return item.toString();
    }

    public boolean toBool() {
        return (Boolean) item;
    }

    public File toFile() {
        return (File) item;
    }

    /**
     * Unchecked casts: a wrong type surfaces as ClassCastException where the caller uses the
     * result as T.
     */
    public <T> T[] toArray() {
        return (T[]) item;
    }

    public <T extends Collection> T toCollection() {
        return (T) item;
    }

    public <T extends Set> T toSet() {
        return (T) item;
    }

    public <T extends Map> T toMap() {
        return (T) item;
    }
}
