// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TreeViewBuilder, dropped after JavaFX 8.
package javafx.scene.control;

/**
 * Lacks the cellFactory and selectionModel setters of JavaFX's TreeViewBuilder.
 */
public class TreeViewBuilder<T> extends ControlBuilder<TreeViewBuilder<T>, TreeView<T>> {

    protected TreeViewBuilder() {
        super(TreeView::new);
    }

    public static <T> TreeViewBuilder<T> create() {
        return new TreeViewBuilder<>();
    }

    public TreeViewBuilder<T> root(TreeItem<T> root) {
        return set(n -> n.setRoot(root));
    }

    public TreeViewBuilder<T> showRoot(boolean showRoot) {
        return set(n -> n.setShowRoot(showRoot));
    }

    public TreeViewBuilder<T> editable(boolean editable) {
        return set(n -> n.setEditable(editable));
    }
}
