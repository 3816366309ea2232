// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ColorPickerBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class ColorPickerBuilder extends ControlBuilder<ColorPickerBuilder, ColorPicker> {

    protected ColorPickerBuilder() {
        super(ColorPicker::new);
    }

    public static ColorPickerBuilder create() {
        return new ColorPickerBuilder();
    }
}
