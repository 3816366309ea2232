// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.MenuBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;
import javafx.scene.Node;

/**
 * Extends AbstractBuilder, not MenuItemBuilder as in JavaFX, so it has no onAction or accelerator.
 */
public class MenuBuilder extends AbstractBuilder<MenuBuilder, Menu> {

    protected MenuBuilder() {
        super(Menu::new);
    }

    public static MenuBuilder create() {
        return new MenuBuilder();
    }

    public MenuBuilder text(String text) {
        return set(n -> n.setText(text));
    }

    public MenuBuilder graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }

    public MenuBuilder items(MenuItem... items) {
        return set(n -> n.getItems().setAll(items));
    }

    public MenuBuilder disable(boolean disable) {
        return set(n -> n.setDisable(disable));
    }
}
