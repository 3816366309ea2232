/*
 * Holds nodes in both its elements list and its children and lets the user move and wire them with
 * the mouse. A primary press on a node stores an offset so dragging moves it; a press on an output
 * connector instead draws a preview line and marks that connector active, and releasing over
 * another node links it to that node's first free input. The sheet grows to fit nodes placed or
 * dropped past its size.
 */
package de.talnoren.nanocalc.gui.pipeline;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Line;

/**
 * A control to graphically edit and display pipelines. Manage a collection of
 * {@link PipelineNode} that can be connected to each other.
 * 
 * @see Pipeline
 */
public class PipelineSheet extends AnchorPane {
    
    private List<PipelineNode> elements;
    private Point2D dragBuffer;
    private Line dragLine;
    /**
     * Output connector a connection drag started from; set on its press and cleared by the release
     * handled in its node.
     */
    private PipelineConnector activeConnector;
    
    public PipelineSheet() {
        getStyleClass().add("pipeline");
        elements = new ArrayList<PipelineNode>();
    }
    
    public void addElement(PipelineNode e) {
        addElement(e, 0, 0);
    }
    
    public void addElement(PipelineNode e, double x, double y) {
        elements.add(e);
        getChildren().add(e);
        e.relocate(x, y);
        
        if(x > getWidth())
            setWidth(x + e.getWidth());
        if(y > getHeight())
            setHeight(y + e.getHeight());
        
        //Drag & drop.
        e.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Example: a node at layoutX 100 pressed at screen x 500 stores -400, so dragging
                // to screen x 530 moves it to 130.
                if(t.getButton() == MouseButton.PRIMARY)
                    dragBuffer = new Point2D(e.getLayoutX() - t.getScreenX(), e.getLayoutY() - t.getScreenY());
            }
        });
        e.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // A move is skipped unless both new coordinates stay above zero.
                if(t.isPrimaryButtonDown() && t.getScreenX() + dragBuffer.getX() > 0 && t.getScreenY() + dragBuffer.getY() > 0)
                    e.relocate(t.getScreenX() + dragBuffer.getX(), t.getScreenY() + dragBuffer.getY());
            }
        });
        e.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // A release after a connector drag bubbles from the connector up to this node, so
                // activeConnector tells a plain move from a connection attempt.
                if(activeConnector == null) {
                    if(e.getLayoutX() + e.getWidth() > getWidth())
                        setWidth(e.getLayoutX() + e.getWidth());
                    if(e.getLayoutY() + e.getHeight() > getHeight())
                        setHeight(e.getLayoutY() + e.getHeight());
                } else {
                    // The event's x and y are local to this node, so adding its layout position
                    // gives sheet coordinates for the hit test.
                    PipelineNode pe = findElement(t.getX() + e.getLayoutX(), t.getY() + e.getLayoutY());
                    // A node cannot connect to itself, and a node with no free input is ignored;
                    // either way the active connector is cleared below.
                    if(pe != null && !pe.equals(e) && pe.getInputConnectors().size() > 0) {
                        for (int i = 0; i < pe.getInputConnectors().size(); i++) {
                            PipelineConnector leadingConnector = pe.getInputConnectors().get(i);
                            // Takes the first unconnected input; an output keeps only one link, so
                            // its earlier connection is removed first.
                            if(!leadingConnector.hasConnection()) {
                                //Remove any active connection.
                                if(activeConnector.hasConnection())
                                    removeConnection(activeConnector.getConnection());
                                
                                //Set new connection.
                                PipelineConnection pc = new PipelineConnection(activeConnector, leadingConnector);
                                // Index 0 draws the line behind every node.
                                getChildren().add(0, pc);
                                activeConnector.setConnection(pc);
                                leadingConnector.setConnection(pc);
                                // Each end is the connector's centre on the sheet: connector
                                // offset plus column offset plus node position plus half its size.
                                // Connector and node positions are bound, while column offset and
                                // half-size are read once.
                                pc.startXProperty().bind(activeConnector.layoutXProperty()
                                        .add(activeConnector.getParent().getLayoutX())
                                        .add(activeConnector.getParent().getParent().layoutXProperty())
                                        .add(activeConnector.getWidth() / 2));
                                pc.startYProperty().bind(activeConnector.layoutYProperty()
                                        .add(activeConnector.getParent().getLayoutY())
                                        .add(activeConnector.getParent().getParent().layoutYProperty())
                                        .add(activeConnector.getHeight() / 2));
                                pc.endXProperty().bind(leadingConnector.layoutXProperty()
                                        .add(leadingConnector.getParent().getLayoutX())
                                        .add(leadingConnector.getParent().getParent().layoutXProperty())
                                        .add(leadingConnector.getWidth() / 2));
                                pc.endYProperty().bind(leadingConnector.layoutYProperty()
                                        .add(leadingConnector.getParent().getLayoutY())
                                        .add(leadingConnector.getParent().getParent().layoutYProperty())
                                        .add(leadingConnector.getHeight() / 2));
                                break;
                            }
                        }
                    }
                    activeConnector = null;
                }
            }
        });
        
        for (final PipelineConnector  con : e.getOutputConnectors()) {
            con.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    if(t.getButton() == MouseButton.PRIMARY) {
                        // The X offset adds the column position and the press point inside the
                        // connector, so the pointer's screen X plus this offset gives its X on the
                        // sheet.
                        dragBuffer = new Point2D(
                                e.getLayoutX() - t.getScreenX() + con.getParent().getLayoutX() + con.getLayoutX() + t.getX(),
                                e.getLayoutY() - t.getScreenY() + con.getLayoutY() + t.getY());
                        // Starts as a zero-length line at the connector's centre; dragging moves
                        // only its end.
                        dragLine = new Line(
                                dragBuffer.getX() + t.getScreenX() - t.getX() + con.getWidth() / 2,
                                dragBuffer.getY() + t.getScreenY() - t.getY() + con.getHeight() / 2,
                                dragBuffer.getX() + t.getScreenX() - t.getX() + con.getWidth() / 2,
                                dragBuffer.getY() + t.getScreenY() - t.getY() + con.getHeight() / 2);
                        dragLine.getStyleClass().add("connection");
                        getChildren().add(dragLine);
                        activeConnector = con;
                    }
                    // Consuming stops the node's own press handler from starting a move.
                    t.consume();
                }
            });
            con.setOnMouseDragged(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    if(t.isPrimaryButtonDown()) {
                        dragLine.setEndX(t.getScreenX() + dragBuffer.getX());
                        dragLine.setEndY(t.getScreenY() + dragBuffer.getY());
                    }
                    t.consume();
                }
            });
            con.setOnMouseReleased(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent t) {
                    // Only removes the preview line; the real connection is made by the node's
                    // release handler.
                    if(dragLine != null)
                        getChildren().remove(dragLine);
                }
            });
        }
    }
    
    public List<PipelineNode> getElements() {
        return elements;
    }
    
    /**
     * Clears the link on both connectors so each can take a new one.
     */
    void removeConnection(PipelineConnection c) {
        getChildren().remove(c);
        c.getOutputConnector().removeConnection();
        c.getInputConnector().removeConnection();
    }
    
    /**
     * Connections go first so no connector on another node keeps a line that has left the sheet.
     */
    void removeElement(PipelineNode e) {
        //Remove all possible connections.
        for (PipelineConnector pc : e.getOutputConnectors())
            if(pc.hasConnection())
                removeConnection(pc.getConnection());
        for (PipelineConnector pc : e.getInputConnectors())
            if(pc.hasConnection())
                removeConnection(pc.getConnection());
            
        //Remove itself.
        elements.remove(e);
        getChildren().remove(e);
    }
    
    /**
     * Returns the first node in list order whose box holds the point, or null; the left edge is
     * widened by 10 px, the part of a 20 px input connector that sticks out, so a drop on it still
     * hits the node.
     */
    private PipelineNode findElement(double x, double y) {
        for (PipelineNode e : elements)
            if(e.getLayoutX() < x + 10 && e.getLayoutX() + e.getWidth() > x &&
                    e.getLayoutY() < y && e.getLayoutY() + e.getHeight() > y)
                return e;
        return null;
    }
    
}
