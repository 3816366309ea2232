/*
 * Empty abstract base that adds nothing to the JavaFX Task it extends.
 */
package de.talnoren.util;

import javafx.concurrent.Task;

public abstract class CancelableTask<T> extends Task<T> {

}
