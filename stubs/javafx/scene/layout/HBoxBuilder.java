// Stand-in for the JavaFX 2/8 builder class javafx.scene.layout.HBoxBuilder, dropped after JavaFX 8.
package javafx.scene.layout;

import javafx.geometry.Pos;
import javafx.scene.Node;

/**
 * Not generic, unlike JavaFX's HBoxBuilder, which is typed by itself.
 */
public class HBoxBuilder extends RegionBuilder<HBoxBuilder, HBox> {

    protected HBoxBuilder() {
        super(HBox::new);
    }

    public static HBoxBuilder create() {
        return new HBoxBuilder();
    }

    public HBoxBuilder alignment(Pos alignment) {
        return set(n -> n.setAlignment(alignment));
    }

    public HBoxBuilder spacing(double spacing) {
        return set(n -> n.setSpacing(spacing));
    }

    public HBoxBuilder children(Node... children) {
        return set(n -> n.getChildren().setAll(children));
    }
}
