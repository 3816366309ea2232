// Stand-in for the JavaFX 2/8 builder class javafx.scene.layout.VBoxBuilder, dropped after JavaFX 8.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.scene.Node;

/**
 * Not generic, unlike JavaFX's VBoxBuilder, which is typed by itself.
 */
public class VBoxBuilder extends RegionBuilder<VBoxBuilder, VBox> {

    protected VBoxBuilder() {
        super(VBox::new);
    }

    public static VBoxBuilder create() {
        return new VBoxBuilder();
    }

    public VBoxBuilder alignment(Pos alignment) {
        return set(n -> n.setAlignment(alignment));
    }

    public VBoxBuilder spacing(double spacing) {
        return set(n -> n.setSpacing(spacing));
    }

    public VBoxBuilder children(Node... children) {
        return set(n -> n.getChildren().setAll(children));
    }
}
