// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ChoiceBoxBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.collections.ObservableList;

public class ChoiceBoxBuilder<T> extends ControlBuilder<ChoiceBoxBuilder<T>, ChoiceBox<T>> {

    protected ChoiceBoxBuilder() {
        super(ChoiceBox::new);
    }

    public static <T> ChoiceBoxBuilder<T> create() {
        return new ChoiceBoxBuilder<>();
    }

    /**
     * The builder takes the item type of the list: callers that give no type argument to create()
     * (T is Object then) still get a typed ChoiceBox; with one, the list must fit it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <U extends T> ChoiceBoxBuilder<U> items(ObservableList<U> items) {
        return (ChoiceBoxBuilder<U>) (ChoiceBoxBuilder) set(n -> n.setItems((ObservableList) items));
    }
}
