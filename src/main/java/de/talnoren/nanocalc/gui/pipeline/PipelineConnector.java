/*
 * Acts as one connection point on a node, either INPUT or OUTPUT, drawn with a matching icon and
 * holding at most one PipelineConnection. The sheet sets and clears that link on both ends
 * together.
 */
package de.talnoren.nanocalc.gui.pipeline;

import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

/**
 * A handle to connect different {@link PipelineNode}s.
 */
class PipelineConnector extends StackPane {
    
    public final static int INPUT = 0, OUTPUT = 1;
    private int type;
    private PipelineConnection connection;
    
    public PipelineConnector(int type) {
        getStyleClass().add("connector");
        setPrefHeight(20d);
        setPrefWidth(20d);
        this.type = type;
        
        // Any type other than INPUT or OUTPUT adds no icon, and getLinkedElement then returns
        // null.
        switch(type) {
            case INPUT:
                getChildren().add(new ImageView("/de/talnoren/nanocalc/res/pipeline_input.png"));
                break;
            case OUTPUT:
                getChildren().add(new ImageView("/de/talnoren/nanocalc/res/pipeline_output.png"));
                break;
        }
    }
    
    public void setConnection(PipelineConnection connection) {
        this.connection = connection;
    }
    
    public PipelineConnection getConnection() {
        return connection;
    }
    
    public void removeConnection() {
        connection = null;
    }
    
    public boolean hasConnection() {
        return connection != null;
    }
    
    /**
     * Two levels up because a node places its connectors in a VBox that is its own child.
     */
    public PipelineNode getElement() {
        return (PipelineNode) getParent().getParent();
    }
    
    /**
     * Returns the node at the far end: an INPUT connector is the second end, so it reports the
     * connection's first node, and an OUTPUT reports the second.
     */
    public PipelineNode getLinkedElement() {
        if(hasConnection())
            switch(type) {
                case INPUT:
                    return connection.getInputElement();
                case OUTPUT:
                    return connection.getOutputElement();
            }
        
        return null;
    }
    
}
