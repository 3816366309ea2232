package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.Collection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A dialog for copying multiple {@link VirtualSeries} of a {@link Sheet} to another one. The
 * {@link VirtualSeries} instances are specified beforehand by the caller. The dialog can copy
 * using this information or cancel the operation.
 * 
 */
public class CopySeries extends AbstractDialog {
	
	private SettingsMap settings;
	
	private Sheet relatedSheet;
	private Collection<VirtualSeries> selectedSeries;
	
	/**
	 * Lists every sheet of the current project, including the sheet the series come from.
	 */
	private ChoiceBox<Sheet> sheetField;
	private TextField stepSizeField;
	private TextField offsetField;
	private TextField xDimField;
	private TextField yDimField;
	
	/**
	 * Creates a new {@link CopySeries} instance with the given {@link Sheet} and list of
	 * {@link VirtualSeries} instances as related items.
	 * 
	 * @param owner
	 *            the {@link Window} that owns this dialog
	 * @param sheet
	 *            the related {@link Sheet} instance
	 * @param selectedSeries
	 *            the user selected list of {@link VirtualSeries} instances
	 */
	public static void showDialog(Window owner, Sheet sheet, Collection<VirtualSeries> selectedSeries) {
		new CopySeries(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet, selectedSeries).showAndWait();
	}
	
	/**
	 * Creates a new {@link CopySeries} instance with the given {@link Sheet} and list of
	 * {@link VirtualSeries} instances as related items.
	 * 
	 * @param modality
	 *            the dialogs {@link Modality} property
	 * @param owner
	 *            the {@link Window} that owns this dialog
	 * @param style
	 *            the dialogs {@link StageStyle}
	 * @param sheet
	 *            the related {@link Sheet} instance
	 * @param selectedSeries
	 *            the user selected list of {@link VirtualSeries} instances
	 */
	public CopySeries(Modality modality, Window owner, StageStyle style, Sheet sheet, Collection<VirtualSeries> selectedSeries) {
		super(modality, owner, style);
		
		relatedSheet = sheet;
		this.selectedSeries = selectedSeries;
		setTitle("Copy Series");
		setResizable(false);
		// Order matters: the value listener must be registered before configureControls selects
		// the first sheet. Otherwise the read-only fields stay empty until the user picks another
		// sheet. Both calls use controls that only getParent assigns, so they must stay after
		// super(...).
		configureListeners();
		configureControls();
	}
	
	@Override
	protected Parent getParent() {
		settings = DataMgr.getInstance().getSettings();
		
		sheetField = ChoiceBoxBuilder.<Sheet> create().items(PersistencyMgr.getInstance().getProject()).build();
		// These four fields are display only. They mirror the target sheet's properties that the
		// copied series will inherit, and only the value listener fills them.
		stepSizeField = TextFieldBuilder.create().editable(false).build();
		offsetField = TextFieldBuilder.create().editable(false).build();
		xDimField = TextFieldBuilder.create().editable(false).build();
		yDimField = TextFieldBuilder.create().editable(false).build();
		
		GridPane inputPane = GuiUtils.getInputGridPane(2);
		inputPane.add(new Label("Target Sheet:"), 0, 0);
		inputPane.add(new Label("Step Size:"), 0, 1);
		inputPane.add(stepSizeField, 1, 1);
		inputPane.add(new Label("Offset:"), 2, 1);
		inputPane.add(offsetField, 3, 1);
		inputPane.add(sheetField, 1, 0);
		inputPane.add(new Label("x-Dimension:"), 0, 2);
		inputPane.add(xDimField, 1, 2);
		inputPane.add(new Label("y-Dimension:"), 2, 2);
		inputPane.add(yDimField, 3, 2);
		
		return VBoxBuilder.create()
		        .spacing(GuiUtils.WIDE_GAP)
		        .children(
		                LabelBuilder.create()
		                        .text("The selected series will be copied to the target sheet, inheriting all properties of that sheet.")
		                        .wrapText(true)
		                        .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
		                        .build(),
		                inputPane,
		                HBoxBuilder.create()
		                        .children(ButtonBuilder.create().text("Copy").onAction(new CopyEvent()).defaultButton(true).build(),
		                                ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build())
		                        .spacing(GuiUtils.STD_HGAP)
		                        .alignment(Pos.CENTER_RIGHT)
		                        .build())
		        .padding(GuiUtils.STD_INSETS)
		        .prefWidth(GuiUtils.STD_WIDTH)
		        .build();
	}
	
	private void configureListeners() {
		// Keeps the sheet chooser exactly as wide as the step size field in the same column.
		sheetField.prefWidthProperty().bind(stepSizeField.widthProperty());
		sheetField.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Runs on every change of the chosen sheet. Step size and offset are formatted with
			// getDoubleFormat(0, 3, false); the dimensions are shown as the sheet's own text.
			stepSizeField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(newValue.getStepSize()));
			offsetField.setText(GuiUtils.getDoubleFormat(0, 3, false).format(newValue.getOffset()));
			xDimField.setText(newValue.getXDimension());
			yDimField.setText(newValue.getYDimension());
		});
	}
	
	private void configureControls() {
		// With an empty project there is nothing to select, so the listener never fires and
		// sheetField.getValue stays null.
		sheetField.getSelectionModel().selectFirst();
	}
	
	private class CancelEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			fireCloseRequest();
		}
		
	}
	
	private class CopyEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			// The target is read from sheetField after the close request and also names the
			// progress task through its toString.
			fireCloseRequest();
			DialogUtils.showProgress(getOwner(), "Copying series to " + sheetField.getValue(), DataMgr.getInstance().copySeries(relatedSheet, sheetField.getValue(), selectedSeries));
		}
		
	}
	
}
