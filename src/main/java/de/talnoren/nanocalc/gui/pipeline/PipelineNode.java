/*
 * Base for a box on a pipeline sheet: a header with icon and title, a content area, a close button
 * and two columns of connectors that stick out from the left and right edges. Subclasses set the
 * connector counts, title, graphic and content, and carry the element's input and output sheets.
 * The sheet reads the connector lists to wire mouse handlers and connections, and the close button
 * asks the enclosing PipelineSheet to remove the node together with its connections.
 */
package de.talnoren.nanocalc.gui.pipeline;

import de.talnoren.nanocalc.structure.Sheet;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;

/**
 * A node that has input- and/or output-connectors, a title and an optional icon.
 */
public abstract class PipelineNode extends AnchorPane implements PipelineElement {
    
    /**
     * Kept in the same order as the connectors appear in their column, so index i here is the i-th
     * connector on screen.
     */
    private List<PipelineConnector> outputCon;
    private List<PipelineConnector> inputCon;
    
    //Input and output of this element.
    private Sheet[] output, input;
    
    private VBox outputBox, inputBox;
    private StackPane graphic, content;
    private Label title;
    
    public PipelineNode() {
        getStyleClass().add("element");
        outputCon = new ArrayList<PipelineConnector>();
        inputCon = new ArrayList<PipelineConnector>();
        
        setMinWidth(125);
        setMinHeight(75);
        configureControls();
    }
    
    private void configureControls() {
        graphic = StackPaneBuilder.create().build();
        title = LabelBuilder.create().build();
        
        content = StackPaneBuilder.create().padding(new Insets(7, 20, 7, 20)).build();
        
        outputBox = VBoxBuilder.create().alignment(Pos.CENTER).spacing(2d).build();
        inputBox = VBoxBuilder.create().alignment(Pos.CENTER).spacing(2d).build();
        
        StackPane removeButton = StackPaneBuilder.create().styleClass("tab-close-button")
                .onMouseClicked(new RemoveEvent()).build();
        
        // The parent VBox is anchored on all four sides so it fills the node, with the header
        // above the content, which takes any extra height.
        VBox parent = 
            VBoxBuilder.create().children(
                HBoxBuilder.create().children(graphic, title)
                    .alignment(Pos.CENTER_LEFT).styleClass("head").spacing(8d).build(), content).build();
        VBox.setVgrow(content, Priority.ALWAYS);
        setTopAnchor(parent, 0.0);
        setLeftAnchor(parent, 0.0);
        setBottomAnchor(parent, 0.0);
        setRightAnchor(parent, 0.0);
        
        // The close button floats over the top-right corner of the header, 12 px down and 16 px in
        // from the right.
        setTopAnchor(removeButton, 12.0);
        setRightAnchor(removeButton, 16.0);
        
        setTopAnchor(outputBox, 0.0);
        setBottomAnchor(outputBox, 0.0);
        // A throwaway connector supplies the preferred width of 20, so the column is shifted 10 px
        // past the right edge and each connector straddles the border; the input column does the
        // same on the left.
        setRightAnchor(outputBox, -new PipelineConnector(PipelineConnector.INPUT).getPrefWidth() / 2);
        
        setTopAnchor(inputBox, 0.0);
        setBottomAnchor(inputBox, 0.0);
        setLeftAnchor(inputBox, -new PipelineConnector(PipelineConnector.INPUT).getPrefWidth() / 2);
        
        getChildren().addAll(parent, removeButton, outputBox, inputBox);
    }
    
    /**
     * The input used to generate the output data.
     * 
     * @return Input of this element. 
     */
    public Sheet[] getInput() {
        return input;
    }
    
    /**
     * Sets the input for this element.
     * 
     * @param input New input. 
     */
    public void setInput(Sheet[] input) {
        this.input = input;
    }
    
    /**
     * The output of this element.
     * 
     * @return Output of this element. 
     */
    public Sheet[] getOutput() {
        return output;
    }
    
    /**
     * Sets the output of this element.
     * 
     * @param output New output. 
     */
    public void setOutput(Sheet[] output) {
        this.output = output;
    }
    
    public void setTitle(String title) {
        this.title.setText(title);
    }
    
    public String getTitle() {
        return title.getText();
    }
    
    public void setContent(Node content) {
        this.content.getChildren().setAll(content);
    }
    
    public Node getContent() {
        // Returns null when no content has been set; setContent keeps at most one child.
        return content.getChildren().isEmpty() ? null : content.getChildren().get(0);
    }
    
    public void setGraphic(Node graphic) {
        this.graphic.getChildren().setAll(graphic);
    }
    
    public Node getGraphic() {
        return graphic.getChildren().isEmpty() ? null : graphic.getChildren().get(0);
    }
    
    /**
     * Rebuilds the input column with count fresh, unconnected connectors; zero or a negative count
     * leaves the node without inputs.
     */
    public void setInputConnectors(int count) {
        getChildren().removeAll(inputCon);
        inputCon.clear();
        
        inputBox.getChildren().clear();
        PipelineConnector c;
        for (int i = 0; i < count; i++) {
            inputBox.getChildren().add(c = new PipelineConnector(PipelineConnector.INPUT));
            inputCon.add(c);
        }
    }
    
    List<PipelineConnector> getInputConnectors() {
        return inputCon;
    }
    
    /**
     * Output connectors only get their drag-to-connect handlers in PipelineSheet.addElement, so
     * this must run before the node is added; connectors created afterwards cannot start a
     * connection.
     */
    public void setOutputConnectors(int count) {
        getChildren().removeAll(outputCon);
        outputCon.clear();
        
        outputBox.getChildren().clear();
        PipelineConnector c;
        for (int i = 0; i < count; i++) {
            outputBox.getChildren().add(c = new PipelineConnector(PipelineConnector.OUTPUT));
            outputCon.add(c);
        }
    }
    
    List<PipelineConnector> getOutputConnectors() {
        return outputCon;
    }
    
    private class RemoveEvent implements EventHandler<MouseEvent> {

        @Override
        public void handle(MouseEvent t) {
            // Does nothing when the node is not directly inside a PipelineSheet.
            if(getParent() instanceof PipelineSheet)
                ((PipelineSheet) getParent()).removeElement(PipelineNode.this);
        }
    }
    
}
