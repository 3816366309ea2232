/*
 * Supplies a sheet from the open project as the pipeline's starting node, with no inputs and one
 * output. createTask does the whole step at once: it reads the sheet number, publishes that sheet
 * as the output, advances the pipeline and returns no task.
 */
package de.talnoren.nanocalc.gui.pipeline.stock;

import de.talnoren.nanocalc.gui.pipeline.Pipeline;
import de.talnoren.nanocalc.gui.pipeline.PipelineNode;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.GuiUtils;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBoxBuilder;

/**
 * Loads a sheet from the PersistencyMgr project, specified by the sheet number entered
 * in the text field (its index in the project).
 *
 */
public class PipeInput extends PipelineNode {
    
    private TextField valueField;

    public PipeInput() {
        setOutputConnectors(1);
        setTitle("Input");
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/sheet.png"));
        valueField = TextFieldBuilder.create().prefWidth(30).build();
        setContent(HBoxBuilder.create()
                .children(
                    new Label("Sheet \u2116:"),
                    valueField
                )
                .spacing(GuiUtils.STD_HGAP)
                .alignment(Pos.CENTER)
                .build()
                );
    }

    @Override
    public boolean isStartingPoint() {
        return true;
    }

    @Override
    public Object[] getResources() {
        return null;
    }

    @Override
    public Task createTask(Pipeline pipe) throws Exception {
        // The entry is read as a number and truncated by intValue, so 2.7 selects the same sheet
        // as 2. An unparsable entry, or an index that the project's get rejects, makes this method
        // throw before any output is set.
        int index = NanocalcUtils.toNumber(valueField).intValue();
        setOutput(new Sheet[]{PersistencyMgr.getInstance().getProject().get(index)});
        // A failure further down the pipeline reaches the caller as well.
        pipe.next();
        return null;
    }
}
