// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ToggleButtonBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class ToggleButtonBuilder extends LabeledBuilder<ToggleButtonBuilder, ToggleButton> {

    protected ToggleButtonBuilder() {
        super(ToggleButton::new);
    }

    public static ToggleButtonBuilder create() {
        return new ToggleButtonBuilder();
    }
}
