/*
 * Places an undecorated, non-modal dialog at the right edge of the primary screen's visual bounds
 * and slides it vertically into or out of view. fadeIn shows the stage and moves it 300 pixels
 * past its resting place: above the top on Mac, below the bottom elsewhere. A background task then
 * queues 300 one-pixel moves back onto the FX thread through Platform.runLater. fadeOut moves it
 * the opposite way and, once its task has succeeded, fires the close request.
 */
package de.talnoren.util.gui;

import de.talnoren.util.OSUtils;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public abstract class Notification extends AbstractDialog {

    private static final int FADE_IN_DISTANCE = 300;

    protected Notification(Window owner) {
        super(Modality.NONE, owner, StageStyle.UNDECORATED);
        getScene().getRoot().getStyleClass().add("notification");
    }

    public void fadeIn() {
        // show() comes first so that getWidth and getHeight below return the size of the shown
        // stage.
        show();
        setX(Screen.getPrimary().getVisualBounds().getMaxX() - getWidth() - 8);
        if (OSUtils.isMac()) {
            setY(Screen.getPrimary().getVisualBounds().getMinY() + 8 - FADE_IN_DISTANCE);
        } else {
            // For example, with maxY 1000 and height 100, the start is 1000 - 100 - 8 + 300 =
            // 1192; 300 upward steps end at 892, 8 px above the bottom.
            setY(Screen.getPrimary().getVisualBounds().getMaxY() - getHeight() - 8 + FADE_IN_DISTANCE);
        }
        Task translationTask = new Task() {

            @Override
            protected synchronized Void call() throws InterruptedException {
                if (OSUtils.isMac()) {
                    for (int i = 0; i < FADE_IN_DISTANCE; i++) {
                        Platform.runLater(() -> setY(getY() + 1.0));
                        // call is synchronized, so it holds the task's monitor that wait needs;
                        // each step pauses about 3 ms, about 0.9 s for all 300.
                        wait(3);
                    }
                } else {
                    for (int i = 0; i < FADE_IN_DISTANCE; i++) {
                        Platform.runLater(() -> setY(getY() - 1.0));
                        wait(3);
                    }
                }
                return null;
            }
        };
        Thread thread = new Thread(translationTask);
        thread.start();
    }

    public void fadeOut() {
        Task translationTask = new Task() {

            @Override
            protected synchronized Void call() throws InterruptedException {
                if (OSUtils.isMac()) {
                    for (int i = 0; i < FADE_IN_DISTANCE; i++) {
                        Platform.runLater(() -> setY(getY() - 1.0));
                        // A 1 ms pause makes the slide-out about three times faster than the
                        // slide-in.
                        wait(1);
                    }
                } else {
                    for (int i = 0; i < FADE_IN_DISTANCE; i++) {
                        Platform.runLater(() -> setY(getY() + 1.0));
                        wait(1);
                    }
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // succeeded runs on the FX thread after call returns, following the moves that
                // call queued, so the dialog closes once it is off screen.
                fireCloseRequest();
            }
        };
        Thread thread = new Thread(translationTask);
        thread.start();
    }
}
