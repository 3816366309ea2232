// Stand-in for ControlsFX 8.0's org.controlsfx.dialog.Dialogs (fluent dialog builder), built on
// JavaFX's own Alert, TextInputDialog and Dialog. Every dialog is modal and owned by owner(...).
package org.controlsfx.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.controlsfx.control.action.Action;

public class Dialogs {

    private Window owner;
    private String title;
    private String masthead;
    private String message;
    /**
     * By default a confirm dialog here offers only Yes and No, while the ControlsFX confirm dialog
     * also offers Cancel unless actions(...) is called.
     */
    private Action[] actions = {Dialog.Actions.YES, Dialog.Actions.NO};

    public static Dialogs create() {
        return new Dialogs();
    }

    public Dialogs owner(Window owner) {
        this.owner = owner;
        return this;
    }

    public Dialogs title(String title) {
        this.title = title;
        return this;
    }

    public Dialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public Dialogs message(String message) {
        this.message = message;
        return this;
    }

    public Dialogs actions(Action... actions) {
        this.actions = actions;
        return this;
    }

    public void showInformation() {
        alert(AlertType.INFORMATION).showAndWait();
    }

    public void showWarning() {
        alert(AlertType.WARNING).showAndWait();
    }

    public void showError() {
        alert(AlertType.ERROR).showAndWait();
    }

    /** The error dialog with the exception's stack trace in its expandable part. */
    public void showException(Throwable ex) {
        Alert alert = alert(AlertType.ERROR);
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        TextArea area = new TextArea(trace.toString());
        area.setEditable(false);
        alert.getDialogPane().setExpandableContent(area);
        alert.showAndWait();
    }

    /** Offers the actions in the given order; returns the chosen one (closing the window counts as No). */
    public Action showConfirm() {
        Alert alert = alert(AlertType.CONFIRMATION);
        alert.getButtonTypes().clear();
        for (Action action : actions) {
            ButtonData data = action == Dialog.Actions.YES ? ButtonData.YES
                    : action == Dialog.Actions.NO ? ButtonData.NO : ButtonData.OTHER;
            alert.getButtonTypes().add(new ButtonType(action.getText(), data));
        }
        ((ButtonBar) alert.getDialogPane().lookup(".button-bar")).setButtonOrder(ButtonBar.BUTTON_ORDER_NONE);
        Optional<ButtonType> chosen = alert.showAndWait();
        int index = chosen.isPresent() ? alert.getButtonTypes().indexOf(chosen.get()) : -1;
        return index < 0 ? Dialog.Actions.NO : actions[index];
    }

    /** Returns the entered text, or null when cancelled. */
    public String showTextInput() {
        TextInputDialog dialog = new TextInputDialog();
        setUp(dialog);
        return dialog.showAndWait().orElse(null);
    }

    /** Shows the task's message and progress until the task ends; returns at once. */
    public void showWorkerProgress(Task<?> task) {
        javafx.scene.control.Dialog<ButtonType> dialog = new javafx.scene.control.Dialog<>();
        setUp(dialog);
        Label text = new Label();
        text.textProperty().bind(task.messageProperty());
        ProgressBar bar = new ProgressBar();
        bar.setPrefWidth(360);
        bar.progressProperty().bind(task.progressProperty());
        dialog.getDialogPane().setContent(new VBox(8, text, bar));
        task.stateProperty().addListener((obs, old, state) -> {
            if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                dialog.setResult(ButtonType.CLOSE);
                dialog.close();
            }
        });
        if (!task.isDone()) {
            dialog.show();
        }
    }

    private Alert alert(AlertType type) {
        Alert alert = new Alert(type);
        setUp(alert);
        return alert;
    }

    private void setUp(javafx.scene.control.Dialog<?> dialog) {
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText(masthead);
        dialog.setContentText(message);
    }
}
