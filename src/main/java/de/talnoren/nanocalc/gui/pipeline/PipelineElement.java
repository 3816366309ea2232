package de.talnoren.nanocalc.gui.pipeline;

import de.talnoren.nanocalc.structure.Sheet;

import javafx.concurrent.Task;

/**
 * The interface for all means of input and output for a {@link Pipeline}. 
 */
public interface PipelineElement {
    
    /**
     * Starting points have no input, but only output. They will be used as
     * indicators when parsing the pipeline.
     * 
     * @return {@code true} if this element is only generating output.
     */
    public boolean isStartingPoint();
    
    /**
     * The necessary resources for the specialized elements to process the 
     * pipeline.
     * 
     * @return Resources of this element.
     */
    public Object[] getResources() throws Exception;
    
    /**
     * Creates the Task that processes this element.
     * 
     * @param pl Pipeline this element belongs to.
     * @return Task processing this element. 
     */
    public Task createTask(Pipeline pl) throws Exception;
    
    /**
     * Sets the input for this element.
     * 
     * @param input New input. 
     */
    public void setInput(Sheet[] input);
    
    /**
     * The input used to generate the output data.
     * 
     * @return Input of this element. 
     */
    public Sheet[] getInput();
    
    /**
     * Sets the output of this element.
     * 
     * @param output New output. 
     */
    public void setOutput(Sheet[] output);
    
    /**
     * The output of this element.
     * 
     * @return Output of this element. 
     */
    public Sheet[] getOutput();
    
}
