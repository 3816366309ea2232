// Part of the stand-ins for the JavaFX 2/8 builder classes (javafx.*.*Builder), dropped after JavaFX 8:
// the setters that the Region (layout pane and control) builders share.
package javafx.scene.layout;

import java.util.function.Supplier;
import javafx.geometry.Insets;
import javafx.scene.NodeBuilder;

public abstract class RegionBuilder<B extends RegionBuilder<B, N>, N extends Region> extends NodeBuilder<B, N> {

    protected RegionBuilder(Supplier<N> factory) {
        super(factory);
    }

    public B padding(Insets padding) {
        return set(n -> n.setPadding(padding));
    }

    public B prefWidth(double prefWidth) {
        return set(n -> n.setPrefWidth(prefWidth));
    }

    public B prefHeight(double prefHeight) {
        return set(n -> n.setPrefHeight(prefHeight));
    }

    public B minWidth(double minWidth) {
        return set(n -> n.setMinWidth(minWidth));
    }

    public B minHeight(double minHeight) {
        return set(n -> n.setMinHeight(minHeight));
    }

    public B maxWidth(double maxWidth) {
        return set(n -> n.setMaxWidth(maxWidth));
    }

    public B maxHeight(double maxHeight) {
        return set(n -> n.setMaxHeight(maxHeight));
    }
}
