/*
 * Charts this application's CPU load and memory use in two live line charts, sampling twice a
 * second while the dialog is shown. getParent builds the seven series and both charts. Once the
 * window is shown, configureControls starts an Updater on its own thread, and onCloseRequest
 * cancels it. The Updater never touches the charts from its own thread: each tick it posts a
 * runnable to the JavaFX thread. That runnable samples OSUtils, appends a point to each series,
 * trims the oldest point and moves the X axis bounds so the view scrolls. Memory is sampled on
 * every fourth tick only.
 */
package de.talnoren.nanocalc.gui.dialog;

import de.talnoren.util.OSUtils;
import de.talnoren.util.gui.AbstractDialog;
import de.talnoren.util.gui.GuiUtils;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBoxBuilder;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * A simple performance monitor to chart the CPU and RAM usage of the application.
 */
public class Performance extends AbstractDialog {

    /**
     * At one tick per 500 ms this keeps about 37 seconds of CPU history in view.
     */
    private static final int CPU_POINT_COUNT = 75;   // How many points should be shown
    /**
     * Memory points come every fourth tick, about 2 s apart, so 35 points span about 70 seconds.
     */
    private static final int MEM_POINT_COUNT = 35;   // Same for the RAM

    /**
     * Shows the performance dialog
     * @return the {@link de.talnoren.nanocalc.gui.dialog.Performance} instance.
     */
    public static Performance showDialog() {
        // Non-modal and without an owner, so the monitor can stay open next to any other window.
        Performance performance = new Performance(Modality.NONE, null, StageStyle.DECORATED);
        performance.show();
        return performance;
    }

    private LineChart<Number, Number> cpuChart;   // The CPU load is drawn here.
    private LineChart<Number, Number> memChart;   // The RAM usage is drawn here.

    private Series<Number, Number> cpuSeries;     // The total CPU load points.
    private Series<Number, Number> userSeries;    // The userspace CPU load points.
    private Series<Number, Number> kernelSeries;  // The kernel CPU load points.

    private Series<Number, Number> usedRamSeries;     // The used RAM points
    private Series<Number, Number> reservedRamSeries; // The reserved RAM load points
    private Series<Number, Number> allocRamSeries;    // The allocatable RAM load points
    private Series<Number, Number> systemRamSeries;   // The system RAM load points

    /**
     * Set by configureControls each time the window is shown; onCloseRequest relies on it being
     * set.
     */
    private Updater updateTimer;                      // Samples while the dialog shows.

    /**
     * Creates a new performance dialog with the specified modality and style.
     * @param modality the modality of the dialog
     * @param owner the owner of this dialog
     * @param style the style to use
     */
    public Performance(Modality modality, Window owner, StageStyle style) {
        super(modality, owner, style);

        setTitle("Performance");
        // The Updater constructor reads both chart axes, so this must only run once the charts
        // exist. Each showing starts a new Updater, which onCloseRequest cancels.
        setOnShown(event -> configureControls());
    }

    /** {@inheritDoc} */
    @Override
    protected void onCloseRequest(WindowEvent t) {
        // Stops the sampling thread; after this no further runnables are posted to the JavaFX
        // thread.
        updateTimer.cancel();
    }

    /** {@inheritDoc} */
    @Override
    protected Scene configureScene() {
        Scene scene = new Scene(getParent());
        // Releasing Escape goes through fireCloseRequest, the same path the window close uses.
        scene.setOnKeyReleased(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {
                if (t.getCode().equals(KeyCode.ESCAPE)) {
                    fireCloseRequest();
                }
            }
        });
        return scene;
    }

    /** {@inheritDoc} */
    @Override
    protected Parent getParent() {
        // Each series starts empty and is filled only by the Updater.
        cpuSeries = new Series<>("Total Load", FXCollections.<Data<Number, Number>>observableArrayList());
        userSeries = new Series<>("User Load", FXCollections.<Data<Number, Number>>observableArrayList());
        kernelSeries = new Series<>("Kernel Load", FXCollections.<Data<Number, Number>>observableArrayList());

        usedRamSeries = new Series<>("Used RAM", FXCollections.<Data<Number, Number>>observableArrayList());
        reservedRamSeries = new Series<>("Reserved RAM", FXCollections.<Data<Number, Number>>observableArrayList());
        allocRamSeries = new Series<>("Allocatable RAM", FXCollections.<Data<Number, Number>>observableArrayList());
        systemRamSeries = new Series<>("System RAM", FXCollections.<Data<Number, Number>>observableArrayList());

        // The cpuChart and memChart fields must be set before an Updater is created, since its
        // constructor reads their X axes.
        cpuChart = new LineChart<>(new NumberAxis(), new NumberAxis(), FXCollections.observableArrayList(cpuSeries, userSeries, kernelSeries));
        memChart = new LineChart<>(new NumberAxis(), new NumberAxis(), FXCollections.observableArrayList(usedRamSeries, reservedRamSeries, allocRamSeries, systemRamSeries));

        // Animation is off because points change every half second, and symbols are off so only
        // lines are drawn.
        cpuChart.setAnimated(false);
        memChart.setAnimated(false);
        cpuChart.setTitle("CPU Load");
        memChart.setTitle("Memory Usage");
        cpuChart.setCreateSymbols(false);
        memChart.setCreateSymbols(false);
        cpuChart.setPrefHeight(500);
        memChart.setPrefHeight(500);
        cpuChart.getYAxis().setLabel("Load Percentage");
        memChart.getYAxis().setLabel("Usage in MB");
        ( (NumberAxis) cpuChart.getXAxis()).setAutoRanging(false);
        ( (NumberAxis) cpuChart.getXAxis()).setTickMarkVisible(false);
        ( (NumberAxis) cpuChart.getXAxis()).setTickLabelsVisible(false);
        ( (NumberAxis) cpuChart.getXAxis()).setMinorTickVisible(false);
        ( (NumberAxis) memChart.getXAxis()).setAutoRanging(false);
        ( (NumberAxis) memChart.getXAxis()).setTickMarkVisible(false);
        ( (NumberAxis) memChart.getXAxis()).setTickLabelsVisible(false);
        ( (NumberAxis) memChart.getXAxis()).setMinorTickVisible(false);
        ((NumberAxis)cpuChart.getYAxis()).setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));
        ((NumberAxis)memChart.getYAxis()).setTickLabelFormatter(new GuiUtils.NumberStringConverter(0, 3, true));

        // configureScene wraps this tree in the dialog's Scene.
        return VBoxBuilder.create()
                .padding(GuiUtils.STD_INSETS)
                .children(cpuChart, memChart)
                .prefWidth(600)
                .prefHeight(500)
                .build();
    }

    /**
     * Task is a Runnable, so the Updater runs on a plain new thread; each call creates a fresh
     * one, so a reshown dialog samples again.
     */
    private void configureControls() {
        updateTimer = new Updater();
        new Thread(updateTimer).start();
    }

    /**
     * This class follows the javafx thread semantic and updates the chart
     * based on the information from the {@link de.talnoren.util.OSUtils} class.
     */
    private class Updater extends Task<Void> {

        /**
         * Ticks completed since the Updater started; it only selects which ticks also sample
         * memory.
         */
        private int counter;
        /**
         * X axes cached from the charts; their bounds are set on every sample because auto-ranging
         * is off.
         */
        private NumberAxis cpuAxis;
        private NumberAxis memAxis;
        /**
         * Values of the latest sample, written only inside the runnables, that is on the JavaFX
         * thread.
         */
        private Number millis;
        private Number load;
        private Number userLoad;
        private Number kernelLoad;

        private Number usedRam;
        private Number reservedRam;
        private Number allocRam;
        private Number sysRam;

        /**
         * Time span, in milliseconds since the epoch, of the points currently held by each chart.
         */
        private double lowerCPU;
        private double upperCPU;
        private double lowerRam;
        private double upperRam;

        /**
         * Creates a new updater.
         */
        public Updater() {
            // counter starts at 0, so the first tick also samples memory.
            super();

            counter = 0;
            cpuAxis = (NumberAxis) cpuChart.getXAxis();
            memAxis = (NumberAxis) memChart.getXAxis();
        }

        /** {@inheritDoc} */
        @Override
        protected synchronized Void call() throws InterruptedException {
            // Each pass posts one sampling runnable and then waits; the chart work itself runs
            // later on the JavaFX thread.
            while (!isCancelled()) {
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        // One timestamp serves as the X value for every series in this sample, so
                        // all lines share their X positions.
                        millis = System.currentTimeMillis();
                        // Scales a fraction to a percentage and clamps it to 0..100; a reading of
                        // 0.42 becomes 42, a negative one becomes 0 and anything above 1 becomes
                        // 100.
                        load = Math.min(Math.max(0, OSUtils.CPU_LOAD() * 100d), 100d);
                        userLoad = Math.min(Math.max(0, OSUtils.CPU_USER_LOAD() * 100d), 100d);
                        kernelLoad = Math.min(Math.max(0, OSUtils.CPU_KERNEL_LOAD() * 100d), 100d);

                        // The oldest point is dropped before the new one is added, so with 75
                        // points held the series still has 75 afterwards.
                        if (cpuSeries.getData().size() >= CPU_POINT_COUNT) {
                            cpuSeries.getData().remove(0);
                        }
                        if (userSeries.getData().size() >= CPU_POINT_COUNT) {
                            userSeries.getData().remove(0);
                        }
                        if (kernelSeries.getData().size() >= CPU_POINT_COUNT) {
                            kernelSeries.getData().remove(0);
                        }
                        cpuSeries.getData().add(new Data<Number, Number>(millis, load));
                        userSeries.getData().add(new Data<Number, Number>(millis, userLoad));
                        kernelSeries.getData().add(new Data<Number, Number>(millis, kernelLoad));

                        // The window runs from the oldest held point to the newest. For points at
                        // 1000 and 38000 ms the bounds are 1000..38000 and the tick unit is 3700.
                        lowerCPU = cpuSeries.getData().get(0).getXValue().doubleValue();
                        upperCPU = cpuSeries.getData().get(cpuSeries.getData().size() - 1).getXValue().doubleValue();

                        cpuAxis.setLowerBound(lowerCPU);
                        cpuAxis.setUpperBound(upperCPU);
                        cpuAxis.setTickUnit((upperCPU - lowerCPU) / 10d);

                        // counter is raised on the worker thread after each wait, so memory is
                        // sampled at about ticks 0, 4, 8 and so on, roughly every 2 s.
                        if (counter % 4 == 0) {
                            // Used memory is the total minus the free amount reported by OSUtils;
                            // the other three lines take OSUtils values unchanged.
                            usedRam = OSUtils.TOTAL_RAM() - OSUtils.FREE_RAM();
                            reservedRam = OSUtils.TOTAL_RAM();
                            allocRam = OSUtils.MAX_RAM;
                            sysRam = OSUtils.OS_TOTAL_RAM();

                            if (usedRamSeries.getData().size() >= MEM_POINT_COUNT) {
                                usedRamSeries.getData().remove(0);
                            }
                            if (reservedRamSeries.getData().size() >= MEM_POINT_COUNT) {
                                reservedRamSeries.getData().remove(0);
                            }
                            if (allocRamSeries.getData().size() >= MEM_POINT_COUNT) {
                                allocRamSeries.getData().remove(0);
                            }
                            if (systemRamSeries.getData().size() >= MEM_POINT_COUNT) {
                                systemRamSeries.getData().remove(0);
                            }
                            usedRamSeries.getData().add(new Data<Number, Number>(millis, usedRam));
                            reservedRamSeries.getData().add(new Data<Number, Number>(millis, reservedRam));
                            allocRamSeries.getData().add(new Data<Number, Number>(millis, allocRam));
                            systemRamSeries.getData().add(new Data<Number, Number>(millis, sysRam));

                            // The memory axis uses the used-RAM series only, since all four memory
                            // series get their points together.
                            lowerRam = usedRamSeries.getData().get(0).getXValue().doubleValue();
                            upperRam = usedRamSeries.getData().get(usedRamSeries.getData().size() - 1).getXValue().doubleValue();

                            memAxis.setLowerBound(lowerRam);
                            memAxis.setUpperBound(upperRam);
                            memAxis.setTickUnit((upperRam - lowerRam) / 10d);
                        }
                    }
                });

                // wait needs this object's monitor, which the synchronized call holds. Task.cancel
                // interrupts this thread, so the wait throws InterruptedException and call ends
                // even mid-pause.
                wait(500);
                counter++;
            }
            // A Void task has no result to return.
            return null;
        }
    }
}
