// Part of the stand-ins for the JavaFX 2/8 builder classes (javafx.*.*Builder), dropped after JavaFX 8:
// the setters that the Control builders share.
package javafx.scene.control;

import java.util.function.Supplier;
import javafx.scene.layout.RegionBuilder;

public abstract class ControlBuilder<B extends ControlBuilder<B, N>, N extends Control> extends RegionBuilder<B, N> {

    protected ControlBuilder(Supplier<N> factory) {
        super(factory);
    }

    public B tooltip(Tooltip tooltip) {
        return set(n -> n.setTooltip(tooltip));
    }
}
