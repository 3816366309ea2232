// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ButtonBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ButtonBuilder extends LabeledBuilder<ButtonBuilder, Button> {

    protected ButtonBuilder() {
        super(Button::new);
    }

    public static ButtonBuilder create() {
        return new ButtonBuilder();
    }

    public ButtonBuilder onAction(EventHandler<ActionEvent> handler) {
        return set(n -> n.setOnAction(handler));
    }

    public ButtonBuilder defaultButton(boolean defaultButton) {
        return set(n -> n.setDefaultButton(defaultButton));
    }

    public ButtonBuilder cancelButton(boolean cancelButton) {
        return set(n -> n.setCancelButton(cancelButton));
    }
}
