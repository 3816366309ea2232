/*
 * Base stage that applies modality, owner and style, a 200 by 200 minimum size, two classpath
 * icons, a scene and a close-request hook in its constructor. Subclasses supply content by
 * overriding getParent or configureScene and react to closing by overriding onCloseRequest.
 * fireCloseRequest sends the same event a user close would, so it reaches that hook too.
 */
package de.talnoren.util.gui;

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

public class AbstractStage extends Stage {

    protected AbstractStage(final Modality modality, final Window owner, final StageStyle style) {
        super();
        
        initModality(modality);
        initOwner(owner);
        initStyle(style);
        
        setMinHeight(200);
        setMinWidth(200);
        
        // configureScene runs inside this constructor, before a subclass's own field initializers,
        // so an override can use only its arguments and static state.
        StageBuilder.create()
        .scene(configureScene())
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

    protected Scene configureScene() {
        return new Scene(getParent());
    }
    
    protected Parent getParent() {
        return new StackPane();
    }

}
