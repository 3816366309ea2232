/*
 * Applies the expression typed into the node to the sheet on its single input and passes that
 * sheet on. createTask asks the data manager for a manipulation task over the input sheet. Its
 * success handler then publishes the input sheet as the output and advances the pipeline.
 */
package de.talnoren.nanocalc.gui.pipeline.stock;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.pipeline.Pipeline;
import de.talnoren.nanocalc.gui.pipeline.PipelineNode;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBoxBuilder;

public class PipeManipulation extends PipelineNode {
    
    private TextField expressionField;
    
    public PipeManipulation() {
        setInputConnectors(1);
        setOutputConnectors(1);
        setTitle("Manipulation");
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/manipulate.png"));
        expressionField = TextFieldBuilder.create().prefWidth(100).build();
        setContent(HBoxBuilder
                .create()
                .children(
                    new Label("Expr.:"),
                    expressionField
                )
                .alignment(Pos.CENTER)
                .spacing(GuiUtils.STD_HGAP)
                .build()
                );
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
        // The input sheet is passed as both the first and the second argument, and no new sheet is
        // created. Because the output is that same object, putting a Copy node in front keeps an
        // unaltered version on the Copy node's first output.
        Task task = DataMgr.getInstance().manipulateData(getInput()[0], getInput()[0], expressionField.getText());
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            
            @Override
            public void handle(WorkerStateEvent t) {
                // The output is set before pipe.next() so that the next node finds it. A failed or
                // cancelled task never reaches this handler, so in that case the pipeline does not
                // advance.
                setOutput(new Sheet[]{getInput()[0]});
                try {
                    pipe.next();
                } catch (Exception ex) {
                    DialogUtils.showException(getScene().getWindow(), "The pipeline stopped after " + getTitle() + ".", ex);
                }
            }
        });
        return task;
    }
}
