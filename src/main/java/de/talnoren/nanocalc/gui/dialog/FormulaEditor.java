/*
 * Builds and runs a window-modal dialog for editing the custom formula list that DataMgr supplies.
 * The table uses that list as its items, so adding, removing and importing change it in place and
 * show up in the table. Selecting a row copies its name, expression and parameters into the editor
 * fields and locks them. Clearing the selection, which the create button does, empties and unlocks
 * the fields for a new entry. Add checks that the expression parses and calculates, rejects
 * duplicates and appends the formula, while import and export read and write the whole list
 * through a chosen file.
 */
package de.talnoren.nanocalc.gui.dialog;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.talnoren.nanocalc.data.CustomFormulaList;
import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.gui.callback.FormulaCellValueFactory;
import de.talnoren.nanocalc.math.LMACustomFormula;
import de.talnoren.util.IOUtils;
import de.talnoren.util.expression.ExpressionBuilder;
import de.talnoren.util.expression.UnknownFunctionException;
import de.talnoren.util.expression.UnparsableExpressionException;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;
import de.talnoren.util.gui.TexView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TableViewBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPaneBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.ImageViewBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;

public class FormulaEditor extends AbstractDialog {

	/**
	 * Same list the table shows as its items, so every change made here appears in the table at
	 * once.
	 */
	private CustomFormulaList formulas;
	private TableView<LMACustomFormula> formulaView;
	private Button addButton, removeButton, exportButton;
	private TexView formulaPreview;
	private TextField nameField, expressionField, parametersField;

	/**
	 * showAndWait returns only once the dialog is closed, and WINDOW_MODAL keeps the owner window
	 * blocked until then.
	 */
	public static void showDialog(final Window owner) {
		final FormulaEditor dialog = new FormulaEditor(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY);
		dialog.showAndWait();
	}

	public FormulaEditor(final Modality modality, final Window owner, final StageStyle style) {
		super(modality, owner, style);
		setTitle("Formula Editor");
		setResizable(false);
		// Both calls use controls and the formula list that getParent assigns, so that method must
		// have run before this point.
		configureListeners();
		configureControls();
	}

	@Override
	protected Parent getParent() {
		// Fetched here because the table built below needs the list as its items.
		formulas = DataMgr.getInstance().getFormulas();

		final VBox parent = VBoxBuilder.create()
				.spacing(GuiUtils.WIDE_GAP)
				.padding(GuiUtils.STD_INSETS)
				.prefWidth(GuiUtils.STD_WIDTH)
				.build();

		// formula table view
		final TableColumn<LMACustomFormula, String> nameColumn = TableColumnBuilder.<LMACustomFormula, String>create()
				.minWidth(75)
				.cellValueFactory(new FormulaCellValueFactory("name"))
				.text("Name")
				.build();

		final TableColumn<LMACustomFormula, String> expressionColumn = TableColumnBuilder.<LMACustomFormula, String>create()
				.minWidth(100)
				.cellValueFactory(new FormulaCellValueFactory("expression"))
				.text("Expression")
				.build();

		final TableColumn<LMACustomFormula, String> paramColumn = TableColumnBuilder.<LMACustomFormula, String>create()
				.minWidth(50)
				.cellValueFactory(new FormulaCellValueFactory("parameters"))
				.text("Parameters")
				.build();

		// A preferred width of zero plus Hgrow ALWAYS lets the table take whatever width the
		// button column leaves in the row.
		formulaView = TableViewBuilder.<LMACustomFormula>create()
				.prefWidth(0)
				.prefHeight(150)
				.columnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY)
				.items(formulas)
				.columns(nameColumn, expressionColumn, paramColumn)
				.build();
		HBox.setHgrow(formulaView, Priority.ALWAYS);

		// Starts disabled because nothing is selected yet; the selection listener enables and
		// disables it from then on.
		removeButton = ButtonBuilder.create()
				.graphic(new ImageView("/de/talnoren/nanocalc/res/remove_formula.png"))
				.disable(true)
				.onAction(new RemoveEvent())
				.tooltip(new Tooltip("Remove Formula"))
				.build();

		exportButton = ButtonBuilder.create()
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_formulas.png"))
				.onAction(new ExportEvent())
				.tooltip(new Tooltip("Export Formulas"))
				.build();

		// Stays disabled until both name and expression hold something other than spaces; as
		// default button it also fires on Enter.
		addButton = ButtonBuilder.create()
				.text("Add")
				.onAction(new AddEvent())
				.disable(true)
				.defaultButton(true)
				.build();

		// editor pane
		formulaPreview = new TexView();
		// applyTo sets smoothing and ratio on the TexView already created, which the builder
		// treats as an ImageView.
		ImageViewBuilder.create()
				.smooth(true)
				.preserveRatio(true)
				.applyTo(formulaPreview);
		final StackPane previewPane = StackPaneBuilder.create()
				.children(formulaPreview)
				.styleClass("formula-preview")
				.prefHeight(75)
				.build();
		nameField = new TextField();
		expressionField = new TextField();
		parametersField = new TextField();
		final Label infoLabel = LabelBuilder.create()
				.graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
				.text("Formula expressions have to be unique. Names however do not.\n"
						+ "Consult the manual for a list of valid expressions.")
				.build();

		final GridPane formulaPane = GuiUtils.getInputGridPane(1);
		formulaPane.setPadding(GuiUtils.STD_INSETS);
		GridPane.setHalignment(infoLabel, HPos.CENTER);
		// A column span of Integer.MAX_VALUE is the GridPane value for spanning all remaining
		// columns, so the preview and later the info label run across the full width.
		formulaPane.add(previewPane, 0, 0, Integer.MAX_VALUE, 1);
		formulaPane.add(new Label("Name:"), 0, 1);
		formulaPane.add(nameField, 1, 1);
		formulaPane.add(new Label("Expression:"), 0, 2);
		formulaPane.add(expressionField, 1, 2);
		formulaPane.add(new Label("Parameters:"), 0, 3);
		formulaPane.add(parametersField, 1, 3);
		formulaPane.add(infoLabel, 0, 4, Integer.MAX_VALUE, 1);

		// Keeps the rendered image two pixels smaller than its pane in both directions while the
		// pane resizes.
		formulaPreview.fitHeightProperty().bind(previewPane.heightProperty().subtract(2));
		formulaPreview.fitWidthProperty().bind(previewPane.widthProperty().subtract(2));

		// The first side button only clears the table selection; the selection listener then
		// empties and unlocks the fields.
		parent.getChildren().addAll(
				HBoxBuilder.create()
						.spacing(GuiUtils.STD_HGAP)
						.children(formulaView,
								VBoxBuilder.create()
										.spacing(GuiUtils.STD_VGAP)
										.children(ButtonBuilder.create()
												.graphic(new ImageView("/de/talnoren/nanocalc/res/add_formula.png"))
												.onAction(event -> formulaView.getSelectionModel().clearSelection())
												.tooltip(new Tooltip("Create New Formula"))
												.build(), removeButton, exportButton,
												ButtonBuilder.create()
														.graphic(new ImageView("/de/talnoren/nanocalc/res/import_formulas.png"))
														.onAction(new ImportEvent())
														.tooltip(new Tooltip("Import Formulas"))
														.build())
										.build())
						.build(),
				TitledPaneBuilder.create()
						.text("Formula")
						.content(formulaPane)
						.collapsible(false)
						.focusTraversable(false)
						.build(),
				HBoxBuilder.create()
						.children(addButton,
								ButtonBuilder.create()
										.text("Done")
										.onAction(new DoneEvent())
										.cancelButton(true)
										.build())
						.spacing(GuiUtils.STD_HGAP)
						.alignment(Pos.CENTER_RIGHT)
						.build());
		return parent;
	}

	private void configureListeners() {
		// The preview is redrawn from every change to the expression text.
		formulaPreview.bindAndFormat(expressionField.textProperty());

		// matches(" *") is true for empty text and for text of spaces only, so "   " keeps Add
		// disabled while " a" counts as content.
		nameField.textProperty().addListener((observable, oldValue, newValue) -> addButton.setDisable(
				newValue.matches(" *") || expressionField.getText().matches(" *")));
		// Mirror of the name listener; each checks its own new value against the other field's
		// current text, so typing in either field updates the button.
		expressionField.textProperty().addListener((observable, oldValue, newValue) -> addButton.setDisable(
				newValue.matches(" *") || nameField.getText().matches(" *")));

		formulaView.getSelectionModel().selectedItemProperty().addListener(
				(observable, oldFormula, newFormula) -> {
					if (newFormula != null) {
						nameField.setText(newFormula.getName());
						// Selected formulas are shown read-only; changing one means clearing the
						// selection and entering it again.
						nameField.setEditable(false);
						expressionField.setText(newFormula.getExpression());
						expressionField.setEditable(false);
						parametersField.setText(newFormula.parametersToString());
						parametersField.setEditable(false);

						removeButton.setDisable(false);

					} else {
						// Setting empty texts fires the text listeners above, which disable Add
						// again.
						nameField.setText("");
						nameField.setEditable(true);
						expressionField.setText("");
						expressionField.setEditable(true);
						parametersField.setText("");
						parametersField.setEditable(true);

						removeButton.setDisable(true);
					}
				});
	}

	private void configureControls() {
		// Export starts disabled for an empty list; each handler that changes the list repeats
		// this check.
		exportButton.setDisable(formulas.isEmpty());
	}

	private class DoneEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(final ActionEvent event) {
			// Done is the cancel button, so Escape also reaches this handler.
			fireCloseRequest();
		}
	}

	private class ImportEvent implements EventHandler<ActionEvent> {

		@SuppressWarnings("unchecked")
		@Override
		public void handle(final ActionEvent event) {
			final File file = GuiMgr.getInstance().getFile("Import Formulas", 0, FormulaEditor.this,
					IOUtils.getXmlFilter(), IOUtils.getAllFilter());

			// A null file means the chooser returned nothing, so no import happens.
			if (file != null) {
				try {
					// The cast checks only that the object read is a Collection, not the type of
					// its elements; any failure while reading or adding ends in the catch below.
					formulas.addAll((Collection<LMACustomFormula>) IOUtils.xRead(file));
					exportButton.setDisable(formulas.isEmpty());
				} catch (final Exception ex) {
					DialogUtils.showException(FormulaEditor.this, "Could not import custom formulas.\n"
							+ "The file may be corrupted or faulty.", ex);
				}
			}
		}
	}

	private class ExportEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(final ActionEvent event) {
			File file = GuiMgr.getInstance().getFile("Export Formulas", 1, FormulaEditor.this,
					IOUtils.getXmlFilter(), IOUtils.getAllFilter());

			if (file != null) {
				try {
					file = IOUtils.ensureFileExtension(file, "xml");
					// Writes an ArrayList copy of the list's elements rather than the list object
					// itself.
					IOUtils.xWrite(file, new ArrayList<>(formulas));
				} catch (final IOException ex) {
					DialogUtils.showException(FormulaEditor.this, "Could not export custom formulas:\n" + ex, ex);
				}
			}
		}
	}

	private class AddEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(final ActionEvent event) {
			try {
				// Splits on commas, trims each part and then drops empty ones: "a, b,,c " gives
				// [a, b, c], and blank text gives an empty array.
				final String[] parameters = Lists.newArrayList(Splitter.on(',')
						.omitEmptyStrings()
						.trimResults().split(parametersField.getText())).toArray(new String[0]);

				// Building and calculating once serves only as a check; the result is discarded,
				// and parse errors come out as the exceptions caught below.
				ExpressionBuilder.create(expressionField.getText())
						.withVariable("x", "x")
						.withVariableNames(parameters)
						.build().calculate();

				// The expression is stored with all whitespace removed, so "a * x" and "a*x"
				// become the same text before the lookup below.
				final LMACustomFormula formula = new LMACustomFormula(nameField.getText(),
						StringUtils.deleteWhitespace(expressionField.getText()), parameters);

				// A non-null result means the list already holds a matching formula; the fields
				// keep their text so the entry can be corrected.
				if (formulas.get(formula) != null) {
					DialogUtils.showError(FormulaEditor.this, "Cannot add duplicate formulas.");

				} else {
					formulas.add(formula);
					exportButton.setDisable(formulas.isEmpty());
					nameField.setText("");
					expressionField.setText("");
					parametersField.setText("");
				}

			} catch (UnknownFunctionException | UnparsableExpressionException ex) {
				// The fields keep their text here too, so the expression can be edited and added
				// again.
				DialogUtils.showException(FormulaEditor.this, ex);
			}
		}
	}

	private class RemoveEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(final ActionEvent event) {
			// The button is enabled only while a row is selected, so the selected item is non-null
			// here; removing it changes the selection, and the listener updates the fields.
			formulas.remove(formulaView.getSelectionModel().getSelectedItem());
			exportButton.setDisable(formulas.isEmpty());
		}
	}

}
