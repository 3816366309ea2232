// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TabBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;
import javafx.scene.Node;

/**
 * Lacks JavaFX's id, style, tooltip, contextMenu and event handler setters.
 */
public class TabBuilder extends AbstractBuilder<TabBuilder, Tab> {

    protected TabBuilder() {
        super(Tab::new);
    }

    public static TabBuilder create() {
        return new TabBuilder();
    }

    public TabBuilder text(String text) {
        return set(n -> n.setText(text));
    }

    public TabBuilder closable(boolean closable) {
        return set(n -> n.setClosable(closable));
    }

    public TabBuilder content(Node content) {
        return set(n -> n.setContent(content));
    }

    public TabBuilder graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }
}
