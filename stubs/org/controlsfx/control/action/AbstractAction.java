// Stand-in for ControlsFX 8.0's org.controlsfx.control.action.AbstractAction (not in ControlsFX 11):
// an Action whose subclass supplies execute(ActionEvent), run when the action is fired.
package org.controlsfx.control.action;

import javafx.event.ActionEvent;

public abstract class AbstractAction extends Action {

    public AbstractAction(String text) {
        super(text);
        setEventHandler(this::execute);
    }

    public abstract void execute(ActionEvent ae);
}
