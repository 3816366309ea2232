/*
 * Draws the link between two connectors: the sheet passes the upstream output connector first and
 * the downstream input connector second, and each end's node is found two parents above its
 * connector. Clicking the line asks its parent sheet to remove it.
 */
package de.talnoren.nanocalc.gui.pipeline;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;

/**
 * A line that connects two {@link PipelineConnector}s.
 */
class PipelineConnection extends Line {

    private PipelineConnector input, output;
    
    public PipelineConnection(PipelineConnector input, PipelineConnector output) {
        getStyleClass().add("connection");
        this.input = input;
        this.output = output;
        // The cast holds because the sheet adds each connection as its own child.
        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                ((PipelineSheet) getParent()).removeConnection(PipelineConnection.this);
            }
        });
    }
    
    public PipelineConnector getInputConnector() {
        return input;
    }
    
    public PipelineConnector getOutputConnector() {
        return output;
    }
    
    public PipelineNode getInputElement() {
        return (PipelineNode) input.getParent().getParent();
    }
    
    public PipelineNode getOutputElement() {
        return (PipelineNode) output.getParent().getParent();
    }
    
}
