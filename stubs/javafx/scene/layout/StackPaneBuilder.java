// Stand-in for the JavaFX 2/8 builder class javafx.scene.layout.StackPaneBuilder, dropped after JavaFX 8.
package javafx.scene.layout;

import javafx.scene.Node;

public class StackPaneBuilder extends RegionBuilder<StackPaneBuilder, StackPane> {

    protected StackPaneBuilder() {
        super(StackPane::new);
    }

    public static StackPaneBuilder create() {
        return new StackPaneBuilder();
    }

    public StackPaneBuilder children(Node... children) {
        return set(n -> n.getChildren().setAll(children));
    }
}
