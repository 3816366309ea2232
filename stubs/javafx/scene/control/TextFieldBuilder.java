// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TextFieldBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class TextFieldBuilder extends ControlBuilder<TextFieldBuilder, TextField> {

    protected TextFieldBuilder() {
        super(TextField::new);
    }

    public static TextFieldBuilder create() {
        return new TextFieldBuilder();
    }

    public TextFieldBuilder editable(boolean editable) {
        return set(n -> n.setEditable(editable));
    }
}
