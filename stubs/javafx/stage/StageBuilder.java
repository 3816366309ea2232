// Stand-in for the JavaFX 2/8 builder class javafx.stage.StageBuilder, dropped after JavaFX 8.
package javafx.stage;

import javafx.event.EventHandler;
import javafx.scene.AbstractBuilder;
import javafx.scene.Scene;
import javafx.scene.image.Image;

/** Typed by itself (callers hold a {@code StageBuilder<?>}). */
public class StageBuilder<B extends StageBuilder<B>> extends AbstractBuilder<B, Stage> {

    protected StageBuilder() {
        super(Stage::new);
    }

    @SuppressWarnings("rawtypes")
    public static StageBuilder<?> create() {
        return new StageBuilder();
    }

    public B title(String title) {
        return set(n -> n.setTitle(title));
    }

    public B scene(Scene scene) {
        return set(n -> n.setScene(scene));
    }

    public B x(double x) {
        return set(n -> n.setX(x));
    }

    public B y(double y) {
        return set(n -> n.setY(y));
    }

    public B width(double width) {
        return set(n -> n.setWidth(width));
    }

    public B height(double height) {
        return set(n -> n.setHeight(height));
    }

    public B minWidth(double minWidth) {
        return set(n -> n.setMinWidth(minWidth));
    }

    public B minHeight(double minHeight) {
        return set(n -> n.setMinHeight(minHeight));
    }

    public B icons(Image... icons) {
        return set(n -> n.getIcons().setAll(icons));
    }

    public B onCloseRequest(EventHandler<WindowEvent> handler) {
        return set(n -> n.setOnCloseRequest(handler));
    }
}
