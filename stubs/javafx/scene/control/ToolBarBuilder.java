// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ToolBarBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.Node;

public class ToolBarBuilder extends ControlBuilder<ToolBarBuilder, ToolBar> {

    protected ToolBarBuilder() {
        super(ToolBar::new);
    }

    public static ToolBarBuilder create() {
        return new ToolBarBuilder();
    }

    public ToolBarBuilder items(Node... items) {
        return set(n -> n.getItems().setAll(items));
    }
}
