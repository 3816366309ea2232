/*
 * Same stage setup as AbstractStage, except that a Sheet given to the constructor is handed to
 * configureScene and then to getParent so subclasses can build content for it. The sheet is not
 * stored, so a subclass that needs it after construction must keep it itself. Closing goes through
 * the overridable onCloseRequest, which fireCloseRequest triggers as well.
 */
package de.talnoren.util.gui;

import de.talnoren.nanocalc.structure.Sheet;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class AdvAbstractStage extends Stage {
    
    protected AdvAbstractStage(final Modality modality, final Window owner, final StageStyle style, final Sheet relatedSheet) {
        super();
        
        initModality(modality);
        initOwner(owner);
        initStyle(style);
        
        setMinHeight(200);
        setMinWidth(200);
        
        // configureScene and getParent run during construction, before a subclass's field
        // initializers, so relatedSheet is the only per-instance data they can rely on.
        StageBuilder.create()
            .scene(configureScene(relatedSheet))
            .icons(
                new Image("/de/talnoren/nanocalc/res/icon_mini.png"),
                new Image("/de/talnoren/nanocalc/res/icon.png"))
            .onCloseRequest((WindowEvent t) -> {
                onCloseRequest(t);
                })
            .applyTo(this);
        
    }
    
    protected void onCloseRequest(final WindowEvent t) {
        // use when inherit
    }
    
    public final void fireCloseRequest() {
        this.fireEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSE_REQUEST));
    }
    
    protected Scene configureScene(final Sheet relatedSheet) {
        return new Scene(getParent(relatedSheet));
    }
    
    protected Parent getParent(final Sheet relatedSheet) {
        return new StackPane();
    }

}
