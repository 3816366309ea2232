/*
 * Dialog variant of AdvAbstractStage that passes modality, owner, style and the related sheet up
 * unchanged and adds no behaviour of its own.
 */
package de.talnoren.util.gui;

import de.talnoren.nanocalc.structure.Sheet;

import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class AdvAbstractDialog extends AdvAbstractStage {
    
    protected AdvAbstractDialog(final Modality modality, final Window owner, final StageStyle style, final Sheet relatedSheet) {
        super(modality, owner, style, relatedSheet);
    }
}
