// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.CheckBoxBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class CheckBoxBuilder extends LabeledBuilder<CheckBoxBuilder, CheckBox> {

    protected CheckBoxBuilder() {
        super(CheckBox::new);
    }

    public static CheckBoxBuilder create() {
        return new CheckBoxBuilder();
    }

    public CheckBoxBuilder selected(boolean selected) {
        return set(n -> n.setSelected(selected));
    }
}
