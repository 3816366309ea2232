/*
 * Opens a non-modal window that lists statistics for the series of a chosen reference sheet in a
 * table, next to a chart built over the whole project. The table's selection reaches the chart
 * only through two shared properties. selectedIndex carries the row position while the
 * name-matching box is off, and selectedName carries the series name while it is on. Listeners are
 * attached before the first selections are made, so picking the first sheet fills the table and
 * the chart.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.gui.chart.MultiSheetChart;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.comparator.NaturalStringComparator;
import de.talnoren.util.gui.AbstractStage;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.callback.DoubleCellFactory;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPaneBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class SheetView extends AbstractStage {

	private Project relatedProject;
	private MultiSheetChart seriesChart;
	
	/**
	 * Shared with the chart, which receives both properties in its constructor; this class only
	 * writes them.
	 */
	private SimpleIntegerProperty selectedIndex;
	private SimpleStringProperty selectedName;
	
	private TableView<VirtualSeries> seriesView;
	private ChoiceBox<Sheet> selectedSheetField;
	private CheckBox equalNamesBox;
	
	private ChangeListener<VirtualSeries> itemListener;
	private ChangeListener<Number> indexListener;
	
	/**
	 * Returns the shown window, which has no owner and does not block.
	 */
	public static SheetView showDialog() {
		SheetView multiView = new SheetView(Modality.NONE, null, StageStyle.DECORATED);
		multiView.show();
		return multiView;
	}
	
	public SheetView(Modality modality, Window owner, StageStyle style) {
		super(modality, owner, style);
		setTitle("Sheet View");
		// Listeners come first, so the selectFirst calls in configureControls trigger them.
		configureListeners();
		configureControls();
	}
	
	@Override
	protected Scene configureScene() {
		Scene scene = new Scene(getParent());
		
		scene.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Escape closes the window through the normal close request.
				if(event.getCode().equals(KeyCode.ESCAPE))
					fireCloseRequest();
			}
		});
		
		return scene;
	}
	
	@Override
	protected Parent getParent() {
		relatedProject = PersistencyMgr.getInstance().getProject();
		selectedIndex = new SimpleIntegerProperty(0);
		selectedName = new SimpleStringProperty("");

		TableColumn<VirtualSeries, String> nameColumn = TableColumnBuilder
			.<VirtualSeries, String>create()
			.text("Name")
			.minWidth(50)
			.cellValueFactory(new PropertyValueFactory<>("name"))
			.comparator(new NaturalStringComparator())
			.build();			
		
		TableColumn<VirtualSeries, Double> minColumn = TableColumnBuilder
			.<VirtualSeries, Double>create()
			.text("Min.")
			.minWidth(50)
			.cellValueFactory(new PropertyValueFactory<VirtualSeries, Double>("minimum"))
			.cellFactory(new DoubleCellFactory<VirtualSeries>())
			.build();
		
		TableColumn<VirtualSeries, Double> averageColumn = TableColumnBuilder
			.<VirtualSeries, Double>create()
			.text("Avg.")
			.minWidth(50)
			.cellValueFactory(new PropertyValueFactory<VirtualSeries, Double>("average"))
			.cellFactory(new DoubleCellFactory<VirtualSeries>())
			.build();
		
		TableColumn<VirtualSeries, Double> devColumn = TableColumnBuilder
			.<VirtualSeries, Double>create()
			.text("Dev.")
			.minWidth(50)
			.cellValueFactory(new PropertyValueFactory<VirtualSeries, Double>("deviation"))
			.cellFactory(new DoubleCellFactory<VirtualSeries>())
			.build();

		TableColumn<VirtualSeries, Double> maxColumn = TableColumnBuilder
			.<VirtualSeries, Double>create()
			.text("Max.")
			.minWidth(50)
			.cellValueFactory(new PropertyValueFactory<VirtualSeries, Double>("maximum"))
			.cellFactory(new DoubleCellFactory<VirtualSeries>())
			.build();
		
		// Shows the columns as name, min, max, average, deviation, which differs from the order in
		// which they are built above.
		seriesView = TableViewBuilder
			.<VirtualSeries>create()
			.columns(
				nameColumn, 
				minColumn, 
				maxColumn, 
				averageColumn, 
				devColumn
			)
			.columnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY)
			.build();
		// The table takes all spare vertical space in its column.
		VBox.setVgrow(seriesView, Priority.ALWAYS);
		
		// The project is passed as the item list, so the choice box shows its sheets and follows
		// changes to that list.
		selectedSheetField = ChoiceBoxBuilder
			.<Sheet>create()
			.items(relatedProject)
			.maxWidth(150)
			.build();
		
		equalNamesBox = new CheckBox("Match Series With Equal Names");
		
		GridPane referencePane = GuiUtils.getInputGridPane(1);
		referencePane.setPadding(GuiUtils.STD_INSETS);
		referencePane.add(new Label("Reference Sheet:"), 0, 0);
		referencePane.add(selectedSheetField, 1, 0);
		referencePane.add(equalNamesBox, 0, 1, Integer.MAX_VALUE, 1);
		GridPane.setHalignment(equalNamesBox, HPos.LEFT);
		
		VBox selectionBox = VBoxBuilder
			.create()
			.children(referencePane, seriesView)
			.minWidth(0)
			.build();
		
		// The chart starts on the project's first sheet, so the project needs at least one sheet
		// when the window is built.
		seriesChart = new MultiSheetChart(
			new NumberAxis(), 
			new NumberAxis(),
			relatedProject,
			relatedProject.get(0),
			selectedIndex, 
			selectedName
		);
		// A minimum width of zero lets the split divider shrink the chart as far as the user drags
		// it.
		seriesChart.setMinWidth(0);
		
		return SplitPaneBuilder
			.create()
			.items(selectionBox, seriesChart)
			.prefHeight(600)
			.focusTraversable(false)
			.dividerPositions(0.333)
			.prefWidth(800)
			.build();
	}
	
	private void configureListeners() {
		indexListener = new ChangeListener<Number>() {
			
			@Override
			public void changed(
				ObservableValue<? extends Number> observable, 
				Number oldValue,
				Number newValue
			) {
				// With the box off, the row position is passed on, e.g. selecting the third row
				// sets selectedIndex to 2; turning the box on or off sends nothing until the
				// selection changes again.
				if (!equalNamesBox.isSelected())
					selectedIndex.set(newValue.intValue());
			}
		};
		seriesView.getSelectionModel().selectedIndexProperty().addListener(indexListener);
		
		itemListener = new ChangeListener<VirtualSeries>() {
			
			@Override
			public void changed(
				ObservableValue<? extends VirtualSeries> observable, 
				VirtualSeries oldValue,
				VirtualSeries newValue
			) {
				// Null is skipped; it occurs when the selection is cleared, for example while the
				// table's items are replaced.
				if (equalNamesBox.isSelected() && newValue != null)
					selectedName.set(newValue.getName());
			}
		};
		seriesView.getSelectionModel().selectedItemProperty().addListener(itemListener);
		
		selectedSheetField.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Sheet>() {
			
			@Override
			public void changed(
				ObservableValue<? extends Sheet> observable, 
				Sheet oldValue,
				Sheet newValue
			) {
				// A sheet is itself the list of its series, so it becomes the table's items
				// directly; selecting the first row then passes row 0 or its name on before the
				// chart switches sheets.
				seriesView.setItems(newValue);
				seriesView.getSelectionModel().selectFirst();
				seriesChart.setRelatedSheet(newValue);
			}
		});
	}
	
	private void configureControls() {
		// Selecting the first sheet fires the sheet listener, which fills the table and points the
		// chart at that sheet.
		selectedSheetField.getSelectionModel().selectFirst();
		seriesView.getSelectionModel().selectFirst();
	}
}
