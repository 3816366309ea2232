// Stand-in for the JavaFX 2/8 builder class javafx.scene.shape.PolylineBuilder, dropped after JavaFX 8.
package javafx.scene.shape;

import javafx.scene.NodeBuilder;

public class PolylineBuilder extends NodeBuilder<PolylineBuilder, Polyline> {

    protected PolylineBuilder() {
        super(Polyline::new);
    }

    public static PolylineBuilder create() {
        return new PolylineBuilder();
    }
}
