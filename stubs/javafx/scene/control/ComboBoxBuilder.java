// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ComboBoxBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.collections.ObservableList;

/**
 * Offers only editable and items; JavaFX's ComboBoxBuilder also set value and promptText.
 */
public class ComboBoxBuilder<T> extends ControlBuilder<ComboBoxBuilder<T>, ComboBox<T>> {

    protected ComboBoxBuilder() {
        super(ComboBox::new);
    }

    public static <T> ComboBoxBuilder<T> create() {
        return new ComboBoxBuilder<>();
    }

    public ComboBoxBuilder<T> editable(boolean editable) {
        return set(n -> n.setEditable(editable));
    }

    public ComboBoxBuilder<T> items(ObservableList<T> items) {
        return set(n -> n.setItems(items));
    }
}
