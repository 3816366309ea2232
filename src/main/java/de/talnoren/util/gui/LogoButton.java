/*
 * Image view that acts as a link: it shows a reflection and a hand cursor, grows by 15% over 100
 * ms when the mouse enters and shrinks back when it leaves. With a non-null url it shows that url
 * as a tooltip and opens it in the default browser on a mouse press.
 */
package de.talnoren.util.gui;

import java.awt.Desktop;
import java.net.URI;

import javafx.animation.ScaleTransition;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Reflection;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class LogoButton extends ImageView {
    
    private ScaleTransition transition;
    
    public LogoButton(String imagePath, String url) {
        this(imagePath, 0d, url);
    }
    
    public LogoButton(String imagePath, double offset, String url) {
        super(imagePath);
        // One transition is reused for both directions; the exit handler starts from the current
        // scale, so a grow cut short shrinks back without a jump.
        transition = new ScaleTransition(Duration.millis(100), this);
        Tooltip.install(this, new Tooltip(url));
        // applyTo sets the reflection, both hover handlers and the cursor on this view; offset is
        // the gap between the image and its reflection.
        ImageViewBuilder.create()
            .effect(new Reflection(offset, 0.8, 0.7, 0))
            .onMouseEntered((MouseEvent t) -> {
                transition.setFromX(1);
                transition.setFromY(1);
                transition.setToX(1.15);
                transition.setToY(1.15);
                transition.playFromStart();
            })
            .onMouseExited((MouseEvent t) -> {
                transition.setFromX(getScaleX());
                transition.setFromY(getScaleY());
                transition.setToX(1);
                transition.setToY(1);
                transition.playFromStart();
            })
            .style("-fx-cursor:hand;")
            .applyTo(this);
        
        if (url != null) {
            // On a thread of its own, as a desktop call on the JavaFX thread blocks for good on Linux.
            setOnMousePressed((MouseEvent t) -> new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ex) {}
            }).start());
        }
    }

}
