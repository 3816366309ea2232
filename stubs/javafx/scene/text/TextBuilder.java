// Stand-in for the JavaFX 2/8 builder class javafx.scene.text.TextBuilder, dropped after JavaFX 8.
package javafx.scene.text;

import javafx.scene.NodeBuilder;

public class TextBuilder extends NodeBuilder<TextBuilder, Text> {

    protected TextBuilder() {
        super(Text::new);
    }

    public static TextBuilder create() {
        return new TextBuilder();
    }

    public TextBuilder text(String text) {
        return set(n -> n.setText(text));
    }
}
