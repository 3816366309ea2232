// Part of the stand-ins for the JavaFX 2/8 builder classes (javafx.*.*Builder), dropped after JavaFX 8:
// the setters that the Labeled (label, button, link, titled pane) builders share.
package javafx.scene.control;

import java.util.function.Supplier;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.text.TextAlignment;

/**
 * Covers only these setters; JavaFX's LabeledBuilder also set font, textFill, underline and
 * mnemonicParsing.
 */
public abstract class LabeledBuilder<B extends LabeledBuilder<B, N>, N extends Labeled> extends ControlBuilder<B, N> {

    protected LabeledBuilder(Supplier<N> factory) {
        super(factory);
    }

    public B text(String text) {
        return set(n -> n.setText(text));
    }

    public B graphic(Node graphic) {
        return set(n -> n.setGraphic(graphic));
    }

    public B wrapText(boolean wrapText) {
        return set(n -> n.setWrapText(wrapText));
    }

    public B alignment(Pos alignment) {
        return set(n -> n.setAlignment(alignment));
    }

    public B contentDisplay(ContentDisplay contentDisplay) {
        return set(n -> n.setContentDisplay(contentDisplay));
    }

    public B graphicTextGap(double graphicTextGap) {
        return set(n -> n.setGraphicTextGap(graphicTextGap));
    }

    public B textOverrun(OverrunStyle textOverrun) {
        return set(n -> n.setTextOverrun(textOverrun));
    }

    public B textAlignment(TextAlignment textAlignment) {
        return set(n -> n.setTextAlignment(textAlignment));
    }
}
