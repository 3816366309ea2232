// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TitledPaneBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.Node;

/**
 * Lacks the animated and expanded setters of JavaFX's TitledPaneBuilder.
 */
public class TitledPaneBuilder extends LabeledBuilder<TitledPaneBuilder, TitledPane> {

    protected TitledPaneBuilder() {
        super(TitledPane::new);
    }

    public static TitledPaneBuilder create() {
        return new TitledPaneBuilder();
    }

    public TitledPaneBuilder content(Node content) {
        return set(n -> n.setContent(content));
    }

    public TitledPaneBuilder collapsible(boolean collapsible) {
        return set(n -> n.setCollapsible(collapsible));
    }
}
