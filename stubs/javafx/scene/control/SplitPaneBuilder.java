// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.SplitPaneBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.Node;

public class SplitPaneBuilder extends ControlBuilder<SplitPaneBuilder, SplitPane> {

    protected SplitPaneBuilder() {
        super(SplitPane::new);
    }

    public static SplitPaneBuilder create() {
        return new SplitPaneBuilder();
    }

    /**
     * Uses setAll where JavaFX used addAll, so applyTo replaces existing items.
     */
    public SplitPaneBuilder items(Node... items) {
        return set(n -> n.getItems().setAll(items));
    }

    public SplitPaneBuilder dividerPositions(double... positions) {
        return set(n -> n.setDividerPositions(positions));
    }
}
