/*
 * Lets the user pick a correlation sheet, a numeric bound range, whether series inside or outside
 * that range are removed, which data points are compared and whether only equally named series are
 * matched, then hands these choices to DataMgr.correlateData and passes its result to a progress
 * dialog. getParent builds every control and fetches the shared settings map. The constructor then
 * wires bindings and restores each control from the correlation.* settings keys, and
 * onCloseRequest writes the same keys back. The bounds choice travels as code 0 or 1 and the
 * points choice as 0 to 3, and the restore, save and correlate paths must keep these codes in the
 * same order.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioButtonBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.ToggleGroupBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * A dialog for correlating series data to a given correlation {@link Sheet}. The user can select if
 * certain data points of that sheet are used or in general want to remove parts of the given data.
 * 
 */
public class Correlation extends AbstractDialog {
	
	/**
	 * Shared settings from DataMgr, assigned in getParent; it is the source for every
	 * correlation.* key restored in configureControls and the target of the writes in
	 * onCloseRequest.
	 */
	private SettingsMap settings;
	
	/**
	 * Sheet whose series are correlated and possibly removed; it goes to correlateData as the
	 * first sheet, while the sheet chosen in sheetField is the correlation reference.
	 */
	private Sheet sheet;
	
	private ChoiceBox<Sheet> sheetField;
	
	/**
	 * Exclusive pair coding the bounds type: inside is 0 and outside is 1, both in the stored
	 * settings and in the value passed to correlateData.
	 */
	private RadioButton insideBoundsRadio;
	private RadioButton outsideBoundsRadio;
	
	private CheckBox equalNamesBox;
	
	/**
	 * Exclusive group coding the points type in the order all 0, first 1, last 2, custom 3;
	 * reordering these would change both the stored and the passed codes.
	 */
	private RadioButton allRadio;
	private RadioButton firstRadio;
	private RadioButton lastRadio;
	private RadioButton customRadio;
	
	private TextField lowerBoundField;
	private TextField upperBoundField;
	/**
	 * Holds the custom data point index; it is only editable while customRadio is selected and
	 * only parsed then.
	 */
	private TextField customField;
	
	/**
	 * Creates a new {@link Correlation} instance with the given {@link Sheet} instance as the
	 * related data.
	 * 
	 * @param owner
	 *            the {@link Window} owning this dialog
	 * @param sheet
	 *            the correlation {@link Sheet} instance
	 */
	public static void showDialog(Window owner, Sheet sheet) {
		new Correlation(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
	}
	
	/**
	 * Creates a new {@link Correlation} instance with the given {@link Sheet} instance as the
	 * related data and the given properties.
	 * 
	 * @param modality
	 *            the dialogs {@link Modality} property
	 * @param owner
	 *            the {@link Window} owning this dialog
	 * @param style
	 *            the dialogs {@link StageStyle}
	 * @param sheet
	 *            the correlation {@link Sheet} instance
	 */
	public Correlation(Modality modality, Window owner, StageStyle style, Sheet sheet) {
		super(modality, owner, style);
		
		this.sheet = sheet;
		setTitle("Correlation for " + sheet);
		setResizable(false);
		// Both calls dereference the controls and the settings map assigned in getParent, so those
		// must already be set when the constructor reaches this point.
		configureListeners();
		configureControls();
	}
	
	@Override
	protected Parent getParent() {
		settings = DataMgr.getInstance().getSettings();
		
		lowerBoundField = TextFieldBuilder.create().build();
		upperBoundField = TextFieldBuilder.create().build();
		sheetField = ChoiceBoxBuilder.<Sheet> create().items(PersistencyMgr.getInstance().getProject()).build();
		customField = TextFieldBuilder.create().prefWidth(50.0).build();
		insideBoundsRadio = RadioButtonBuilder.create().text("Remove Series Inside Bounds").build();
		outsideBoundsRadio = RadioButtonBuilder.create().text("Remove Series Outside Bounds").build();
		allRadio = RadioButtonBuilder.create().text("Use All Data Points").tooltip(new Tooltip("May decrease performance significantly.")).build();
		firstRadio = RadioButtonBuilder.create().text("Use First Data Point").build();
		lastRadio = RadioButtonBuilder.create().text("Use Last Data Point").build();
		// The text field is embedded as the radio's graphic, placed right of its label, so the
		// custom index sits on the same row as its option.
		customRadio = RadioButtonBuilder.create()
		        .text("Use Custom Data Point:")
		        .graphic(customField)
		        .contentDisplay(ContentDisplay.RIGHT)
		        .graphicTextGap(GuiUtils.STD_HGAP)
		        .build();
		equalNamesBox = CheckBoxBuilder.create().text("Correlate Series With Equal Names").tooltip(new Tooltip("May decrease performance significantly.")).build();
		
		// necessary for group exclusivity of the radio buttons
		ToggleGroupBuilder.create().toggles(insideBoundsRadio, outsideBoundsRadio).build();
		
		// necessary for group exclusivity of the radio buttons
		ToggleGroupBuilder.create().toggles(allRadio, firstRadio, lastRadio, customRadio).build();
		
		// Four columns: labels in columns 0 and 2, inputs in 1 and 3; the radios and the check box
		// span two columns, bounds options on the left and point options on the right from row 2
		// down.
		GridPane correlationPane = GuiUtils.getInputGridPane(2);
		correlationPane.add(new Label("Correlation Sheet:"), 0, 0);
		correlationPane.add(equalNamesBox, 2, 0, 2, 1);
		correlationPane.add(new Label("Lower Bound:"), 0, 1);
		correlationPane.add(lowerBoundField, 1, 1);
		correlationPane.add(new Label("Upper Bound:"), 2, 1);
		correlationPane.add(upperBoundField, 3, 1);
		correlationPane.add(sheetField, 1, 0);
		correlationPane.add(insideBoundsRadio, 0, 2, 2, 1);
		correlationPane.add(outsideBoundsRadio, 0, 3, 2, 1);
		correlationPane.add(allRadio, 2, 2, 2, 1);
		correlationPane.add(firstRadio, 2, 3, 2, 1);
		correlationPane.add(lastRadio, 2, 4, 2, 1);
		correlationPane.add(customRadio, 2, 5, 2, 1);
		GridPane.setHalignment(insideBoundsRadio, HPos.LEFT);
		GridPane.setHalignment(outsideBoundsRadio, HPos.LEFT);
		GridPane.setHalignment(allRadio, HPos.LEFT);
		GridPane.setHalignment(firstRadio, HPos.LEFT);
		GridPane.setHalignment(lastRadio, HPos.LEFT);
		GridPane.setHalignment(customRadio, HPos.LEFT);
		
		return VBoxBuilder.create()
		        .spacing(GuiUtils.WIDE_GAP)
		        .children(
		                LabelBuilder.create()
		                        .text("All series meeting the input will be removed. If 'Correlate Series With Equal Names' is checked, then only series that can be associated with the correlation sheet are being considered.")
		                        .wrapText(true)
		                        .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
		                        .build(),
		                correlationPane,
		                HBoxBuilder.create()
		                        .children(ButtonBuilder.create().text("Correlate").onAction(new CorrelateEvent()).defaultButton(true).build(), ButtonBuilder.create()
		                                .text("Cancel")
		                                .onAction(new CancelEvent())
		                                .cancelButton(true)
		                                .build())
		                        .spacing(GuiUtils.STD_HGAP)
		                        .alignment(Pos.CENTER_RIGHT)
		                        .build())
		        .padding(GuiUtils.STD_INSETS)
		        .prefWidth(GuiUtils.WIDE_WIDTH)
		        .build();
	}
	
	@Override
	protected void onCloseRequest(WindowEvent t) {
		// Stores the selection index rather than the sheet, so a later restore with fewer sheets
		// relies on the range check in configureControls.
		settings.put("correlation.sheet", sheetField.getSelectionModel().getSelectedIndex());
		settings.put("correlation.equal_names", equalNamesBox.isSelected());
		settings.put("correlation.lower", lowerBoundField.getText());
		settings.put("correlation.upper", upperBoundField.getText());
		// If neither bounds radio is selected nothing is written for the bounds, and the
		// previously stored code stays.
		if (insideBoundsRadio.isSelected())
			settings.put("correlation.bounds", 0);
		else if (outsideBoundsRadio.isSelected())
			settings.put("correlation.bounds", 1);
		if (allRadio.isSelected())
			settings.put("correlation.points", 0);
		else if (firstRadio.isSelected())
			settings.put("correlation.points", 1);
		else if (lastRadio.isSelected())
			settings.put("correlation.points", 2);
		else if (customRadio.isSelected())
			settings.put("correlation.points", 3);
		// The custom point text is saved even when another points option is active, so it
		// reappears the next time the dialog opens.
		settings.put("correlation.custom_point", customField.getText());
	}
	
	private void configureListeners() {
		// Keeps the custom field disabled unless its radio is selected; the binding also follows
		// every later toggle.
		customField.disableProperty().bind(customRadio.selectedProperty().not());
		// Ties the sheet box width to the bound field below it so both input columns line up.
		sheetField.prefWidthProperty().bind(lowerBoundField.widthProperty());
	}
	
	private void configureControls() {
		// Example: a stored index of 3 with only two sheets in the project fails the check and
		// selects sheet 0 instead.
		final int n = settings.get("correlation.sheet").toInt();
		if (n < sheetField.getItems().size()) // the stored index may exceed the current sheet count
			sheetField.getSelectionModel().select(n);
		else
			sheetField.getSelectionModel().selectFirst();
		lowerBoundField.setText(settings.get("correlation.lower").toString());
		upperBoundField.setText(settings.get("correlation.upper").toString());
		// Each radio is set from its own comparison, so a stored code outside 0..1, or 0..3 for
		// the points, leaves that whole group unselected; the correlate handler then falls back to
		// code 0.
		insideBoundsRadio.setSelected(settings.get("correlation.bounds").toInt() == 0);
		outsideBoundsRadio.setSelected(settings.get("correlation.bounds").toInt() == 1);
		allRadio.setSelected(settings.get("correlation.points").toInt() == 0);
		firstRadio.setSelected(settings.get("correlation.points").toInt() == 1);
		lastRadio.setSelected(settings.get("correlation.points").toInt() == 2);
		customRadio.setSelected(settings.get("correlation.points").toInt() == 3);
		customField.setText(settings.get("correlation.custom_point").toString());
		equalNamesBox.setSelected(settings.get("correlation.equal_names").toBool());
	}
	
	private class CorrelateEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			double lowerBound;
			double upperBound;
			int customPoint;
			try {
				// All parsing happens before the dialog closes, so bad input keeps it open with an
				// error instead of starting a run.
				lowerBound = NanocalcUtils.toNumber(lowerBoundField).doubleValue();
				upperBound = NanocalcUtils.toNumber(upperBoundField).doubleValue();
				// customPoint is -1 whenever the custom option is off, so the custom field's text
				// is then ignored and cannot raise a parse error.
				if (customRadio.isSelected()) {
					customPoint = NanocalcUtils.toNumber(customField).intValue();
				} else
					customPoint = -1;
			} catch (ParseException ex) {
				DialogUtils.showError(Correlation.this, "Bounds and custom data point have to be numbers.");
				return;
			}
			
			// Reached only after every number parsed, so a closed dialog always comes with a
			// started correlation.
			fireCloseRequest();
			
			int boundsType;
			// The mapping mirrors onCloseRequest and configureControls; with no selection the code
			// defaults to 0.
			if (insideBoundsRadio.isSelected())
				boundsType = 0;
			else if (outsideBoundsRadio.isSelected())
				boundsType = 1;
			else
				// fallback
				boundsType = 0;
			
			int pointsType;
			if (allRadio.isSelected())
				pointsType = 0;
			else if (firstRadio.isSelected())
				pointsType = 1;
			else if (lastRadio.isSelected())
				pointsType = 2;
			else if (customRadio.isSelected())
				pointsType = 3;
			else
				// fallback
				pointsType = 0;
			
			// correlateData gets the dialog's sheet, the reference sheet, both bounds, the two
			// codes, the custom index or -1 and the equal-names flag; its result is shown over the
			// owner window, since this dialog is already closing.
			DialogUtils.showProgress(getOwner(), "Correlating sheet " + sheet,
			        DataMgr.getInstance().correlateData(sheet, sheetField.getValue(), lowerBound, upperBound, boundsType, pointsType, customPoint, equalNamesBox.isSelected()));
		}
		
	}
	
	private class CancelEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			fireCloseRequest();
		}
		
	}
	
}
