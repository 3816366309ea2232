// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ContextMenuBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;

public class ContextMenuBuilder extends AbstractBuilder<ContextMenuBuilder, ContextMenu> {

    protected ContextMenuBuilder() {
        super(ContextMenu::new);
    }

    public static ContextMenuBuilder create() {
        return new ContextMenuBuilder();
    }

    public ContextMenuBuilder autoHide(boolean autoHide) {
        return set(n -> n.setAutoHide(autoHide));
    }

    /**
     * Uses setAll where JavaFX used addAll, so applyTo replaces existing items.
     */
    public ContextMenuBuilder items(MenuItem... items) {
        return set(n -> n.getItems().setAll(items));
    }
}
