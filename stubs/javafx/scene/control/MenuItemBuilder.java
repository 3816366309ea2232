// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.MenuItemBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.AbstractBuilder;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;

/**
 * Offers only these five setters; JavaFX's MenuItemBuilder also set id, style, visible and
 * mnemonicParsing.
 */
public class MenuItemBuilder extends AbstractBuilder<MenuItemBuilder, MenuItem> {

    protected MenuItemBuilder() {
        super(MenuItem::new);
    }

    public static MenuItemBuilder create() {
        return new MenuItemBuilder();
    }

    public MenuItemBuilder text(String text) {
        return set(n -> n.setText(text));
    }

    public MenuItemBuilder graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }

    public MenuItemBuilder onAction(EventHandler<ActionEvent> handler) {
        return set(n -> n.setOnAction(handler));
    }

    public MenuItemBuilder accelerator(KeyCombination accelerator) {
        return set(n -> n.setAccelerator(accelerator));
    }

    public MenuItemBuilder disable(boolean disable) {
        return set(n -> n.setDisable(disable));
    }
}
