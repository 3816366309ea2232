/*
 * Shows a sheet's data as a table with one row per x value: an index column, the x column, and a
 * fixed number of y columns, each holding one series. The number of y columns comes from the
 * "data.view_count" setting, and sheetPosition marks the first series shown. The previous and next
 * buttons move it by a whole page and the position field sets it directly. Each of these runs
 * verifySheetPosition to clamp the position and update the buttons before configureColumns
 * rebuilds the rows. Each row keeps its y values in an array that YCellValueFactory reads by
 * column position.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.AbstractStage;
import de.talnoren.util.gui.callback.DoubleCellFactory;
import de.talnoren.util.gui.callback.IntegerCellFactory;

import java.text.ParseException;
import java.util.Arrays;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.ToolBar;
import javafx.scene.control.ToolBarBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Callback;

import org.apache.commons.lang3.ArrayUtils;

public class DataView extends AbstractStage {

    /**
     * Index of the series in the first y column, kept between 0 and max(size - columnCount, 0) by
     * verifySheetPosition.
     */
    private int sheetPosition;
    /**
     * Read once in getParent and used to size yColumns, so a later change to the setting does not
     * resize an open view.
     */
    private int columnCount;
    private Sheet relatedSheet;
    private TableView<DataItem> seriesView;
    private Button prevButton, nextButton, refreshButton;
    private TextField sheetPositionField;
    private TableColumn<DataItem, Double> xColumn;
    private TableColumn<DataItem, Integer> indexColumn;
    /**
     * Column i shows series sheetPosition + i.
     */
    private TableColumn[] yColumns;

    public static DataView showDialog(Sheet sheet) {
        // Not modal and has no owner; the view is returned so the caller can keep a reference.
        DataView dataView = new DataView(Modality.NONE, null, StageStyle.DECORATED, sheet);
        dataView.show();
        return dataView;
    }

    public DataView(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        super(modality, owner, style);
        this.relatedSheet = sheet;

        this.configureListeners();
        this.configureControls();
    }

    @Override
    protected Scene configureScene() {
        Scene scene = new Scene(this.getParent());
        // Releasing Escape anywhere in the scene closes the window.
        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(event.getCode().equals(KeyCode.ESCAPE))
                    fireCloseRequest();
            }
        });
        return scene;
    }

    @Override
    protected Parent getParent() {
        // Must be read before yColumns is sized below.
        columnCount = DataMgr.getInstance().getSettings().get("data.view_count").toInt();

        prevButton = ButtonBuilder.create().onAction(new PreviousEvent()).tooltip(new Tooltip("Previous Series")).graphic(new ImageView("/de/talnoren/nanocalc/res/data_previous.png")).build();
        nextButton = ButtonBuilder.create().onAction(new NextEvent()).tooltip(new Tooltip("Next Series")).graphic(new ImageView("/de/talnoren/nanocalc/res/data_next.png")).build();
        refreshButton = ButtonBuilder.create().onAction(new RefreshEvent()).tooltip(new Tooltip("Refresh Current View")).graphic(new ImageView("/de/talnoren/nanocalc/res/data_refresh.png")).build();
        sheetPositionField = TextFieldBuilder.create().prefWidth(50).prefHeight(32).build();
        ToolBar toolBar = ToolBarBuilder.create().items(prevButton, sheetPositionField, nextButton, refreshButton).build();
        // PropertyValueFactory finds "index" and "x" through DataItem's indexProperty and
        // xProperty.
        indexColumn = TableColumnBuilder.<DataItem, Integer>create().text("#").cellValueFactory(new PropertyValueFactory<>("index")).cellFactory(new IntegerCellFactory<>()).minWidth(40).build();
        xColumn = TableColumnBuilder.<DataItem, Double>create().cellValueFactory(new PropertyValueFactory<>("x")).cellFactory(new DoubleCellFactory<>()).minWidth(80).build();
        yColumns = new TableColumn[columnCount];
        for(int i = 0; i < columnCount; i++)
            yColumns[i] = TableColumnBuilder.create().minWidth(75).cellValueFactory(new YCellValueFactory(i)).cellFactory(new DoubleCellFactory<>()).build();
        // The columns run in the order index, x, then the y columns.
        seriesView = TableViewBuilder.<DataItem>create().columns(ArrayUtils.addAll(new TableColumn[] { indexColumn, xColumn }, yColumns)).
                columnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY).build();
        VBox.setVgrow(seriesView, Priority.ALWAYS);

        return VBoxBuilder.create().children(toolBar, seriesView).prefHeight(600).prefWidth(800).build();
    }

    private void configureListeners() {
        // Bound to the sheet's name property, so a renamed sheet renames the window.
        titleProperty().bind(new SimpleStringProperty("Data of ").concat(relatedSheet.nameProperty()));

        // The x header comes from getXDimension and is refreshed when either the quantity or the
        // unit changes.
        relatedSheet.xQuantityProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                xColumn.setText(relatedSheet.getXDimension());
            }
        });

        relatedSheet.xUnitProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                xColumn.setText(relatedSheet.getXDimension());
            }
        });

        // Enter applies the typed position. The finally block also runs on the early return after
        // a ParseException, so unparsable text is replaced by the last valid position and the
        // table is rebuilt anyway.
        sheetPositionField.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(event.getCode() == KeyCode.ENTER) {
                    try {
                        sheetPosition = NanocalcUtils.toNumber(sheetPositionField).intValue();
                    } catch (ParseException e) {
                        return;
                    } finally {
                        verifySheetPosition();
                        configureColumns();
                        sheetPositionField.setText(sheetPosition + "");
                    }
                }
            }
        });

        // Applies the typed position in the same way whenever focus is gained or lost.
        sheetPositionField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                try {
                    sheetPosition = NanocalcUtils.toNumber(sheetPositionField).intValue();
                } catch (ParseException e) {
                    return;
                } finally {
                    verifySheetPosition();
                    configureColumns();
                    sheetPositionField.setText(sheetPosition + "");
                }
            }
        });
    }

    private void configureControls() {
        xColumn.setText(relatedSheet.getXDimension());
        prevButton.setDisable(true);
        // Next starts disabled when every series fits on one page, for example 4 series with 5
        // columns.
        if(relatedSheet.size() <= columnCount)
            nextButton.setDisable(true);
        sheetPositionField.setText("0");
        configureColumns();
    }

    private void configureColumns() {
        // Every call rebuilds all rows from scratch.
        seriesView.getItems().clear();
        // Columns with no series left keep no old name.
        for(TableColumn column : yColumns)
            column.setText("");
        int counter = 0;
        // counter is both the row index and the position read from each series.
        for(Double d : relatedSheet.getXValues(0, relatedSheet.length())) {
            // NaN marks cells that have no series on this page or no value at this row.
            double[] y = new double[columnCount];
            Arrays.fill(y, Double.NaN);
            // Example: with 3 series and 5 columns at position 0, columns 0–2 show the series
            // while columns 3–4 keep empty headers and NaN cells.
            for(int i = 0; i < columnCount && i+sheetPosition < relatedSheet.size(); i++) {
                try {
                    // A series shorter than the x axis throws here, which leaves its cell NaN.
                    yColumns[i].setText(relatedSheet.get(i + sheetPosition).getName());
                    y[i] = PersistencyMgr.getInstance().getSeries(relatedSheet, relatedSheet.get(i + sheetPosition)).get(counter);
                } catch (IndexOutOfBoundsException ex) {
                }
            }
            seriesView.getItems().add(new DataItem(counter++, d, y));
        }
    }

    private void verifySheetPosition() {
        // Example: with 12 series and 5 columns the highest start is 7. Next from 5 gives 10,
        // which is clamped to 7 with Next disabled. Previous from 7 gives 2, and Previous again
        // gives -3, which is clamped to 0 with Previous disabled.
        if(sheetPosition <= 0) {
            prevButton.setDisable(true);
            sheetPosition = 0;
        } else prevButton.setDisable(false);
        if(sheetPosition >= relatedSheet.size() - columnCount) {
            nextButton.setDisable(true);
            // With fewer series than columns the upper limit is negative, so max pins the position
            // to 0 and Previous is disabled again.
            sheetPosition = Math.max(relatedSheet.size() - columnCount, 0);
            prevButton.setDisable(sheetPosition == 0);
        } else nextButton.setDisable(false);
    }

    /**
     * Row model whose indexProperty and xProperty are found by name by PropertyValueFactory, while
     * y holds one value per y column.
     */
    public static class DataItem {
        private IntegerProperty index = new SimpleIntegerProperty(this, "index");
        public IntegerProperty indexProperty() { return index; }
        private DoubleProperty x = new SimpleDoubleProperty(this, "x");
        public DoubleProperty xProperty() { return x; }
        private ObjectProperty<double[]> y = new SimpleObjectProperty<>(this, "y");
        public ObjectProperty<double[]> yProperty() { return y; }

        public DataItem(int index, double x, double... y) {
            this.index.set(index);
            this.x.set(x);
            this.y.set(y);
        }

        public int getIndex() { return index.get(); }
        public void setIndex(int value) { index.set(value); }
        public double getX() { return x.get(); }
        public void setX(double value) { x.set(value); }
        public double[] getY() { return y.get(); }
        public void setY(double[] value) { y.set(value); }
    }

    private class PreviousEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            // Steps back a full page; the result may be negative until verifySheetPosition clamps
            // it.
            sheetPosition -= columnCount;
            verifySheetPosition();
            sheetPositionField.setText(sheetPosition + "");
            configureColumns();
        }
    }
    private class NextEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            sheetPosition += columnCount;
            verifySheetPosition();
            // The field shows the position after clamping, not the raw step.
            sheetPositionField.setText(sheetPosition + "");
            configureColumns();
        }
    }
    private class RefreshEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            // Re-clamps in case the series count changed, then re-reads the current page.
            verifySheetPosition();
            configureColumns();
        }
    }
    /**
     * Reads the value at its column's fixed position in each row's y array and wraps it in a new
     * property on every call.
     */
    private class YCellValueFactory implements Callback<TableColumn.CellDataFeatures<DataItem, Double>, ObservableValue<Double>> {
        private int index;
        private YCellValueFactory(int index) {
            this.index = index;
        }
        @Override
        public ObservableValue<Double> call(TableColumn.CellDataFeatures<DataItem, Double> cellData) {
            return new SimpleObjectProperty<>(cellData.getValue().getY()[index]);
        }
    }
}
