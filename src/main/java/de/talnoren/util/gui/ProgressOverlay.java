/*
 * Overlay that lays an indeterminate progress indicator and a white status label over a dark
 * translucent gradient, to show busy state above other content. The label text comes from whatever
 * string property is passed to either bind overload.
 */
package de.talnoren.util.gui;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicatorBuilder;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.paint.Color;

public class ProgressOverlay extends StackPane {
    
    /**
     * The centre ellipsis keeps both ends of a long message visible, and the black shadow keeps
     * white text readable over the light parts beneath.
     */
    private Label infoLabel = LabelBuilder.create()
            .style("-fx-text-fill: #fff;")
            .textOverrun(OverrunStyle.CENTER_ELLIPSIS)
            .contentDisplay(ContentDisplay.CENTER)
            .effect(new DropShadow(4, Color.BLACK))
            .build();
    
    public ProgressOverlay(boolean visible) {
        // The builder applies its settings to this pane rather than creating a new one; progress
        // -1 makes the indicator indeterminate, and the flag sets the starting visibility.
        StackPaneBuilder.create()
                .style("-fx-background-color: linear-gradient(#0008, #0006);")
                .visible(visible)
                .children(ProgressIndicatorBuilder.create()
                        .progress(-1).maxWidth(200).maxHeight(200).blendMode(BlendMode.MULTIPLY).build(), infoLabel)
                .padding(GuiUtils.WIDE_INSETS)
                .applyTo(this);
    }
    
    public void bind(ReadOnlyStringProperty rosp) {
        // Binding replaces any earlier binding, and while bound the label text cannot be set
        // directly.
        infoLabel.textProperty().bind(rosp);
    }
    
    public void bind(StringProperty sp) {
        infoLabel.textProperty().bind(sp);
    }
}
