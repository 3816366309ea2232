/*
 * Provides the main toolbar: fifteen icon buttons, each firing a handler class nested in MenuBar,
 * with their enabled state tied to the open project. The constructor builds the buttons, registers
 * the project listener and then disables both controlled groups. Until a project is opened, only
 * the first two buttons are usable. Four buttons need just an open project. Nine more also need
 * that project to be non-empty, which is rechecked whenever the project reports an invalidation.
 */
package de.talnoren.nanocalc.gui;

import de.talnoren.nanocalc.io.PersistencyMgr;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Extends the JavaFX ToolBar by its fully qualified name because this class takes the simple name
 * ToolBar.
 */
class ToolBar extends javafx.scene.control.ToolBar {

  /**
   * Only buttons whose enabled state changes are kept as fields; the new and open project buttons
   * are locals in configure because they are never disabled.
   */
  private Button newSheet;
  private Button importCsv;
  private Button importXls;
  private Button normalization;
  private Button correlation;
  private Button plotFittings;
  private Button paramCorrelation;
  private Button plotHistogram;
  private Button plotMean;
  private Button notes;
  private Button sheetView;
  private Button dataView;
  private Button heatMap;

  public ToolBar() {
    configure();
    configureListeners();

    // Sets the no-project state explicitly, since the change listener reacts only to later project
    // changes, not to the value present at registration.
    setDisableProject(true);
    setDisableSheet(true);
  }

  private void configure() {
    final Button newProject = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/new_project.png"))
            .onAction(new MenuBar.NewProjectEvent())
            .tooltip(new Tooltip("New Project"))
            .build();
    final Button openProject = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/open_project.png"))
            .onAction(new MenuBar.OpenProjectEvent())
            .tooltip(new Tooltip("Open Project"))
            .build();
    newSheet = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/new_sheet.png"))
            .onAction(new MenuBar.NewSheetEvent())
            .tooltip(new Tooltip("New Sheet"))
            .build();
    importCsv = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/import_csv.png"))
            .onAction(new MenuBar.ImportCsvEvent())
            .tooltip(new Tooltip("Import CSV File"))
            .build();
    importXls = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/import_xls.png"))
            .onAction(new MenuBar.ImportXlsEvent())
            .tooltip(new Tooltip("Import XLS File"))
            .build();
    normalization = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/normalization.png"))
            .onAction(new MenuBar.NormalizationEvent())
            .tooltip(new Tooltip("Normalization"))
            .build();
    correlation = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/correlation.png"))
            .onAction(new MenuBar.CorrelationEvent())
            .tooltip(new Tooltip("Correlation"))
            .build();
    paramCorrelation = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/param_correlation.png"))
            .onAction(new MenuBar.ParamCorrelationEvent())
            .tooltip(new Tooltip("Parameter Correlation"))
            .build();
    plotFittings = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/plot_fittings.png"))
            .onAction(new MenuBar.PlotFittingsEvent())
            .tooltip(new Tooltip("Plot Curve Fitting"))
            .build();
    plotHistogram = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/plot_histogram.png"))
            .onAction(new MenuBar.PlotHistogramEvent())
            .tooltip(new Tooltip("Plot Histogram"))
            .build();
    plotMean = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/plot_mean.png"))
            .onAction(new MenuBar.PlotMeanEvent())
            .tooltip(new Tooltip("Plot Mean Calculation"))
            .build();
    notes = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/notes.png"))
            .onAction(new MenuBar.NotesEvent())
            .tooltip(new Tooltip("Project Notes"))
            .build();
    sheetView = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/multi_sheets.png"))
            .onAction(new MenuBar.SheetViewEvent())
            .tooltip(new Tooltip("Sheet View"))
            .build();
    dataView = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/data_view.png"))
            .onAction(new MenuBar.DataViewEvent())
            .tooltip(new Tooltip("Data View"))
            .build();
    heatMap = ButtonBuilder.create()
            .graphic(new ImageView("/de/talnoren/nanocalc/res/heat_map.png"))
            .onAction(new MenuBar.HeatMapEvent())
            .tooltip(new Tooltip("Heat Map"))
            .build();

    // Insertion order is the left-to-right order on screen; paramCorrelation sits before
    // plotFittings here, unlike in the field order.
    getItems().addAll(
            newProject,
            openProject,
            newSheet,
            importCsv,
            importXls,
            normalization,
            correlation,
            paramCorrelation,
            plotFittings,
            plotHistogram,
            plotMean,
            notes,
            sheetView,
            dataView,
            heatMap
    );
  }

  private void configureListeners() {
    // Each time a project is opened, an invalidation listener is added to it; that listener reads
    // the manager's current project, not the observable it is registered on.
    PersistencyMgr.getInstance().projectProperty().addListener((value, prevProject, newProject) -> {
      if (newProject != null) {
        setDisableProject(false);
        // A project whose isEmpty returns true keeps all nine content buttons disabled until an
        // invalidation makes it false.
        setDisableSheet(PersistencyMgr.getInstance().getProject().isEmpty());
        newProject.addListener((InvalidationListener) (Observable obs) -> {
          setDisableSheet(PersistencyMgr.getInstance().getProject().isEmpty());
        });
      } else {
        // A null project disables both groups, restoring the startup state.
        setDisableProject(true);
        setDisableSheet(true);
      }
    });
  }

  /**
   * Buttons that need an open project but not its content: new sheet, both imports and notes.
   */
  private void setDisableProject(final boolean b) {
    newSheet.setDisable(b);
    importCsv.setDisable(b);
    importXls.setDisable(b);
    notes.setDisable(b);
  }

  /**
   * Buttons that work on project content; they are enabled only when a project is open and isEmpty
   * is false.
   */
  private void setDisableSheet(final boolean b) {
    normalization.setDisable(b);
    correlation.setDisable(b);
    paramCorrelation.setDisable(b);
    plotFittings.setDisable(b);
    plotHistogram.setDisable(b);
    plotMean.setDisable(b);
    sheetView.setDisable(b);
    dataView.setDisable(b);
    heatMap.setDisable(b);
  }
}
