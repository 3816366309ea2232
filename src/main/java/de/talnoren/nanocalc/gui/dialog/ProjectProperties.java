/*
 * Shows a modal dialog that edits the loaded project's name, creation date and each sheet's
 * display settings, applying every change to the model as it is typed. getParent builds all
 * controls and must have run before the constructor body, because configureControls and
 * configureListeners use the fields it assigns. The controls are filled from the model before the
 * model is bound to them; in the other order, the empty name field would overwrite the project's
 * name before it was read. Closing the dialog by any route releases the bindings and saves the
 * project.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.Project;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPaneBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jfxtras.scene.control.CalendarTextField;

/**
 * Holds a fixed-size dialog with a project section over one tab per sheet, and a Done button that
 * goes through the normal close path.
 */
public class ProjectProperties extends AbstractDialog {

	/**
	 * Assigned in getParent from PersistencyMgr, so it is whatever project is loaded when the
	 * dialog is built.
	 */
	private Project relatedProject;

	private TabPane sheetPane;
	private TextField locationField, nameField;
	private CalendarTextField dateField;

	/**
	 * Index 0 opens the dialog with the first sheet's tab selected.
	 */
	public static void showDialog(Window owner) {
		showDialog(owner, 0);
	}
	
	/**
	 * Blocks until the dialog closes; index picks the sheet tab selected at start and matches the
	 * sheet's position in the project, because tabs are added in the project's iteration order.
	 */
	public static void showDialog(Window owner, int index) {
		new ProjectProperties(
			Modality.WINDOW_MODAL, 
			owner, 
			StageStyle.UTILITY, 
			index
		).showAndWait();
	}
	
	public ProjectProperties(
		Modality modality,
		Window owner,
		StageStyle style,
		int index
	) {
		super(modality, owner, style);
		setResizable(false);
		// Copies model values into the fields first, so the bindings made next start from the
		// stored values rather than from empty fields.
		configureControls(index);
		configureListeners();
	}
	
	@Override
	protected Parent getParent() {
		// Fetched here, because the sheet tabs below are created by iterating over the project.
		relatedProject = PersistencyMgr.getInstance().getProject();
		
		VBox parent = VBoxBuilder
			.create()
			.spacing(GuiUtils.WIDE_GAP)
			.padding(GuiUtils.STD_INSETS)
			.prefWidth(GuiUtils.WIDE_WIDTH)
			.build();
	
		locationField = TextFieldBuilder.create().editable(false).build();
		nameField = new TextField();
		
		dateField = new CalendarTextField();
		// The field shows day, full month name and year; setting the calendar in configureControls
		// goes through this format.
		dateField.setDateFormat(new SimpleDateFormat("d. MMMM yyyy"));
		
		GridPane projectPane = GuiUtils.getInputGridPane(2);
		projectPane.setPadding(GuiUtils.STD_INSETS);
		projectPane.add(new Label("Location:"), 0, 0);
		// A column span of Integer.MAX_VALUE stretches the read-only location across every column
		// of the row.
		projectPane.add(locationField, 1, 0, Integer.MAX_VALUE, 1);
		projectPane.add(new Label("Name:"), 0, 1);
		projectPane.add(nameField, 1, 1);
		projectPane.add(new Label("Creation Date:"), 2, 1);
		projectPane.add(dateField, 3, 1);

		sheetPane = TabPaneBuilder
			.create()
			.tabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE)
			.build();

		// Adds one SheetTab per sheet, so every tab in sheetPane is a SheetTab, which the cast in
		// onCloseRequest relies on.
		for (Sheet sheet : relatedProject)
			sheetPane.getTabs().add(new SheetTab(sheet));
		
		parent.getChildren().addAll(
			TitledPaneBuilder
				.create()
				.text("Project Properties")
				.content(projectPane)
				.collapsible(false)
				.focusTraversable(false)
				.build(),
			TitledPaneBuilder
				.create()
				.text("Sheet Properties")
				.content(
					relatedProject.isEmpty() ? LabelBuilder
						.create()
						.text("This project contains no sheets.")
						.style("-fx-font-style: italic; -fx-padding: 14;")
						.build() : sheetPane
				)
				.collapsible(false)
				.focusTraversable(false)
				.build(),
			HBoxBuilder
				.create()
				.children(
					ButtonBuilder
						.create()
						.text("Done")
						.onAction(new OkEvent())
						.defaultButton(true)
						.build()
				)
				.spacing(GuiUtils.STD_HGAP)
				.alignment(Pos.CENTER_RIGHT)
				.build()
		);
		
		return parent;
	}
	
	@Override
	protected void onCloseRequest(WindowEvent t) {
		// There is no separate cancel, because edits are already applied live. Every way of
		// closing the dialog saves. The bindings are released, so the names can be set again.
		relatedProject.nameProperty().unbind();
		// Each SheetTab releases its own sheet's bindings; step size and offset use listeners
		// rather than bindings and are not part of this.
		sheetPane.getTabs().forEach(tab -> ((SheetTab) tab).unbind());
		// Saves after unbinding, so the saved project holds the last values the fields pushed.
		PersistencyMgr.getInstance().saveProjectQuietly();
	}
	
	private void configureListeners() {
		// The title follows the name field as it is typed, e.g. typing "Run A" shows "Properties
		// of Run A".
		titleProperty().bind(
			new SimpleStringProperty("Properties of ").concat(nameField.textProperty())
		);
		
		// One-way binding: the project name follows the field; while it is bound, the project's
		// name cannot be set directly.
		relatedProject.nameProperty().bind(nameField.textProperty());
		
		// Added after configureControls has set the calendar, so the initial value is not written
		// back as a change.
		dateField.calendarProperty().addListener(new ChangeListener<Calendar>() {
			
			@Override
			public void changed(
				ObservableValue<? extends Calendar> observable,
				Calendar oldValue,
				Calendar newValue
			) {
				// A cleared field keeps the stored date.
				if (newValue != null)
					relatedProject.setCreationDate(newValue.getTime());
			}
		});
	}
	
	private void configureControls(int index) {
		sheetPane.getSelectionModel().select(index);
		
		locationField.setText(PersistencyMgr.getInstance().getProjectPath());
		nameField.setText(relatedProject.getName());
		
		// The model keeps a Date but the field takes a Calendar, so the date is wrapped in a fresh
		// Calendar.
		Calendar cal = Calendar.getInstance();
		cal.setTime(relatedProject.getCreationDate());
		dateField.setCalendar(cal);
	}
	
	/**
	 * Done calls fireCloseRequest, so it takes the same unbind-and-save path as closing the
	 * window.
	 */
	private class OkEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent event) {
			fireCloseRequest();
		}
	}
	
	/**
	 * Edits one sheet and follows the same order as the dialog: fill the fields from the sheet,
	 * then bind the sheet to them.
	 */
	private class SheetTab extends Tab {
		
		private Sheet relatedSheet;
		private TextField nameField, stepSizeField, offsetField, xQuantityField,
			xUnitField, yQuantityField, yUnitField;
		private ColorPicker colorField;
		
		SheetTab(Sheet sheet) {
			relatedSheet = sheet;
			
			nameField = TextFieldBuilder.create().prefWidth(100).build();
			colorField = new ColorPicker();
			stepSizeField = TextFieldBuilder.create().prefWidth(100).build();
			offsetField = TextFieldBuilder.create().prefWidth(100).build();
			xQuantityField = TextFieldBuilder.create().prefWidth(100).build();
			xUnitField = TextFieldBuilder.create().prefWidth(100).build();
			yQuantityField = TextFieldBuilder.create().prefWidth(100).build();
			yUnitField = TextFieldBuilder.create().prefWidth(100).build();
			
			GridPane sheetPane = GuiUtils.getInputGridPane(2);
			sheetPane.setPadding(GuiUtils.STD_INSETS);
			sheetPane.add(new Label("Name:"), 0, 0);
			sheetPane.add(nameField, 1, 0);
			sheetPane.add(new Label("Step Size:"), 0, 1);
			sheetPane.add(stepSizeField, 1, 1);
			sheetPane.add(new Label("Offset:"), 2, 1);
			sheetPane.add(offsetField, 3, 1);
			sheetPane.add(new Label("Color:"), 2, 0);
			sheetPane.add(colorField, 3, 0);
			sheetPane.add(new Label("x-Axis Quantity:"), 0, 2);
			sheetPane.add(xQuantityField, 1, 2);
			sheetPane.add(new Label("x-Axis Unit:"), 2, 2);
			sheetPane.add(xUnitField, 3, 2);
			sheetPane.add(new Label("y-Axis Quantity:"), 0, 3);
			sheetPane.add(yQuantityField, 1, 3);
			sheetPane.add(new Label("y-Axis Unit:"), 2, 3);
			sheetPane.add(yUnitField, 3, 3);
			
			setContent(sheetPane);
			configureControls();
			configureListeners();
		}
		
		private void configureListeners() {
			// Keeps the color picker as wide as the offset field, so column 3 lines up.
			colorField.prefWidthProperty().bind(offsetField.widthProperty());
			// The tab title shows the sheet name as it is typed.
			textProperty().bind(nameField.textProperty());
			relatedSheet.nameProperty().bind(nameField.textProperty());
			relatedSheet.colorProperty().bind(colorField.valueProperty());
			
			// Step size is parsed on each edit instead of bound; text that does not parse, such as
			// an empty field, leaves the last valid step size in place.
			stepSizeField.textProperty().addListener(new ChangeListener<String>() {
				
				@Override
				public void changed(
					ObservableValue<? extends String> observable, 
					String oldValue,
					String newValue
				) {
					try {
						relatedSheet.setStepSize(
							NanocalcUtils.toNumber(stepSizeField).doubleValue()
						);
					} catch (ParseException ex) {}
				}
			});
			
			// Offset works like step size: only text that parses reaches the sheet, and other text
			// is dropped.
			offsetField.textProperty().addListener(new ChangeListener<String>() {
				
				@Override
				public void changed(
					ObservableValue<? extends String> observable, 
					String oldValue,
					String newValue
				) {
					try {
						relatedSheet.setOffset(
							NanocalcUtils.toNumber(offsetField).doubleValue()
						);
					} catch (ParseException ex) {}
				}
			});
			
			// The axis quantity and unit texts are bound one way, from field to sheet.
			relatedSheet.xQuantityProperty().bind(xQuantityField.textProperty());
			relatedSheet.xUnitProperty().bind(xUnitField.textProperty());
			relatedSheet.yQuantityProperty().bind(yQuantityField.textProperty());
			relatedSheet.yUnitProperty().bind(yUnitField.textProperty());
		}
		
		/**
		 * Releases exactly the six bindings made in configureListeners, so the sheet's properties
		 * can be set again after the dialog closes.
		 */
		private void unbind() {
			relatedSheet.nameProperty().unbind();
			relatedSheet.colorProperty().unbind();
			relatedSheet.xQuantityProperty().unbind();
			relatedSheet.xUnitProperty().unbind();
			relatedSheet.yQuantityProperty().unbind();
			relatedSheet.yUnitProperty().unbind();
		}
		
		private void configureControls() {
			nameField.setText(relatedSheet.getName());
			colorField.setValue(relatedSheet.getColor());
			// Step size and offset are shown as formatted text, which the listeners added later
			// parse back into numbers.
			stepSizeField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getStepSize()));
			offsetField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(relatedSheet.getOffset()));
			xQuantityField.setText(relatedSheet.getXQuantity());
			xUnitField.setText(relatedSheet.getXUnit());
			yQuantityField.setText(relatedSheet.getYQuantity());
			yUnitField.setText(relatedSheet.getYUnit());
		}
	}
}
