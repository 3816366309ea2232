/*
 * Wraps the data manager's sheet copy as a pipeline step with one input and two outputs.
 * createTask builds the copy task, and when that task succeeds the handler publishes the untouched
 * input first and the copy second, then advances the pipeline. This lets later nodes change one
 * sheet and still hold the other.
 */
package de.talnoren.nanocalc.gui.pipeline.stock;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.pipeline.Pipeline;
import de.talnoren.nanocalc.gui.pipeline.PipelineNode;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.util.gui.DialogUtils;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * Copies the input sheet. The first output is the original sheet, the second output is
 * the copy.
 *
 */
public class PipeCopy extends PipelineNode {
    
    public PipeCopy() {
        setInputConnectors(1);
        setOutputConnectors(2);
        setTitle("Copy");
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/copy_sheet.png"));
        setContent(new Label("Copies the input."));
    }
    
    @Override
    public boolean isStartingPoint() {
        return false;
    }

    @Override
    public Object[] getResources() {
        return null;
    }

    @Override
    public Task createTask(Pipeline pipe) {
        Task task = DataMgr.getInstance().copySheet(getInput()[0]);
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            
            @Override
            public void handle(WorkerStateEvent t) {
                try {
                    // After success, task.get() yields the copy. A failure here, or anywhere in
                    // the chain started by pipe.next(), is shown as a dialog naming this node, and
                    // nothing further is advanced from this handler.
                    setOutput(new Sheet[]{getInput()[0], (Sheet) task.get()});
                    pipe.next();
                } catch (Exception ex) {
                    DialogUtils.showException(getScene().getWindow(), "The pipeline stopped after " + getTitle() + ".", ex);
                }
            }
        });
        return task;
    }
}
