/*
 * Modal dialog that selects rows of a series table whose computed value passes a comparison
 * against a typed number. The parameter class is either "Series", which offers per-series
 * statistics, or one of the fit formulas found on the sheet, which offers fit quality, weighting
 * and that formula's own parameters. Choosing a class refills the parameter list through a
 * listener. The last choices are read from the shared settings when the dialog is built and
 * written back in onCloseRequest. Pressing Filter parses the value, evaluates each series of the
 * sheet in order into an index array, and hands that array to the table's selection model.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.text.ParseException;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceBoxBuilder;
import javafx.scene.control.Label;
import javafx.scene.control.LabelBuilder;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFieldBuilder;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class Filter extends AbstractDialog {

    /**
     * Shared settings holder fetched in getParent; it keeps the dialog's last choices under the
     * "filter." keys.
     */
    private SettingsMap settings;
    /**
     * Series are evaluated in this sheet's iteration order, and that position is used directly as
     * the row index in relatedTable.
     */
    private Sheet relatedSheet;
    private TableView<VirtualSeries> relatedTable;

    private TextField valueField;
    private CheckBox keepSelectedBox;

    /**
     * Holds "Series" followed by each distinct formula string found on fitted series of the sheet.
     */
    private ChoiceBox<String> classField;
    private ChoiceBox<String> parameterField;
    private ChoiceBox<String> comparatorField;

    public static void showDialog(Window owner, Sheet sheet, TableView<VirtualSeries> table) {
        new Filter(Modality.WINDOW_MODAL, owner, StageStyle.UTILITY, sheet, table).showAndWait();
    }

    /**
     * Order matters: the class listener is attached first so that restoring the saved class in
     * configureControls fills the parameter list, and formulas are added before that restore so a
     * saved index pointing past "Series" can still be reached.
     */
    public Filter(Modality modality, Window owner, StageStyle style, Sheet sheet, TableView<VirtualSeries> table) {
        super(modality, owner, style);

        relatedSheet = sheet;
        relatedTable = table;

        setTitle("Filter");
        setResizable(false);

        configureListeners();
        configureFormulas();
        configureControls();
    }

    @Override
    protected Parent getParent() {
        settings = DataMgr.getInstance().getSettings();

        classField = ChoiceBoxBuilder.create().items(FXCollections.observableArrayList("Series")).build();
        parameterField = ChoiceBoxBuilder.<String>create().build();
        comparatorField = ChoiceBoxBuilder.create().items(FXCollections.observableArrayList("\u2264", "=", "\u2265")).build();

        valueField = TextFieldBuilder.create().prefWidth(100.0).build();
        keepSelectedBox = new CheckBox("Keep Selected Series Selected");

        GridPane filterPane = GuiUtils.getInputGridPane(4);
        filterPane.add(new Label("Parameter Class:"), 0, 0);
        filterPane.add(classField, 1, 0);
        filterPane.add(new Label("Parameter:"), 2, 0);
        filterPane.add(parameterField, 3, 0);
        // Comparator and value sit in columns 5 and 7, leaving columns 4 and 6 empty as spacing,
        // while the checkbox below spans every column.
        filterPane.add(comparatorField, 5, 0);
        filterPane.add(valueField, 7, 0);
        filterPane.add(keepSelectedBox, 0, 1, Integer.MAX_VALUE, 1);

        return VBoxBuilder.create().spacing(GuiUtils.WIDE_GAP).padding(GuiUtils.STD_INSETS).children(
                LabelBuilder.create().text("Already selected items may be deselected after filtering.").wrapText(true)
                .graphic(new ImageView("/de/talnoren/nanocalc/res/question_mark.png")).build(),
                filterPane,
                HBoxBuilder.create().spacing(GuiUtils.STD_HGAP).alignment(Pos.CENTER_RIGHT).children(
                    ButtonBuilder.create().text("Filter").onAction(new FilterEvent()).defaultButton(true).build(),
                    ButtonBuilder.create().text("Cancel").onAction(new CancelEvent()).cancelButton(true).build())
                .build())
                .prefWidth(GuiUtils.STD_WIDTH)
                .build();
    }

    @Override
    protected void onCloseRequest(WindowEvent event) {
        // Choices are stored as indices, not strings, so a saved formula class restores to
        // whatever formula sits at that position when the dialog is next built.
        settings.put("filter.class", classField.getSelectionModel().getSelectedIndex());
        settings.put("filter.parameter", parameterField.getSelectionModel().getSelectedIndex());
        settings.put("filter.comparator", comparatorField.getSelectionModel().getSelectedIndex());
        settings.put("filter.value", valueField.getText());
        settings.put("filter.keep_selected", keepSelectedBox.isSelected());
    }

    //<editor-fold defaultstate="collapsed" desc="configurers">
    private void configureListeners() {
        classField.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // For "Series" the six entries follow the order the filter switch expects,
                    // index 0 Minimum through 5 Length; reordering them changes which statistic
                    // each index evaluates. Formula classes get the four fit-quality entries
                    // first, then the formula's own parameter names.
                    if (newValue.equals("Series")) {
                        parameterField.getItems().setAll("Minimum", "Maximum", "Range", "Average", "Deviation", "Length");
                    } else {
                        parameterField.getItems().setAll("Goodness", "Deviation", "Weight Start", "Weight End");
                        parameterField.getItems().addAll(LMAFormulaProvider.getStockOrCustom(newValue).getParameterNames());
                    }

                    // Keeps a valid parameter after every class change; configureControls may then
                    // override it with the saved index.
                    parameterField.getSelectionModel().selectFirst();
                } );
    }

    private void configureControls() {
        // Out-of-range saved indices fall back to the first entry; for example a saved class 3
        // with only "Series" and two formulas present (size 3) fails 3 < 3 and selects "Series".
        int n = settings.get("filter.class").toInt();
        if ( n < classField.getItems().size() )
            classField.getSelectionModel().select(n);
        else
            classField.getSelectionModel().selectFirst();

        n = settings.get("filter.parameter").toInt();
        if ( n < parameterField.getItems().size() )
            parameterField.getSelectionModel().select(n);
        else
            parameterField.getSelectionModel().selectFirst();

        // Unlike the two lookups above, the comparator index is used without a range check against
        // the three-entry list.
        comparatorField.getSelectionModel().select(settings.get("filter.comparator").toInt());
        valueField.setText(settings.get("filter.value").toString());
        keepSelectedBox.setSelected(settings.get("filter.keep_selected").toBool());
    }

    private void configureFormulas() {
        // A formula is added only once even if several series share it, judged by string equality
        // with entries already in the list.
        relatedSheet.stream()
                .filter((series) -> series.hasFitting() && !classField.getItems().contains(series.getFitting().getFormula()))
                .forEach((series) -> classField.getItems().add(series.getFitting().getFormula()));
    }
    //</editor-fold>

    private int getIndex(int index, int comparator, double filterValue, double seriesValue) {
        // Returns index when seriesValue passes the comparison picked by comparator (0 means at
        // most, 1 equal, 2 at least) and -1 otherwise; for example comparator 0 with filter 5
        // returns index for a series value of 3 and -1 for 7. Equality is an exact double
        // comparison.
        if ( (comparator == 0) && (seriesValue <= filterValue) )
            return index;
        else if ( (comparator == 1) && (filterValue == seriesValue) )
            return index;
        else if ( (comparator == 2) && (seriesValue >= filterValue) )
            return index;
        else
            return -1;
    }


    //<editor-fold defaultstate="collapsed" desc="event handlers">
    private class CancelEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            Filter.this.fireCloseRequest();
        }
    }

    private class FilterEvent implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            double value;
            try {
                // On a parse error the method returns before any selection change.
                value = NanocalcUtils.toNumber(valueField).doubleValue();
            } catch (ParseException ex) {
                DialogUtils.showError(Filter.this, "Value has to be a real number.");
                return;
            }

            int clazz;
            // Series statistics map straight from the parameter's position 0 to 5 onto the switch
            // cases; any formula class goes to case 6, where the parameter is matched by name
            // instead.
            if (classField.getValue().equals("Series"))
                clazz = parameterField.getSelectionModel().getSelectedIndex();
            else
                clazz = 6;

            String parameter = parameterField.getValue();
            // Names are lowercased to match the case labels, so "Weight Start" becomes "weight
            // start"; formula parameters from index 4 on keep their case because they are compared
            // exactly with getSymbol.
            if ( (clazz != 6) || ( (clazz == 6) && (parameterField.getSelectionModel().getSelectedIndex() < 4) ) )
                parameter = parameter.toLowerCase();

            int comparator = comparatorField.getSelectionModel().getSelectedIndex();
            String expression = classField.getValue();

            // Every input except the keep-selected box has already been copied into locals, so the
            // loops below depend only on those values and the sheet.
            Filter.this.fireCloseRequest();

            int counter = 0;
            // One slot per series of the sheet; a slot holds that series' row index when it
            // passes, else -1.
            int[] indices = new int[relatedSheet.size()];
            // series that are not evaluated stay unselected
            Arrays.fill(indices, -1);

            // iterate over all series and evaluate them by the given parameters
            switch (clazz) {
                case 0:
                    // The array slot indices[counter] is resolved before counter++ runs in the
                    // argument, so slot i receives getIndex(i, ...) for the i-th series, and
                    // counter ends at the sheet size.
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.getMinimum());
                    break;

                case 1:
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.getMaximum());
                    break;

                case 2:
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.getYRange());
                    break;

                case 3:
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.getAverage());
                    break;

                case 4:
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.getDeviation());
                    break;

                case 5:
                    // The length is the series' point count from size(), widened to double for the
                    // comparison.
                    for (VirtualSeries series : relatedSheet)
                        indices[counter] = getIndex(counter++, comparator, value, series.size());
                    break;

                case 6:
                    for (VirtualSeries series : relatedSheet) {
                        // The position is taken before the fitting test so series without a
                        // matching fit still advance the counter and keep -1.
                        int position = counter++;
                        // Only series whose fitting formula matches the chosen class string
                        // through FormulaUtils.match are evaluated.
                        if (series.hasFitting() && FormulaUtils.match(series.getFitting().getFormula(), expression)) {
                            switch (parameter) {
                                case "deviation":
                                    indices[position] = getIndex(position, comparator, value, series.getFitting().getDeviation());
                                    break;

                                case "goodness":
                                    indices[position] = getIndex(position, comparator, value, series.getFitting().getGoodness());
                                    break;

                                case "weight start":
                                    indices[position] = getIndex(position, comparator, value, series.getFitting().getWeighting()[0]);
                                    break;

                                case "weight end":
                                    indices[position] = getIndex(position, comparator, value, series.getFitting().getWeighting()[1]);
                                    break;

                                default:
                                    // Searches the fit's parameters for the first symbol equal to
                                    // the chosen name; the break ends that search, and a series
                                    // lacking the symbol keeps -1.
                                    Fitting.Parameter[] fitParas = series.getFitting().getParameters();
                                    for (Fitting.Parameter fitPara : fitParas)
                                        if ( fitPara.getSymbol().equals(parameter) ) {
                                            indices[position] = getIndex(position, comparator, value, fitPara.getValue());
                                            break;
                                        }
                            }

                        }
                    }
                    break;
            }

            // unselect old selection if selected series won't stay selected
            if ( !keepSelectedBox.isSelected() )
                relatedTable.getSelectionModel().clearSelection();

            // The leading -1 and every -1 slot stand for no row; when the box is ticked, passing
            // rows are added to the existing selection rather than replacing it.
            relatedTable.getSelectionModel().selectIndices(-1, indices);
        }
    }
    //</editor-fold>
}
