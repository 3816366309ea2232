// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.ToggleGroupBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.scene.AbstractBuilder;

public class ToggleGroupBuilder extends AbstractBuilder<ToggleGroupBuilder, ToggleGroup> {

    protected ToggleGroupBuilder() {
        super(ToggleGroup::new);
    }

    public static ToggleGroupBuilder create() {
        return new ToggleGroupBuilder();
    }

    /**
     * Uses setAll where JavaFX used addAll, replacing existing toggles.
     */
    public ToggleGroupBuilder toggles(Toggle... toggles) {
        return set(n -> n.getToggles().setAll(toggles));
    }
}
