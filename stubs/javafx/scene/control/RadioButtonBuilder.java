// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.RadioButtonBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class RadioButtonBuilder extends LabeledBuilder<RadioButtonBuilder, RadioButton> {

    protected RadioButtonBuilder() {
        super(RadioButton::new);
    }

    public static RadioButtonBuilder create() {
        return new RadioButtonBuilder();
    }
}
