package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A dialog for combining multiple {@link VirtualSeries} of a {@link Sheet} into a single new
 * one. The {@link VirtualSeries} instances are specified beforehand by the caller. The dialog can
 * plot using this information or cancel the operation.
 * 
 */
public class CombineSeries extends AbstractDialog {
	/**
	 * Both are handed unchanged to DataMgr.combineSeries when Plot is pressed; the dialog itself
	 * never reads or edits them.
	 */
	private Sheet relatedSheet;
	private Collection<VirtualSeries> relatedSeries;
	
	private ChoiceBox<String> typeField;
	
	/**
	 * Creates a new {@link CombineSeries} instance with the given {@link Sheet} and list of
	 * {@link VirtualSeries} instances as related items.
	 * 
	 * @param owner
	 *            the {@link Window} that owns this dialog
	 * @param sheet
	 *            the related {@link Sheet} instance
	 * @param series
	 *            the user selected list of {@link VirtualSeries} instances
	 */
	public static void showDialog(Window owner, Sheet sheet, Collection<VirtualSeries> series) {
		// showAndWait blocks the caller until the dialog has been closed.
		new CombineSeries(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet, series).showAndWait();
	}
	
	/**
	 * Creates a new {@link CombineSeries} instance with the given {@link Sheet} and list of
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
	 * @param series
	 *            the user selected list of {@link VirtualSeries} instances
	 */
	public CombineSeries(Modality modality, Window owner, StageStyle style, Sheet sheet, Collection<VirtualSeries> series) {
		super(modality, owner, style);
		relatedSheet = sheet;
		relatedSeries = series;
		setTitle("Combine Series of " + sheet);
		setResizable(false);
		// configureControls dereferences typeField, which only getParent assigns, so this call has
		// to stay after super(...).
		configureControls();
	}
	
	@Override
	protected Parent getParent() {
		// The item order is part of the contract. The selected index, not the label, goes to
		// combineSeries, so 0 means "Arithmetic Mean" and 6 means "Quotient". Inserting or
		// reordering entries changes which combination runs.
		typeField = ChoiceBoxBuilder.<String> create().items(FXCollections.observableArrayList("Arithmetic Mean", "Harmonic Mean", "Geometric Mean", "Sum", "Difference", "Product", "Quotient")).build();
		
		GridPane typePane = GuiUtils.getInputGridPane(1);
		typePane.add(new Label("Combination Type:"), 0, 0);
		typePane.add(typeField, 1, 0);
		
		return VBoxBuilder.create()
		        .spacing(GuiUtils.WIDE_GAP)
		        .children(
		                LabelBuilder.create()
		                        .text("Series are combined to a single new series added to the sheet.\nNegative values can cause errors in the harmonic and geometric mean calculation.")
		                        .wrapText(true)
		                        .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png"))
		                        .build(),
		                typePane,
		                HBoxBuilder.create()
		                        .children(ButtonBuilder.create().text("Plot").onAction(new PlotEvent()).defaultButton(true).build(), ButtonBuilder.create()
		                                .text("Cancel")
		                                .onAction(new CancelEvent())
		                                .cancelButton(true)
		                                .build())
		                        .spacing(GuiUtils.STD_HGAP)
		                        .alignment(Pos.CENTER_RIGHT)
		                        .build())
		        .padding(GuiUtils.STD_INSETS)
		        .prefWidth(GuiUtils.STD_WIDTH)
		        .build();
	}
	
	private void configureControls() {
		// Preselecting keeps the selected index at 0 or above; with nothing selected
		// getSelectedIndex would return -1.
		typeField.getSelectionModel().selectFirst();
	}
	
	private class PlotEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			// The dialog is closed before the combination starts, so it never runs while the
			// dialog is still open.
			fireCloseRequest();
			DialogUtils.showProgress(getOwner(), "Combining series", DataMgr.getInstance()
			        .combineSeries(relatedSheet, relatedSeries, typeField.getSelectionModel().getSelectedIndex()));
		}
		
	}
	
	private class CancelEvent implements EventHandler<ActionEvent> {
		
		@Override
		public void handle(ActionEvent t) {
			fireCloseRequest();
		}
		
	}
	
}
