/*
 * Collects the settings for removing series from a sheet by comparing one parameter against a
 * lower and upper bound, then passes them to DataMgr.correlateData2 and shows its progress.
 * getParent builds the controls. configureListeners chains them so that choosing a correlation
 * sheet refills the parameter classes, and choosing a class refills the parameters.
 * configureControls restores the last choices from the shared settings map under "correlation.*"
 * keys. onCloseRequest writes those choices back as list positions, texts and flags, so a restored
 * position only means the same entry while the lists are built in the same order.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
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
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioButtonBuilder;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.control.ToggleGroupBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class Correlation2 extends AbstractDialog {

    /**
     * Shared settings map from DataMgr, read by configureControls and written by onCloseRequest.
     */
    private SettingsMap settings;
    /**
     * Passed first to correlateData2 and named in the title and progress text; the sheet chosen in
     * sheetField is passed as the second argument.
     */
    private Sheet sheet;
    private TextField lowerBoundField;
    private TextField upperBoundField;
    private RadioButton insideBoundsRadio;
    private RadioButton outsideBoundsRadio;
    private CheckBox equalNamesBox;
    /**
     * Lists the project's sheets from PersistencyMgr; only its selected position is saved.
     */
    private ChoiceBox<Sheet> sheetField;
    /**
     * Holds "Series" first, then each distinct fit formula found in the selected sheet.
     */
    private ChoiceBox<String> classField;
    /**
     * Its items depend on the chosen class, and CorrelateEvent relies on their order.
     */
    private ChoiceBox<String> parameterField;

    public static void showDialog(Window owner, Sheet sheet) {
        // Blocks until the dialog closes, and is modal only to its owner window.
        new Correlation2(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet).showAndWait();
    }

    public Correlation2(Modality modality, Window owner, StageStyle style, Sheet sheet) {
        super(modality, owner, style);
        this.sheet = sheet;
        setTitle("Parameter Correlation for " + sheet);
        setResizable(false);

        // Listeners must exist before configureControls selects stored values, because those
        // selections are what fill classField and parameterField; in the reverse order both lists
        // would still be empty when their stored positions are checked.
        this.configureListeners();
        this.configureControls();
    }

    @Override
    protected Parent getParent() {
        // Fetched here because onCloseRequest and configureControls both read it.
        settings = DataMgr.getInstance().getSettings();
        lowerBoundField = TextFieldBuilder.create().build();
        upperBoundField = TextFieldBuilder.create().build();
        sheetField = ChoiceBoxBuilder.<Sheet>create().items(PersistencyMgr.getInstance().getProject()).build();
        equalNamesBox = CheckBoxBuilder.create().text("Correlate Series With Equal Names").build();
        insideBoundsRadio = RadioButtonBuilder.create().text("Remove Series Inside Bounds").build();
        outsideBoundsRadio = RadioButtonBuilder.create().text("Remove Series Outside Bounds").build();
        classField = ChoiceBoxBuilder.<String>create().build();
        parameterField = ChoiceBoxBuilder.<String>create().build();

        // The group makes the two radios exclusive; the radios keep it alive, so no field holds
        // it.
        ToggleGroupBuilder.create().toggles(insideBoundsRadio, outsideBoundsRadio).build();
        // Columns 0–1 hold the sheet, lower bound and radios, and columns 2–3 hold the equal-names
        // box, upper bound, class and parameter.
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
        correlationPane.add(new Label("Parameter Class:"), 2, 2);
        correlationPane.add(classField, 3, 2);
        correlationPane.add(new Label("Parameter:"), 2, 3);
        correlationPane.add(parameterField, 3, 3);
        GridPane.setHalignment(insideBoundsRadio, HPos.LEFT);
        GridPane.setHalignment(outsideBoundsRadio, HPos.LEFT);

        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP).children(
                LabelBuilder.create().text("All series meeting the input will be removed. If 'Correlate Series With Equal Names' is checked, then only series that can be associated with the correlation sheet are being considered.").wrapText(true)
                .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png")).build(),
                correlationPane,
                HBoxBuilder.create().children(
                        ButtonBuilder.create().text("Correlate").onAction(new CorrelateEvent()).defaultButton(true).build(),
                        ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build()
                ).spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).build()
        ).padding(GuiUtils.STD_INSETS).prefWidth(GuiUtils.WIDE_WIDTH).build();
    }

    @Override
    protected void onCloseRequest(WindowEvent event) {
        // Positions are stored, not names, so they are matched against whatever the lists hold
        // when the dialog next opens.
        settings.put("correlation.sheet", sheetField.getSelectionModel().getSelectedIndex());
        settings.put("correlation.equal_names", equalNamesBox.isSelected());
        settings.put("correlation.lower", lowerBoundField.getText());
        settings.put("correlation.upper", upperBoundField.getText());
        // If neither radio is selected, the earlier "correlation.bounds" value stays.
        if(insideBoundsRadio.isSelected())
            settings.put("correlation.bounds", 0);
        else if(outsideBoundsRadio.isSelected())
            settings.put("correlation.bounds", 1);
        settings.put("correlation.class", classField.getSelectionModel().getSelectedIndex());
        settings.put("correlation.parameter", parameterField.getSelectionModel().getSelectedIndex());
    }

    private void configureListeners() {
        // Ties each choice box's width to the text field in the same grid column so the columns
        // line up.
        sheetField.prefWidthProperty().bind(lowerBoundField.widthProperty());
        classField.prefWidthProperty().bind(upperBoundField.widthProperty());
        parameterField.prefWidthProperty().bind(upperBoundField.widthProperty());

        // A new sheet rebuilds the class list and selects its first entry, always "Series", which
        // in turn fires the class listener below.
        sheetField.valueProperty().addListener(observable -> {
            this.configureFormulas();
            classField.getSelectionModel().selectFirst();
        });

        // "Series" offers six fixed statistics. Any other value is a formula name, which offers
        // four fixed fit measures followed by that formula's parameter names. CorrelateEvent turns
        // these positions into a class code and decides from them which names are lower-cased.
        classField.valueProperty().addListener((value, oldValue, newValue) -> {
            if(newValue != null) {
                if (newValue.equals("Series"))
                    parameterField.getItems().setAll("Minimum", "Maximum", "Range", "Average", "Deviation", "Length");
                else {
                    parameterField.getItems().setAll("Goodness", "Deviation", "Weight Start", "Weight End");
                    parameterField.getItems().addAll(LMAFormulaProvider.getStockOrCustom(newValue).getParameterNames());
                }
            }
            // Runs even for a null class, selecting the first of whatever items remain.
            parameterField.getSelectionModel().selectFirst();
        });
    }

    private void configureControls() {
        // Each stored position is checked against the current list size; a position at or past the
        // end falls back to the first entry, so a stored sheet 4 in a project of 3 sheets selects
        // sheet 0.
        int n = settings.get("correlation.sheet").toInt();
        if(n < sheetField.getItems().size())
            sheetField.getSelectionModel().select(n);
        else sheetField.getSelectionModel().selectFirst();
        equalNamesBox.setSelected(settings.get("correlation.equal_names").toBool());
        lowerBoundField.setText(settings.get("correlation.lower").toString());
        upperBoundField.setText(settings.get("correlation.upper").toString());
        // A stored 0 selects inside and 1 selects outside; any other value leaves both unselected.
        insideBoundsRadio.setSelected(settings.get("correlation.bounds").toInt() == 0);
        outsideBoundsRadio.setSelected(settings.get("correlation.bounds").toInt() == 1);
        if(insideBoundsRadio.isSelected())
            settings.put("correlation.bounds", 0);
        else if(outsideBoundsRadio.isSelected())
            settings.put("correlation.bounds", 1);
        // classField is already filled here, because selecting the sheet above ran
        // configureFormulas.
        n = settings.get("correlation.class").toInt();
        if(n < classField.getItems().size())
            classField.getSelectionModel().select(n);
        else classField.getSelectionModel().selectFirst();
        // parameterField was just filled by the class selection above.
        n = settings.get("correlation.parameter").toInt();
        if(n < parameterField.getItems().size())
            parameterField.getSelectionModel().select(n);
        else parameterField.getSelectionModel().selectFirst();
    }

    private void configureFormulas() {
        // The list is reset to "Series", then each fitted series' formula is added once, in
        // first-seen order; the contains check keeps duplicates out when several series share a
        // formula.
        classField.getItems().setAll("Series");
        sheetField.getValue().stream().filter(series -> series.hasFitting() && !classField.getItems().contains(series.getFitting().getFormula()))
                .forEach(series -> classField.getItems().add(series.getFitting().getFormula()));
    }

    private class CancelEvent implements EventHandler<ActionEvent> { @Override public void handle(ActionEvent event) { fireCloseRequest(); } }
    private class CorrelateEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            double lowerBound;
            double upperBound;
            try {
                // An unparsable bound makes NanocalcUtils.toNumber throw ParseException; the error
                // is shown and the dialog stays open.
                lowerBound = NanocalcUtils.toNumber(lowerBoundField).doubleValue();
                upperBound = NanocalcUtils.toNumber(upperBoundField).doubleValue();
            } catch (ParseException e) {
                DialogUtils.showError(Correlation2.this, "Bounds and custom data point have to be numbers.");
                return;
            }
            // Values 0–5 are the position of a Series statistic (for example "Range" gives 2), and
            // 6 marks a fit-formula class.
            int clazz;
            if(classField.getValue().equals("Series"))
                clazz = parameterField.getSelectionModel().getSelectedIndex();
            else clazz = 6;
            String parameter = parameterField.getValue();
            // Fixed names are lower-cased, so "Average" becomes "average" and "Weight Start"
            // becomes "weight start"; formula parameter names, from position 4 on in a formula
            // class, keep their case.
            if(clazz != 6 || parameterField.getSelectionModel().getSelectedIndex() < 4)
                parameter = parameter.toLowerCase();
            // The lines after this close request still read the controls' current values.
            Correlation2.this.fireCloseRequest();

            int boundsType;
            if(insideBoundsRadio.isSelected())
                boundsType = 0;
            else if(outsideBoundsRadio.isSelected())
                boundsType = 1;
            else {
                // Falls back to 0, the inside-bounds mode, when neither radio is selected.
                boundsType = 0;
            }

            // The progress window is parented to the dialog's owner, and it receives the value
            // that correlateData2 returns.
            DialogUtils.showProgress(Correlation2.this.getOwner(), "Correlating sheet " + sheet, DataMgr.getInstance().correlateData2(sheet, sheetField.getValue(), lowerBound,
                    upperBound, boundsType, clazz, parameter, classField.getValue(), equalNamesBox.isSelected()));
        }
    }
}
