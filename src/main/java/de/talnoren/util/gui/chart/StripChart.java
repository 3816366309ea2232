/*
 * A JavaFX chart that draws one horizontal bar split into segments, each as wide as its Data
 * value's share of the total, with a number axis below running from zero to that total. The
 * constructor styles each segment's node, makes value changes request a chart layout, puts nodes
 * and labels into the plot groups, and builds the legend. Each layout pass resets the axis range,
 * sizes and places the axis, sets the clip to the content area, then places the segments left to
 * right. Data holds a segment's node, label, optional colour and lazily created name and value
 * properties.
 */
package de.talnoren.util.gui.chart;

import com.sun.javafx.charts.Legend;

import de.talnoren.util.gui.GuiUtils;

import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPaneBuilder;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class StripChart extends Chart {

    private Legend legend = new Legend();
    private Group plotArea = new Group() {

        // layout requests are ignored, the plot area is laid out in layoutChartChildren
        @Override
        public void requestLayout() {}
    };

    private Group plotContent = new Group();
    private Group plotLabels = new Group();
    private Rectangle plotAreaClip = new Rectangle();
    private NumberAxis axis = new NumberAxis();

    /**
     * The same list passed to the constructor; nodes, labels and listeners are attached only to
     * items present then, while layout re-reads the list on every pass.
     */
    private ObservableList<Data> data;

    public NumberAxis getAxis() {
        return axis;
    }

    // CONSTRUCTOR
    public StripChart(ObservableList<Data> data) {
        this.data = data;

        // A node that already has style classes keeps them. Otherwise the default colour index is
        // the number of segments added so far, modulo 8: the third segment gets default-color2 and
        // the ninth wraps to default-color0. A set colour is written as an inline -fx-bar-fill
        // instead.
        data.stream().map(d -> {
            if (d.getNode().getStyleClass().isEmpty()) {
                if (d.getColor() == null) {
                    d.getNode().getStyleClass()
                            .addAll("chart-bar",
                                "default-color" + plotContent.getChildren().size() % 8);
                } else {
                    d.getNode().getStyleClass().addAll("chart-bar");
                    d.getNode().setStyle("-fx-bar-fill: "
                            + GuiUtils.colorToHexString(d.getColor()) + ";");
                }
            }
            return d;
        }).map(d -> {
            // update axis range and layout if value changes
            d.valueProperty().addListener((Observable o) -> requestChartLayout());
            return d;
        }).map(d -> {
            plotContent.getChildren().add(d.getNode());
            return d;
        }).forEach(d -> plotLabels.getChildren().add(d.getLabel()));

        // A preferred width of 0 lets the chart shrink to whatever its container gives it; the
        // height defaults to 80.
        setAnimated(false);
        setMinWidth(0);
        setMinHeight(0);
        setPrefWidth(0);
        setPrefHeight(80);

        axis.setAnimated(false);
        // Auto-ranging is off because updateAxisRange sets the bounds itself on every layout pass.
        axis.setAutoRanging(false);
        axis.setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 0, true));

        getChartChildren().addAll(plotArea, axis);
        plotArea.setAutoSizeChildren(false);
        plotContent.setAutoSizeChildren(false);
        plotAreaClip.setSmooth(false);
        plotArea.setClip(plotAreaClip);
        plotArea.getChildren().addAll(plotContent, plotLabels);

        // Unmanaged, so the parent's layout leaves them alone and only layoutChartChildren and
        // layoutPlotChildren position them.
        plotContent.setManaged(false);
        plotLabels.setManaged(false);
        plotArea.setManaged(false);

        updateLegend();
    }

    // --------------- METHODS -------------------------------------------------
    private void updateLegend() {

        legend.getItems().clear();
        if (!data.isEmpty()) {
            // Each symbol's colour index is the legend size before it is added. This matches the
            // index the constructor gave the same segment, provided that segment's node had no
            // style classes.
            data.stream().map(data -> {
                final Legend.LegendItem legenditem = new Legend.LegendItem(data.getName());
                    if (data.getColor() == null) {
                        legenditem.getSymbol().getStyleClass()
                                .addAll("chart-bar",
                                    "default-color" + legend.getItems().size() % 8,
                                    "bar-legend-symbol");
                    } else {
                        legenditem.getSymbol().getStyleClass()
                                .addAll("chart-bar",
                                    "bar-legend-symbol");
                        legenditem.getSymbol().setStyle("-fx-bar-fill: "
                                + GuiUtils.colorToHexString(data.getColor()) + ";");
                    }
                    return legenditem;
                }).forEach(legenditem -> legend.getItems().add(legenditem));
        }
        // An existing legend is kept rather than replaced, and an empty data list removes it.
        if (legend.getItems().size() > 0) {
            if (getLegend() == null) {
                setLegend(legend);
            }
        } else {
            setLegend(null);
        }
    }

    private void updateAxisRange() {
        double sum = 0;
        for (Data d : data) {
            sum += d.getValue();
        }
        // The axis spans the total of all values, with six ticks: values 10, 20 and 30 give an
        // upper bound of 60 and a tick every 10.
        axis.setLowerBound(0);
        axis.setUpperBound(sum);
        axis.setTickUnit(sum / 6.0);
    }

    private void layoutPlotChildren() {
        double sum = 0;
        for (Data d : data) {
            sum += d.getValue();
        }
        double summedWidth = 0;
        // The clip's height, set by layoutChartChildren just before this call, is the full bar
        // height.
        double barHeight = plotAreaClip.getLayoutBounds().getHeight();
        for (Data d : data) {
            // Values 10 and 30 across a content width of 200 give 50 and 150; a total of 0 gives
            // 0.
            final double segmentWidth = sum == 0 ? 0 : d.getValue() / sum * plotAreaClip.getWidth();

            // Position and width are rounded up so segments land on whole pixels. The running
            // total stays unrounded, so rounding does not build up: widths 49.6 and 150.4 start at
            // 0 and 50.
            d.getNode().resizeRelocate(Math.ceil(summedWidth), 0,
                    Math.ceil(segmentWidth), Math.ceil(barHeight));
            final Text txt = new Text(GuiUtils.getDoubleFormat(0).format(d.getValue()));
            // The label is hidden unless the segment, less 5 pixels of padding, is at least as
            // wide as the formatted value. If shown, it sits 2.5 pixels in from the segment's left
            // edge, vertically centred, plus 1 pixel.
            if (segmentWidth - 5 < txt.getLayoutBounds().getWidth()) {
                d.getLabel().setVisible(false);
            } else {
                d.getLabel().setVisible(true);
                d.getLabel().setText(txt.getText());
                d.getLabel().relocate(summedWidth + 2.5, barHeight / 2.f
                        - txt.getLayoutBounds().getHeight() / 2.f + 1);
            }
            summedWidth += segmentWidth;
        }
    }
    /**
     * Called on each chart layout with the content area left after the title and legend. The axis
     * is sized first, then the plot area is fitted to the area.
     */
    @Override
    protected void layoutChartChildren(double top, double left, double width, double height) {

        //Update ranges
        updateAxisRange();

        // AXIS
        // first try to layout the axis to get its height
        double axisHeight = 30;
        double axisWidth = width;
        // sometimes it takes more than one pass to calc the correct size to leave for the axis
        for (int count = 0; count < 5; count++) {
            final double newXAxisHeight = axis.prefHeight(axisWidth);
            if (newXAxisHeight == axisHeight) {
                break;
            }
            axisHeight = newXAxisHeight;
        }
        // round axis width & height
        axisWidth = Math.ceil(axisWidth) - 1;
        axisHeight = Math.ceil(axisHeight);
        axis.setVisible(true);
        // This reads the clip height from the previous pass, zero on the first one, because the
        // clip is resized only further down.
        final double axisY = top + plotAreaClip.getLayoutBounds().getHeight();
        axis.resizeRelocate(left, axisY, axisWidth, axisHeight);
        axis.requestAxisLayout();
        axis.layout();

        // plot area covers the whole content area
        plotAreaClip.setX(left);
        plotAreaClip.setY(top);
        plotAreaClip.setWidth(width);
        plotAreaClip.setHeight(height);
        plotContent.setLayoutX(left);
        plotContent.setLayoutY(top);
        plotLabels.setLayoutX(left);
        plotLabels.setLayoutY(top);
        layoutPlotChildren();

    }



// -------------- INNER CLASSES --------------------------------------------
    /**
     * A single segment of the strip chart
     */
    public static class Data {

        /**
         * A resizable StackPane, so resizeRelocate in the chart sets its size directly.
         */
        private Node node = StackPaneBuilder.create().build();
        private Label label = new Label();
        private Color color;
        /**
         * Created on first access in nameProperty and valueProperty, so a Data whose properties
         * are never touched holds none.
         */
        private transient StringProperty name;

        /**
         * the value that determines the width of this segment
         */
        private transient DoubleProperty value;


        // CONSTRUCTOR
        public Data() {
            // An empty name and a value of 0 make a segment with no width.
            this("", 0);
        }

        public Data(String name, double value) {
            setName(name);
            setValue(value);
        }

        // ----------------------- GETTERS && SETTERS -------------
        /**
         * The {@link Node} of this Chart I am representing and plotting
         * on the chart.
         */
        public Node getNode() {
            return node;
        }

        /**
         * Get the label showing the value of this chart item
         */
        public Label getLabel() {
            return label;
        }

        /**
         * The color of this Chart I am representing and plotting
         * on the chart.
         */
        public Color getColor() {
            return color;
        }

        /**
         * The colour is read only when the StripChart constructor styles nodes and builds the
         * legend. It must be set before the Data is handed to the chart.
         */
        public void setColor(Color color) {
            this.color = color;
        }
        /**
         * A custom name for this data this is optional and is just for display
         * purposes
         */
        public final StringProperty nameProperty() {
            if (name == null) {
                name = new SimpleStringProperty(this, "name", "");
            }
            return name;
        }

        public final void setName(String value) {
            // Surrounding whitespace is removed before the name is stored.
            nameProperty().set(value.trim());
        }

        public final String getName() {
            return nameProperty().get();
        }

        /**
         * The current value of this data item, if this is plotted is rendered
         * based on the value
         */
        public final DoubleProperty valueProperty() {
            if (value == null) {
                value = new SimpleDoubleProperty(this, "value", 0);
            }
            return value;
        }

        public final void setValue(double value) {
            // The chart listens to this property, so a new value leads to a fresh layout of the
            // whole bar and axis.
            valueProperty().set(value);
        }

        public final double getValue() {
            return valueProperty().get();
        }
    }
}
