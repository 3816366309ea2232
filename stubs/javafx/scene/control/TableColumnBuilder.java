// Stand-in for the JavaFX 2/8 builder class javafx.scene.control.TableColumnBuilder, dropped after JavaFX 8.
package javafx.scene.control;

import java.util.Comparator;
import javafx.beans.value.ObservableValue;
import javafx.scene.AbstractBuilder;
import javafx.util.Callback;

public class TableColumnBuilder<S, T> extends AbstractBuilder<TableColumnBuilder<S, T>, TableColumn<S, T>> {

    protected TableColumnBuilder() {
        super(TableColumn::new);
    }

    public static <S, T> TableColumnBuilder<S, T> create() {
        return new TableColumnBuilder<>();
    }

    public TableColumnBuilder<S, T> text(String text) {
        return set(n -> n.setText(text));
    }

    public TableColumnBuilder<S, T> minWidth(double minWidth) {
        return set(n -> n.setMinWidth(minWidth));
    }

    public TableColumnBuilder<S, T> sortable(boolean sortable) {
        return set(n -> n.setSortable(sortable));
    }

    /**
     * The builder takes the row and cell types of the factory: callers that give no type arguments
     * to create() (S and T are Object then) still get a typed column; with them, the factory must fit.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S2 extends S, T2 extends T> TableColumnBuilder<S2, T2> cellValueFactory(
            Callback<TableColumn.CellDataFeatures<S2, T2>, ObservableValue<T2>> factory) {
        return (TableColumnBuilder<S2, T2>) (TableColumnBuilder) set(n -> n.setCellValueFactory((Callback) factory));
    }

    public TableColumnBuilder<S, T> cellFactory(Callback<TableColumn<S, T>, TableCell<S, T>> factory) {
        return set(n -> n.setCellFactory(factory));
    }

    @SafeVarargs
    public final TableColumnBuilder<S, T> columns(TableColumn<S, ?>... columns) {
        return set(n -> n.getColumns().setAll(columns));
    }

    public TableColumnBuilder<S, T> comparator(Comparator<T> comparator) {
        return set(n -> n.setComparator(comparator));
    }

    /** Declared here too, so that a chain that went raw (raw factories) still builds a TableColumn. */
    @Override
    public TableColumn<S, T> build() {
        return super.build();
    }
}
