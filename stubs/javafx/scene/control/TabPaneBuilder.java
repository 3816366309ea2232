// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TabPaneBuilder, dropped after JavaFX 8.
package javafx.scene.control;

public class TabPaneBuilder extends ControlBuilder<TabPaneBuilder, TabPane> {

    protected TabPaneBuilder() {
        super(TabPane::new);
    }

    public static TabPaneBuilder create() {
        return new TabPaneBuilder();
    }

    /**
     * Uses setAll where JavaFX used addAll, so applyTo replaces existing tabs.
     */
    public TabPaneBuilder tabs(Tab... tabs) {
        return set(n -> n.getTabs().setAll(tabs));
    }

    public TabPaneBuilder tabClosingPolicy(TabPane.TabClosingPolicy policy) {
        return set(n -> n.setTabClosingPolicy(policy));
    }
}
