/*
 * Dialog subclass of AbstractStage that passes modality, owner and style up unchanged and adds
 * nothing else.
 */
package de.talnoren.util.gui;

import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class AbstractDialog extends AbstractStage {

    protected AbstractDialog(final Modality modality, final Window owner, final StageStyle style) {
        super(modality, owner, style);
    }

}
