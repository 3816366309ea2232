package de.talnoren.nanocalc.gui.pipeline;

import java.util.ArrayList;

import javafx.concurrent.Task;

/**
 * Manages a collection of elements that have a dependency between each other.
 */
public class Pipeline extends ArrayList<PipelineElement> {

    private int counter;
    
    /**
     * Creates the Task of the next element and starts it.
     * 
     * @throws Exception if the Task could not be created.
     */
    public void next() throws Exception {
        // The counter advances before createTask runs, so a failed creation still skips that
        // element. Past the last element the pipeline has ended and nothing is started.
        if (counter >= size()) {
            return;
        }
        Task t = get(counter++).createTask(this);
        //Let the Task run in a separate Thread.
        new Thread(t).start();
    }
    
    public void reset() {
        counter = 0;
    }
    
    /**
     * Starts again from the first element, whatever position the counter had reached.
     */
    public void restart() throws Exception {
        reset();
        next();
    }
    
}
