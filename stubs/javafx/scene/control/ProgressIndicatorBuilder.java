// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ProgressIndicatorBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class ProgressIndicatorBuilder extends ControlBuilder<ProgressIndicatorBuilder, ProgressIndicator> {

    protected ProgressIndicatorBuilder() {
        super(ProgressIndicator::new);
    }

    public static ProgressIndicatorBuilder create() {
        return new ProgressIndicatorBuilder();
    }

    public ProgressIndicatorBuilder progress(double progress) {
        return set(n -> n.setProgress(progress));
    }
}
