// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.CheckMenuItemBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;
import javafx.scene.Node;

/**
 * Extends AbstractBuilder, not MenuItemBuilder as in JavaFX, so it has no onAction or disable.
 */
public class CheckMenuItemBuilder extends AbstractBuilder<CheckMenuItemBuilder, CheckMenuItem> {

    protected CheckMenuItemBuilder() {
        super(CheckMenuItem::new);
    }

    public static CheckMenuItemBuilder create() {
        return new CheckMenuItemBuilder();
    }

    public CheckMenuItemBuilder text(String text) {
        return set(n -> n.setText(text));
    }

    public CheckMenuItemBuilder graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }

    public CheckMenuItemBuilder selected(boolean selected) {
        return set(n -> n.setSelected(selected));
    }
}
