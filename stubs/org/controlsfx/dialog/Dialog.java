// Stand-in for ControlsFX 8.0's org.controlsfx.dialog.Dialog: only its Actions (the Yes and No
// answers that Dialogs.showConfirm() returns and callers compare with ==).
package org.controlsfx.dialog;

import org.controlsfx.control.action.Action;

public class Dialog {

    public static final class Actions {
        public static final Action YES = new Action("Yes");
        public static final Action NO = new Action("No");

        private Actions() {
        }
    }
}
