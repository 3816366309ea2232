/*
 * One-call helpers over the ControlsFX Dialogs builder: each sets the owner, a fixed title and the
 * text, then shows one kind of dialog. The information, warning, error and exception helpers
 * return nothing, the confirm helpers return the chosen Action and the input helpers return the
 * typed text. showProgress instead binds a progress dialog to a task and starts that task on a new
 * thread.
 */
package de.talnoren.util.gui;

import javafx.concurrent.Task;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

public class DialogUtils {
    
    public static void showInformation(Window owner, String message) {
        Dialogs.create()
            .owner(owner)
            .title("Information")
            .message(message)
            .showInformation();
    }
    
    public static void showWarning(Window owner, String message) {
        Dialogs.create()
            .owner(owner)
            .title("Warning")
            .message(message)
            .showWarning();
    }
    
    public static void showError(Window owner, String message) {
        Dialogs.create()
            .owner(owner)
            .title("Error")
            .message(message)
            .showError();
    }
    
    /**
     * The message is taken from the throwable and may be null; the overload below lets the caller
     * supply it instead.
     */
    public static void showException(Window owner, Throwable ex) {
        Dialogs.create()
            .owner(owner)
            .title("Error")
            .message(ex.getMessage())
            .showException(ex);
    }
    
    public static void showException(Window owner, String msg, Throwable ex) {
        Dialogs.create()
            .owner(owner)
            .title("Error")
            .message(msg)
            .showException(ex);
    }
    
    /**
     * Offers only NO and YES, in that order, and returns the Action picked, which callers compare
     * against Dialog.Actions.YES.
     */
    public static Action showYesNo(Window owner, String message) {
        return Dialogs.create()
            .owner(owner)
            .title("Question")
            .message(message)
            .actions(Dialog.Actions.NO, Dialog.Actions.YES)
            .showConfirm();
    }
    
    /**
     * Leaves the choice of buttons to the builder's default confirm actions.
     */
    public static Action showConfirm(Window owner, String message) {
        return Dialogs.create()
            .owner(owner)
            .title("Question")
            .message(message)
            .showConfirm();
    }
    
    public static String showInput(final Window owner, final String message) {
        return Dialogs.create()
                .owner(owner)
                .title("Input Required")
                .message(message)
                .showTextInput();
    }
    
    /**
     * The masthead adds a header text above the message.
     */
    public static String showInput(final Window owner, final String message, final String masthead) {
        return Dialogs.create()
                .owner(owner)
                .title("Input Required")
                .message(message)
                .masthead(masthead)
                .showTextInput();
    }
    
    public static void showProgress(Window owner, String masthead, Task task) {
        Dialogs.create()
            .owner(owner)
            .title("Progress")
            .masthead(masthead)
            .showWorkerProgress(task);
        // The dialog is bound to the task before this thread starts it, so it sees the task from
        // its first state change; a Task runs only once, so callers must not start it themselves.
        Thread th = new Thread(task);
        th.start();
    }
    
}
