package de.talnoren.lma;

/**
 * Thrown when a formula or the fitter cannot go on, e.g. for an unknown parameter index, constants
 * that do not match the formula or too few weighted data points.
 */
public class LMAException extends Exception {

	public LMAException(String message) {
		super(message);
	}
}
