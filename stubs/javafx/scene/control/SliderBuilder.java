// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.SliderBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.util.StringConverter;

/**
 * Offers only four setters; JavaFX's SliderBuilder also set min, max, value and tick units.
 */
public class SliderBuilder extends ControlBuilder<SliderBuilder, Slider> {

    protected SliderBuilder() {
        super(Slider::new);
    }

    public static SliderBuilder create() {
        return new SliderBuilder();
    }

    public SliderBuilder blockIncrement(double blockIncrement) {
        return set(n -> n.setBlockIncrement(blockIncrement));
    }

    public SliderBuilder labelFormatter(StringConverter<Double> formatter) {
        return set(n -> n.setLabelFormatter(formatter));
    }

    public SliderBuilder showTickLabels(boolean showTickLabels) {
        return set(n -> n.setShowTickLabels(showTickLabels));
    }

    public SliderBuilder showTickMarks(boolean showTickMarks) {
        return set(n -> n.setShowTickMarks(showTickMarks));
    }
}
