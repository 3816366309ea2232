// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TableViewBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import javafx.collections.ObservableList;
import javafx.util.Callback;

public class TableViewBuilder<S> extends ControlBuilder<TableViewBuilder<S>, TableView<S>> {

    protected TableViewBuilder() {
        super(TableView::new);
    }

    public static <S> TableViewBuilder<S> create() {
        return new TableViewBuilder<>();
    }

    /**
     * The builder takes the item type of the list: callers that give no type argument to create()
     * (S is Object then) still get a typed TableView; with one, the list must fit it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <U extends S> TableViewBuilder<U> items(ObservableList<U> items) {
        return (TableViewBuilder<U>) (TableViewBuilder) set(n -> n.setItems((ObservableList) items));
    }

    @SafeVarargs
    public final TableViewBuilder<S> columns(TableColumn<S, ?>... columns) {
        return set(n -> n.getColumns().setAll(columns));
    }

    public TableViewBuilder<S> columnResizePolicy(Callback<TableView.ResizeFeatures, Boolean> policy) {
        return set(n -> n.setColumnResizePolicy(policy));
    }

    /** Declared here too, so that a chain that went raw (raw columns) still builds a TableView. */
    @Override
    public TableView<S> build() {
        return super.build();
    }
}
