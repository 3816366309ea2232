/*
 * Provides a correlation step with two inputs and one output, set up through a form with two bound
 * fields, a bounds choice, a point choice, a custom point field and an equal-names check box. The
 * constructor builds these controls and lays them out in a grid, and the node never reports itself
 * as a pipeline start.
 */
package de.talnoren.nanocalc.gui.pipeline.stock;

import de.talnoren.nanocalc.gui.pipeline.Pipeline;
import de.talnoren.nanocalc.gui.pipeline.PipelineNode;
import de.talnoren.util.gui.GuiUtils;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.HPos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class PipeCorrelation extends PipelineNode {
    
    private TextField lowerBoundField, upperBoundField, customField;
    private CheckBox equalNamesBox;
    /**
     * boundsBox offers two choices and pointsBox four. Neither box is given a preselected item, so
     * its value stays null until the user picks one.
     */
    private ChoiceBox<String> boundsBox, pointsBox;
    
    public PipeCorrelation() {
        setInputConnectors(2);
        setOutputConnectors(1);
        setTitle("Correlation");
        setGraphic(new ImageView("/de/talnoren/nanocalc/res/correlation.png"));
        // All three text fields get a preferred width of 30, which leaves room for a short number.
        lowerBoundField = TextFieldBuilder.create().prefWidth(30).build();
        upperBoundField = TextFieldBuilder.create().prefWidth(30).build();
        customField = TextFieldBuilder.create().prefWidth(30).build();
        boundsBox = ChoiceBoxBuilder.<String>create()
                .items(FXCollections.observableArrayList(
                    "Inside Bounds", "Outside Bounds")
                )
                .build();
        pointsBox = ChoiceBoxBuilder.<String>create()
                .items(FXCollections.observableArrayList(
                    "All Points", "First Point", "Last Point", "Custom Point")
                )
                .build();
        equalNamesBox = CheckBoxBuilder.create()
                .text("Equal Names")
                .build();
        // The grid puts labels in column 0 and fields in column 1 for rows 0, 1 and 4 (the two
        // bounds and the custom point). The choice boxes in rows 2 and 3 and the check box in row
        // 5 span both columns and are aligned left.
        GridPane correlationPane = GuiUtils.getInputGridPane(1);
        correlationPane.add(new Label("Lower Bound:"), 0, 0);
        correlationPane.add(lowerBoundField, 1, 0);
        correlationPane.add(new Label("Upper Bound:"), 0, 1);
        correlationPane.add(upperBoundField, 1, 1);
        correlationPane.add(boundsBox, 0, 2, 2, 1);
        correlationPane.add(pointsBox, 0, 3, 2, 1);
        correlationPane.add(new Label("Custom Point:"), 0, 4);
        correlationPane.add(customField, 1, 4);
        correlationPane.add(equalNamesBox, 0, 5, 2, 1);
        GridPane.setHalignment(boundsBox, HPos.LEFT);
        GridPane.setHalignment(pointsBox, HPos.LEFT);
        GridPane.setHalignment(equalNamesBox, HPos.LEFT);
        setContent(correlationPane);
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
    public Task createTask(Pipeline pipe) throws Exception {
        return null;
    }
}
