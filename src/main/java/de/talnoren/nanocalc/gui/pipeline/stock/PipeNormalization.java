/*
 * Normalizes the sheet on input 0 against two reference series: a highlight series from the sheet
 * on input 1 and a shadow series from the sheet on input 2. createTask reads both series indices
 * from the form, loads their values, and hands all three to the data manager's normalization task.
 * On success it forwards the input 0 sheet itself and advances the pipeline.
 */
package de.talnoren.nanocalc.gui.pipeline.stock;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.pipeline.Pipeline;
import de.talnoren.nanocalc.gui.pipeline.PipelineNode;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;
import java.util.List;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class PipeNormalization extends PipelineNode {
    
    private TextField highlightField, shadowField;

    public PipeNormalization() {
        setInputConnectors(3);
        setOutputConnectors(1);
        setTitle("Normalization");
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/normalization.png"));
        highlightField = TextFieldBuilder.create().prefWidth(30).build();
        shadowField = TextFieldBuilder.create().prefWidth(30).build();
        GridPane normalizationPane = GuiUtils.getInputGridPane(1);
        normalizationPane.add(new Label("Highlight Series:"), 0, 0);
        normalizationPane.add(highlightField, 1, 0);
        normalizationPane.add(new Label("Shadow Series:"), 0, 1);
        normalizationPane.add(shadowField, 1, 1);
        setContent(normalizationPane);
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
    public Task createTask(Pipeline pipe) throws ParseException {
        // Both indices are parsed before any series is loaded. Each index is used as entered with
        // get on its own input sheet, so entering 1 for highlight and 0 for shadow picks get(1) of
        // input 1 and get(0) of input 2.
        int highlightIndex = NanocalcUtils.toNumber(highlightField).intValue();
        int shadowIndex = NanocalcUtils.toNumber(shadowField).intValue();
        // create the series cache lists
        List<Double> high = PersistencyMgr.getInstance().getSeries(getInput()[1], getInput()[1].get(highlightIndex));
        // An out-of-range index fails here on the calling thread, before the task exists.
        List<Double> shadow = PersistencyMgr.getInstance().getSeries(getInput()[2], getInput()[2].get(shadowIndex));
        // create task
        Task task = DataMgr.getInstance().normalizeData(getInput()[0], high, shadow);
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            
            @Override
            public void handle(WorkerStateEvent t) {
                // No new sheet is produced, because the output is the input 0 sheet itself. It is
                // published before pipe.next() so the following node can read it, and errors from
                // later nodes end in a dialog naming this node.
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
