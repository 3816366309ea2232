package de.talnoren.nanocalc.data;

/**
 * This exception signals problems and violations in the application integrity
 * occurred through manipulation/changes at DataMgr classes.
 *
 */
public class DataException extends Exception {

    public DataException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace is not lost.
     */
    public DataException(String msg, Throwable src) {
        super(msg, src);
    }
    
}
