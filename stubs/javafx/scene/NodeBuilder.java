// Part of the stand-ins for the JavaFX 2/8 builder classes (javafx.*.*Builder), dropped after JavaFX 8:
// the setters that the Node builders share.
package javafx.scene;

import java.util.function.Supplier;
import javafx.event.EventHandler;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;

/**
 * Setters here replay once per call, in call order, unlike the JavaFX builders, which kept the
 * last value of each property and applied them in a fixed order.
 */
public abstract class NodeBuilder<B extends NodeBuilder<B, N>, N extends Node> extends AbstractBuilder<B, N> {

    protected NodeBuilder(Supplier<N> factory) {
        super(factory);
    }

    public B style(String style) {
        return set(n -> n.setStyle(style));
    }

    /** Adds to the node's own style classes (e.g. "button"), so its default look stays. */
    public B styleClass(String... styleClass) {
        return set(n -> n.getStyleClass().addAll(styleClass));
    }

    public B disable(boolean disable) {
        return set(n -> n.setDisable(disable));
    }

    public B visible(boolean visible) {
        return set(n -> n.setVisible(visible));
    }

    public B focusTraversable(boolean focusTraversable) {
        return set(n -> n.setFocusTraversable(focusTraversable));
    }

    public B effect(Effect effect) {
        return set(n -> n.setEffect(effect));
    }

    public B blendMode(BlendMode blendMode) {
        return set(n -> n.setBlendMode(blendMode));
    }

    public B onMouseClicked(EventHandler<? super MouseEvent> handler) {
        return set(n -> n.setOnMouseClicked(handler));
    }

    public B onMouseEntered(EventHandler<? super MouseEvent> handler) {
        return set(n -> n.setOnMouseEntered(handler));
    }

    public B onMouseExited(EventHandler<? super MouseEvent> handler) {
        return set(n -> n.setOnMouseExited(handler));
    }

    public B onMouseReleased(EventHandler<? super MouseEvent> handler) {
        return set(n -> n.setOnMouseReleased(handler));
    }
}
