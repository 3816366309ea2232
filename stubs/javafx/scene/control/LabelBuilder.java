// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.LabelBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class LabelBuilder extends LabeledBuilder<LabelBuilder, Label> {

    protected LabelBuilder() {
        super(Label::new);
    }

    public static LabelBuilder create() {
        return new LabelBuilder();
    }
}
