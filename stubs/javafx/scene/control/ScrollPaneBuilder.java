// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ScrollPaneBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.Node;

/**
 * Lacks JavaFX's scroll bar policy, pannable and scroll value setters.
 */
public class ScrollPaneBuilder extends ControlBuilder<ScrollPaneBuilder, ScrollPane> {

    protected ScrollPaneBuilder() {
        super(ScrollPane::new);
    }

    public static ScrollPaneBuilder create() {
        return new ScrollPaneBuilder();
    }

    public ScrollPaneBuilder content(Node content) {
        return set(n -> n.setContent(content));
    }

    public ScrollPaneBuilder fitToHeight(boolean fitToHeight) {
        return set(n -> n.setFitToHeight(fitToHeight));
    }

    public ScrollPaneBuilder fitToWidth(boolean fitToWidth) {
        return set(n -> n.setFitToWidth(fitToWidth));
    }
}
