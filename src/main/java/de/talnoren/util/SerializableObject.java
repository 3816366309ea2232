package de.talnoren.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Provides write/read methods for ObjectOutputStreams.
 * 
 *
 */
public interface SerializableObject extends Serializable {

    /**
     * Defines how a object is saved in an file.
     * @param out output stream
     * @throws IOException if any input/output operation throws an exception
     */
    public void write(ObjectOutputStream out) throws IOException;

    /**
     * Defines how an object is read from an file.
     * @param in input stream
     * @throws IOException if any input/output operation throws an exception
     * @throws ClassNotFoundException if the class of a serialized object cannot be found.
     * @throws ClassCastException if the cast of an object is not compatible
     */
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException, ClassCastException;
}
