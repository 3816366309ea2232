// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.HyperlinkBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Lacks the visited setter of JavaFX's HyperlinkBuilder.
 */
public class HyperlinkBuilder extends LabeledBuilder<HyperlinkBuilder, Hyperlink> {

    protected HyperlinkBuilder() {
        super(Hyperlink::new);
    }

    public static HyperlinkBuilder create() {
        return new HyperlinkBuilder();
    }

    public HyperlinkBuilder onAction(EventHandler<ActionEvent> handler) {
        return set(n -> n.setOnAction(handler));
    }
}
