// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TreeItemBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;
import javafx.scene.Node;

public class TreeItemBuilder<T> extends AbstractBuilder<TreeItemBuilder<T>, TreeItem<T>> {

    protected TreeItemBuilder() {
        super(TreeItem::new);
    }

    public static <T> TreeItemBuilder<T> create() {
        return new TreeItemBuilder<>();
    }

    public TreeItemBuilder<T> value(T value) {
        return set(n -> n.setValue(value));
    }

    public TreeItemBuilder<T> graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }

    public TreeItemBuilder<T> expanded(boolean expanded) {
        return set(n -> n.setExpanded(expanded));
    }

    /**
     * Uses setAll where JavaFX used addAll, so applyTo replaces existing children.
     */
    @SafeVarargs
    public final TreeItemBuilder<T> children(TreeItem<T>... children) {
        return set(n -> n.getChildren().setAll(children));
    }
}
