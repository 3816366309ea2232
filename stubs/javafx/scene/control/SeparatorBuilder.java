// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.SeparatorBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class SeparatorBuilder extends ControlBuilder<SeparatorBuilder, Separator> {

    protected SeparatorBuilder() {
        super(Separator::new);
    }

    public static SeparatorBuilder create() {
        return new SeparatorBuilder();
    }
}
