// Stand-in for the JavaFX 2/8 builder class javafx.scene.layout.GridPaneBuilder, dropped after JavaFX 8.
package javafx.scene.layout;

/**
 * Not generic, unlike JavaFX's GridPaneBuilder, which is typed by itself.
 */
public class GridPaneBuilder extends RegionBuilder<GridPaneBuilder, GridPane> {

    protected GridPaneBuilder() {
        super(GridPane::new);
    }

    public static GridPaneBuilder create() {
        return new GridPaneBuilder();
    }

    public GridPaneBuilder hgap(double hgap) {
        return set(n -> n.setHgap(hgap));
    }

    public GridPaneBuilder vgap(double vgap) {
        return set(n -> n.setVgap(vgap));
    }

    public GridPaneBuilder columnConstraints(ColumnConstraints... constraints) {
        return set(n -> n.getColumnConstraints().setAll(constraints));
    }
}
