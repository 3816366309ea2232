/*
 * Builds the main window's menu bar: File, Sheet, Series, Plot, Tools, Window and "?" menus, whose
 * items either call a small static handler class or lambda that opens a dialog, or forward to
 * GuiMgr, PersistencyMgr or DataMgr. The constructor first builds every menu, then registers
 * listeners, then disables the project and sheet items and fills the Recent Files and Plug-ins
 * submenus; the later steps depend on the fields the earlier ones assign. A listener on
 * PersistencyMgr's project property switches the project items on while a project is open, and
 * switches the sheet items on only while that project holds sheets. Most handlers ask GuiMgr for
 * the selected tab or its sheet at the moment they fire, so they act on whatever the user has
 * selected then. All dialogs use the one static main stage as owner.
 */
package de.talnoren.nanocalc.gui;

import com.google.common.io.Files;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.dialog.About;
import de.talnoren.nanocalc.gui.dialog.AddCsv;
import de.talnoren.nanocalc.gui.dialog.AddXls;
import de.talnoren.nanocalc.gui.dialog.Changelog;
import de.talnoren.nanocalc.gui.dialog.Correlation;
import de.talnoren.nanocalc.gui.dialog.Correlation2;
import de.talnoren.nanocalc.gui.dialog.FormulaEditor;
import de.talnoren.nanocalc.gui.dialog.ImportCsv;
import de.talnoren.nanocalc.gui.dialog.ImportXls;
import de.talnoren.nanocalc.gui.dialog.Legal;
import de.talnoren.nanocalc.gui.dialog.Manipulation;
import de.talnoren.nanocalc.gui.dialog.MergeSheets;
import de.talnoren.nanocalc.gui.dialog.NewPipeline;
import de.talnoren.nanocalc.gui.dialog.NewProject;
import de.talnoren.nanocalc.gui.dialog.NewSheet;
import de.talnoren.nanocalc.gui.dialog.Normalization;
import de.talnoren.nanocalc.gui.dialog.Options;
import de.talnoren.nanocalc.gui.dialog.PlotFittings;
import de.talnoren.nanocalc.gui.dialog.PlotHistogram;
import de.talnoren.nanocalc.gui.dialog.PlotMean;
import de.talnoren.nanocalc.gui.dialog.ProjectBrowser;
import de.talnoren.nanocalc.gui.dialog.ProjectProperties;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.plugin.Plugin;
import de.talnoren.nanocalc.plugin.PluginMgr;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.IOUtils;
import de.talnoren.util.OSUtils;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import org.controlsfx.dialog.Dialog;

/**
 * This class represents the menu bar of the main window. It provides methods for
 * configuring its menus, items and linking them with a functionality.
 */
class MenuBar extends javafx.scene.control.MenuBar {

	/**
	 * The stage is read once, when the class is initialised, so every dialog and handler here gets
	 * as owner whatever GuiMgr returns at that moment.
	 */
	private static final Stage mainStage = GuiMgr.getInstance().getMainStage();

	/**
	 * Submenus that are later rebuilt (recentlyUsed, plugins) or switched on and off as a whole
	 * (export).
	 */
	private Menu export;
	private Menu recentlyUsed;
	private Menu plugins;

	/**
	 * Items kept as fields so that setDisableProject and setDisableSheet can toggle them; items
	 * built as locals keep the enabled state they were built with.
	 */
	private MenuItem saveProject;
	private MenuItem closeProject;
	private MenuItem projectProps;
	private MenuItem importCsv;
	private MenuItem importXls;
	private MenuItem newSheet;
	private MenuItem renameSheet;
	private MenuItem removeSheet;
	private MenuItem copySheet;
	private MenuItem addCsv;
	private MenuItem addXls;
	private MenuItem plotFittings;
	private MenuItem plotHistogram;
	private MenuItem plotMean;
	private MenuItem correlation;
	private MenuItem paramCorrelation;
	private MenuItem normalization;
	private MenuItem renameSeries;
	private MenuItem renameAll;
	private MenuItem removeSeries;
	private MenuItem notes;
	private MenuItem sheetView;
	private MenuItem manipulateSeries;
	private MenuItem retrieveSheet;
	private MenuItem manipulateAll;
	private MenuItem dataView;
	private MenuItem heatMap;
	private MenuItem combineSeries;
	private MenuItem mergeSheets;
	private MenuItem copySeries;
	private MenuItem removeFittings;

	/**
	 * Constructs a new menu bar.
	 */
	public MenuBar() {
		// JavaFX shows the menus in the platform's own menu bar where one exists, as on macOS,
		// rather than inside the window.
		setUseSystemMenuBar(true);
		// configure menu items
		configureFile();
		// Each configure method appends its menu to getMenus(), so the call order is the
		// left-to-right order of the menus.
		configureSheet();
		configureSeries();
		configurePlot();
		configureTools();
		configureWindow();
		configureHelp();
		// configure references
		configureListeners();
		// Must come after the configure methods, because both methods dereference item fields
		// those methods assign. No project is open at start, so project and sheet items begin
		// disabled.
		setDisableProject(true);
		setDisableSheet(true);
		refreshRecentFiles();
		// Plug-ins are read only here, so the Plug-ins submenu reflects the plug-ins PluginMgr
		// knows at construction.
		refreshPlugins();
	}

	/**
	 * Constructs the "File" menu.
	 */
	private void configureFile() {

		Menu fileMenu = new Menu("File");
		getMenus().add(fileMenu);

		// "Shortcut" in a key combination resolves to Command on macOS and Control elsewhere.
		MenuItem newProject = MenuItemBuilder.create().text("New Project...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/new_project.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+N")).onAction(new NewProjectEvent()).build();

		MenuItem tempProject = MenuItemBuilder.create().text("Temporary Project...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/temp_project.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+T")).onAction(new TempProjectEvent()).build();

		MenuItem convertPnano = MenuItemBuilder.create().text("Convert PNANO File")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/import_pnano.png"))
				.onAction(new ConvertPnanoEvent()).build();

		MenuItem openProject = MenuItemBuilder.create().text("Open Project")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/open_project.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+O")).onAction(new OpenProjectEvent()).build();

		saveProject = MenuItemBuilder.create().text("Save Project (Exp.)")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/save_project.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+S")).onAction(new SaveProjectEvent()).build();

		closeProject = MenuItemBuilder.create().text("Close Project")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/close_project.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+W")).onAction(new CloseProjectEvent()).build();

		projectProps = MenuItemBuilder.create().text("Project Properties")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/project_props.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+P")).onAction(new ProjectPropsEvent()).build();

		importCsv = MenuItemBuilder.create().text("Import CSV File...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/import_csv.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+I")).onAction(new ImportCsvEvent()).build();

		importXls = MenuItemBuilder.create().text("Import XLS File...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/import_xls.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+Shift+I")).onAction(new ImportXlsEvent()).build();

		MenuItem exportCsv = MenuItemBuilder.create().text("Export to CSV File")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_csv.png")).onAction(new ExportCsvEvent())
				.build();

		MenuItem exportXls = MenuItemBuilder.create().text("Export to XLS File")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_xls.png")).onAction(new ExportXlsEvent())
				.build();

		MenuItem exportParam = MenuItemBuilder.create().text("Export Series Parameters")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_param.png"))
				.onAction(new ExportParametersEvent()).build();

		MenuItem exportFit = MenuItemBuilder.create().text("Export Fittings")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_fitting.png"))
				.onAction(new ExportFittingsEvent()).build();

		MenuItem exportHisto = MenuItemBuilder.create().text("Export Histogram")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_histogram.png"))
				.onAction(new ExportHistogramsEvent()).build();

		MenuItem exportMean = MenuItemBuilder.create().text("Export Mean Series")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/export_mean.png")).onAction(new ExportMeansEvent())
				.build();

		// The export submenu starts disabled and is toggled as a whole by setDisableSheet, so its
		// seven entries need no toggles of their own.
		export = MenuBuilder.create().text("Export").graphic(new ImageView("/de/talnoren/nanocalc/res/export.png"))
				.items(exportCsv, exportXls, new SeparatorMenuItem(), exportParam, exportFit, exportHisto, exportMean)
				.disable(true).build();

		// Starts empty; refreshRecentFiles fills it and disables it when nothing matches.
		recentlyUsed = MenuBuilder.create().text("Recent Files")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/recent.png")).build();

		MenuItem browser = MenuItemBuilder.create().text("Project Browser")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/project_browser.png"))
				.onAction(new BrowserEvent()).build();

		MenuItem exit = MenuItemBuilder.create().text("Exit").graphic(new ImageView("/de/talnoren/nanocalc/res/exit.png"))
				.accelerator(KeyCombination.keyCombination("Alt+F4")).onAction(new ExitEvent()).build();

		fileMenu.getItems().addAll(newProject, tempProject, convertPnano, new SeparatorMenuItem(), openProject,
				saveProject, closeProject, projectProps, new SeparatorMenuItem(), importCsv, importXls,
				new SeparatorMenuItem(), export, recentlyUsed, browser);

		// On macOS the Exit item and its Alt+F4 accelerator are left out of the File menu.
		if (!OSUtils.isMac())
			fileMenu.getItems().addAll(new SeparatorMenuItem(), exit);
	}

	/**
	 * Constructs the "Sheet" menu.
	 */
	private void configureSheet() {

		Menu sheetMenu = new Menu("Sheet");
		getMenus().add(sheetMenu);

		// The Sheet menu's items need at least one sheet, except New Sheet, which
		// setDisableProject controls.
		newSheet = MenuItemBuilder.create().text("New Sheet...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/new_sheet.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+Shift+N")).onAction(new NewSheetEvent()).build();

		retrieveSheet = MenuItemBuilder.create().text("Retrieve Sheet...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/retrieve_sheet.png")).disable(true).build();

		renameSheet = MenuItemBuilder.create().text("Rename Sheet")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/rename_sheet.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+R")).onAction(new RenameSheetEvent()).build();

		removeSheet = MenuItemBuilder.create().text("Remove Sheet")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/remove_sheet.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+Shift+W")).onAction(new RemoveSheetEvent()).build();

		copySheet = MenuItemBuilder.create().text("Copy Sheet").graphic(new ImageView("/de/talnoren/nanocalc/res/copy_sheet.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+Shift+C")).onAction(new CopySheetEvent()).build();

		mergeSheets = MenuItemBuilder.create().text("Merge Sheets").graphic(new ImageView("/de/talnoren/nanocalc/res/merge_sheet.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+Shift+M")).onAction(new MergeSheetsEvent()).build();

		addCsv = MenuItemBuilder.create().text("Add CSV Data...").graphic(new ImageView("/de/talnoren/nanocalc/res/import_csv.png"))
				.onAction(new AddCsvEvent()).build();

		addXls = MenuItemBuilder.create().text("Add XLS Data...").graphic(new ImageView("/de/talnoren/nanocalc/res/import_xls.png"))
				.onAction(new AddXlsEvent()).build();

		sheetMenu.getItems().addAll(newSheet, retrieveSheet, new SeparatorMenuItem(), renameSheet, removeSheet, copySheet, mergeSheets, new SeparatorMenuItem(), addCsv,
				addXls);
	}

	/**
	 * Constructs the "Series" menu.
	 */
	private void configureSeries() {

		Menu seriesMenu = new Menu("Series");
		getMenus().add(seriesMenu);

		// Series items use Alt accelerators; Remove Selected Series is bound to the bare Delete
		// key.
		normalization = MenuItemBuilder.create().text("Normalization...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/normalization.png")).accelerator(KeyCombination.keyCombination("Alt+N"))
				.onAction(new NormalizationEvent()).build();

		correlation = MenuItemBuilder.create().text("Correlation...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/correlation.png")).accelerator(KeyCombination.keyCombination("Alt+B"))
				.onAction(new CorrelationEvent()).build();

		paramCorrelation = MenuItemBuilder.create().text("Parameter Correlation... (Exp.)")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/param_correlation.png")).onAction(new ParamCorrelationEvent()).build();

		manipulateSeries = MenuItemBuilder.create().text("Manipulate Selected Series...").graphic(new ImageView("/de/talnoren/nanocalc/res/manipulate.png"))
				.accelerator(KeyCombination.keyCombination("Alt+Shift+M")).onAction(new ManipulateEvent()).build();

		manipulateAll = MenuItemBuilder.create().text("Manipulate All Series...").graphic(new ImageView("/de/talnoren/nanocalc/res/manipulate.png"))
				.accelerator(KeyCombination.keyCombination("Alt+M")).onAction(new ManipulateAllEvent()).build();

		renameSeries = MenuItemBuilder.create().text("Rename Selected Series")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/rename_series.png"))
				.accelerator(KeyCombination.keyCombination("Alt+Shift+R")).onAction(new RenameSeriesEvent()).build();

		renameAll = MenuItemBuilder.create().text("Rename All Series")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/rename_series.png")).accelerator(KeyCombination.keyCombination("Alt+R"))
				.onAction(new RenameAllEvent()).build();

		removeSeries = MenuItemBuilder.create().text("Remove Selected Series")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/remove_series.png")).accelerator(KeyCombination.keyCombination("Delete"))
				.onAction(new RemoveSeriesEvent()).build();

		combineSeries = MenuItemBuilder.create().text("Combine Selected Series")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/combine_series.png")).accelerator(KeyCombination.keyCombination("Alt+V"))
				.onAction(new CombineSeriesEvent()).build();

		copySeries = MenuItemBuilder.create().text("Copy Selected Series to...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/copy_series.png")).accelerator(KeyCombination.keyCombination("Alt+C"))
				.onAction(new CopySeriesEvent()).build();

		seriesMenu.getItems().addAll(renameSeries, renameAll, removeSeries, copySeries, combineSeries, new SeparatorMenuItem(), manipulateSeries, manipulateAll, new SeparatorMenuItem(), normalization, correlation, paramCorrelation);
	}

	/**
	 * Constructs the "Plot" menu.
	 */
	private void configurePlot() {

		Menu plotMenu = new Menu("Plot");
		getMenus().add(plotMenu);

		// The plot items open dialogs or act on the currently selected sheet, so setDisableSheet
		// gates all of them except the Formula Editor.
		plotFittings = MenuItemBuilder.create().text("Plot Curve Fitting...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/plot_fittings.png")).accelerator(KeyCombination.keyCombination("Shortcut+F"))
				.onAction(new PlotFittingsEvent()).build();

		plotHistogram = MenuItemBuilder.create().text("Plot Histogram...")
				.graphic(new ImageView("/de/talnoren/nanocalc/res/plot_histogram.png")).accelerator(KeyCombination.keyCombination("Shortcut+H"))
				.onAction(new PlotHistogramEvent()).build();

		plotMean = MenuItemBuilder.create().text("Plot Mean Calculation...").graphic(new ImageView("/de/talnoren/nanocalc/res/plot_mean.png"))
				.accelerator(KeyCombination.keyCombination("Shortcut+M")).onAction(new PlotMeanEvent()).build();

		removeFittings = MenuItemBuilder.create().text("Remove All Fittings").graphic(new ImageView("/de/talnoren/nanocalc/res/remove_fittings.png"))
				.accelerator(KeyCombination.keyCombination("Alt+Delete")).onAction(new RemoveFittingsEvent()).build();

		MenuItem formulaEditor = MenuItemBuilder.create().text("Formula Editor").graphic(new ImageView("/de/talnoren/nanocalc/res/formula_editor.png"))
				.onAction(new FormulaEvent()).build();

		plotMenu.getItems().addAll(plotFittings, plotHistogram, plotMean, new SeparatorMenuItem(), removeFittings, new SeparatorMenuItem(), formulaEditor);
	}

	/**
	 * Constructs the "Tools" menu.
	 */
	private void configureTools() {

		Menu toolsMenu = new Menu("Tools");
		getMenus().add(toolsMenu);

		// Filled by refreshPlugins with one item per loadable plug-in class.
		plugins = MenuBuilder.create().text("Plug-ins").graphic(new ImageView("/de/talnoren/nanocalc/res/plugins.png")).build();

		MenuItem addPipe = MenuItemBuilder.create().text("New Pipeline...").graphic(new ImageView("/de/talnoren/nanocalc/res/add_pipeline.png"))
				.onAction(new AddPipeEvent()).build();

		Menu pipeline = MenuBuilder.create().text("Pipeline").graphic(new ImageView("/de/talnoren/nanocalc/res/pipelines.png")).disable(true)
				.items(addPipe).build();

		// The Options accelerator depends on the platform: Shortcut+comma on macOS, F8 elsewhere.
		MenuItem options = MenuItemBuilder.create().text("Options").graphic(new ImageView("/de/talnoren/nanocalc/res/options.png"))
				.accelerator(OSUtils.isMac() ? KeyCombination.keyCombination("Shortcut+,") : KeyCombination.keyCombination("F8"))
				.onAction(event -> Options.showDialog(mainStage)).build();

		toolsMenu.getItems().addAll(plugins, pipeline, options);
	}

	/**
	 * Constructs the "Window" menu.
	 */
	private void configureWindow() {

		Menu windowMenu = new Menu("Window");
		getMenus().add(windowMenu);

		// These Window items are toggled by the disable methods: notes needs an open project, the
		// three views need a sheet.
		notes = MenuItemBuilder.create().text("Project Notes").graphic(new ImageView("/de/talnoren/nanocalc/res/notes.png"))
				.onAction(new NotesEvent()).build();

		sheetView = MenuItemBuilder.create().text("Sheet View").graphic(new ImageView("/de/talnoren/nanocalc/res/multi_sheets.png"))
				.onAction(new SheetViewEvent()).build();

		dataView = MenuItemBuilder.create().text("Data View").graphic(new ImageView("/de/talnoren/nanocalc/res/data_view.png"))
				.onAction(new DataViewEvent()).build();

		heatMap = MenuItemBuilder.create().text("Heat Map").graphic(new ImageView("/de/talnoren/nanocalc/res/heat_map.png"))
				.onAction(new HeatMapEvent()).build();

		windowMenu.getItems().addAll(notes, sheetView, heatMap, dataView);
	}

	/**
	 * Constructs the "?" menu.
	 */
	private void configureHelp() {

		// The help menu is titled with a single question mark.
		Menu helpMenu = new Menu("?");
		getMenus().add(helpMenu);

		MenuItem performance = MenuItemBuilder.create().text("Performance").graphic(new ImageView("/de/talnoren/nanocalc/res/performance.png"))
				.onAction(event -> GuiMgr.getInstance().launchPerformance()).build();

		MenuItem help = MenuItemBuilder.create().text("Help").graphic(new ImageView("/de/talnoren/nanocalc/res/help.png"))
				.accelerator(KeyCombination.keyCombination("F1")).onAction(new HelpEvent()).build();

		MenuItem manual = MenuItemBuilder.create().text("Manual").graphic(new ImageView("/de/talnoren/nanocalc/res/manual.png"))
				.onAction(new ManualEvent()).build();

		MenuItem legal = MenuItemBuilder.create().text("Legal").graphic(new ImageView("/de/talnoren/nanocalc/res/legal.png"))
				.onAction(event -> Legal.showDialog(mainStage)).build();

		MenuItem svn = MenuItemBuilder.create().text("SVN Repository").graphic(new ImageView("/de/talnoren/nanocalc/res/svn_repo.png"))
				.onAction(new SvnEvent()).build();

		MenuItem changelog = MenuItemBuilder.create().text("Changelog").graphic(new ImageView("/de/talnoren/nanocalc/res/changelog.png"))
				.onAction(event -> Changelog.showDialog(mainStage)).build();

		MenuItem about = MenuItemBuilder.create().text("About").graphic(new ImageView("/de/talnoren/nanocalc/res/about.png"))
				.onAction(event -> About.showDialog(mainStage)).build();

		helpMenu.getItems().addAll(help, manual, new SeparatorMenuItem(), performance, new SeparatorMenuItem(),
				svn, changelog, legal, about);
	}

	/**
	 * Configures all additional listeners needed for the menu bar to work.
	 */
	private void configureListeners()	{

		// The third lambda argument is the new project. A non-null project enables the project
		// items, and the sheet items depend on whether that project is empty; a null project
		// disables both groups.
		PersistencyMgr.getInstance().projectProperty().addListener((value, oldValue, project) -> {

			if (project != null) {
				setDisableProject(false);
				setDisableSheet(PersistencyMgr.getInstance().getProject().isEmpty());
				// An invalidation listener on the project itself re-checks emptiness whenever the
				// project changes, so adding the first sheet or removing the last one toggles the
				// sheet items. The cast selects the InvalidationListener overload of addListener
				// for the lambda.
				project.addListener((InvalidationListener) observable -> setDisableSheet(PersistencyMgr.getInstance().getProject().isEmpty()));
			} else {
				setDisableProject(true);
				setDisableSheet(true);
			}
		});

		// Any change to the recent-files list rebuilds the submenu; the typed parameter makes the
		// lambda an InvalidationListener.
		DataMgr.getInstance().getRecentFiles().addListener((Observable observable) -> refreshRecentFiles());
	}

	/**
	 * Rebuilds the Recent Files menu from scratch. Only the last (newest) 15 entries of the
	 * recent-files list are examined, because the counter is checked before the mode filter. In
	 * modes 1 and 2, fewer than 15 items may therefore appear even when the list holds more
	 * matching files.
	 */
	private void refreshRecentFiles() {

		// Clearing first makes each call a full rebuild, which the numbering in RecentFileMenuItem
		// relies on.
		recentlyUsed.getItems().clear();
		int counter = 0;

		// Example: with 20 files the bound is 20 - 15 = 5, so counters 0 to 4 are skipped and the
		// 15 newest are examined; with 10 files the bound is -5 and none are skipped.
		for (File f : DataMgr.getInstance().getRecentFiles()) {
			// The list runs from oldest to newest, so all but the last 15 files are skipped.
			if (counter++ < DataMgr.getInstance().getRecentFiles().size() - 15)
				continue;
			// The files.mode setting is read again for each file; a value that matches none of the
			// three cases adds nothing for that file.
			switch (DataMgr.getInstance().getSettings().get("files.mode").toInt()) {
				case SettingsMap.FILEMODE_ALL:
					// Inserting at index 0 reverses the order, so the newest file ends up at the
					// top. Each label number is taken before insertion, so for files a, b, c from
					// oldest to newest the menu reads 3. c, 2. b, 1. a.
					recentlyUsed.getItems().add(0, new RecentFileMenuItem(f));
					break;
				case SettingsMap.FILEMODE_PROJECTS:
					// Project mode keeps files with extension "nfx" or with no extension at all
					// (Guava returns an empty extension when the name has no dot); the comparison
					// is case-insensitive.
					if (Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("nfx") || Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals(""))
						recentlyUsed.getItems().add(0, new RecentFileMenuItem(f));
					break;
				case SettingsMap.FILEMODE_OTHERS:
					// The exact complement of the project test, so the two modes never show the
					// same file.
					if (!(Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("nfx") || Files.getFileExtension(f.getAbsolutePath()).toLowerCase().equals("")))
						recentlyUsed.getItems().add(0, new RecentFileMenuItem(f));
					break;
			}
		}
		// An empty menu is disabled, for example when the list is empty or the mode filters out
		// every examined file.
		recentlyUsed.setDisable(recentlyUsed.getItems().isEmpty());
	}

	/**
	 * Rebuilds the Plug-ins submenu from the classes PluginMgr holds, one item per class that can
	 * be instantiated.
	 */
	private void refreshPlugins() {

		plugins.getItems().clear();
		PluginMgr.getInstance().getPlugins().values().stream().forEach(pluginClass -> {
			// Each class is wrapped separately, so a plug-in that fails to instantiate or is not a
			// Plugin is logged and reported in an error dialog while the remaining plug-ins are
			// still added.
			try {
				plugins.getItems().add(new PluginMenuItem(pluginClass));
			} catch (Throwable e) {
				NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not run plug-in.", e);
				DialogUtils.showError(mainStage, "Could not load plug-in " + pluginClass.getSimpleName() + ":\n" + e + "\n\n" + "The manual contains more information on how to implement plug-ins for nanocalcFX.");
			}
		});
		// Disabled when no plug-in loaded, either because none are registered or because every one
		// failed.
		plugins.setDisable(plugins.getItems().isEmpty());
	}

	/**
	 * Toggles the items that need an open project but not a sheet: saving, closing, properties,
	 * new sheet, imports and notes.
	 */
	private void setDisableProject(boolean b) {

		saveProject.setDisable(b);
		closeProject.setDisable(b);
		projectProps.setDisable(b);

		newSheet.setDisable(b);
		importCsv.setDisable(b);
		importXls.setDisable(b);

		notes.setDisable(b);
	}

	/**
	 * Toggles every item whose handler works on the selected sheet or tab, including the whole
	 * export submenu; true whenever no project is open or the project holds no sheets.
	 */
	private void setDisableSheet(boolean b) {

		export.setDisable(b);

		renameSheet.setDisable(b);
		removeSheet.setDisable(b);
		copySheet.setDisable(b);
		mergeSheets.setDisable(b);

		addCsv.setDisable(b);
		addXls.setDisable(b);

		normalization.setDisable(b);
		correlation.setDisable(b);
		paramCorrelation.setDisable(b);

		combineSeries.setDisable(b);
		manipulateSeries.setDisable(b);
		manipulateAll.setDisable(b);
		renameSeries.setDisable(b);
		renameAll.setDisable(b);
		removeSeries.setDisable(b);

		copySeries.setDisable(b);
		plotFittings.setDisable(b);
		plotHistogram.setDisable(b);
		plotMean.setDisable(b);
		removeFittings.setDisable(b);

		sheetView.setDisable(b);
		dataView.setDisable(b);
		heatMap.setDisable(b);
	}

	/**
	 * Returns the currently selected sheet tab.
	 * @return the currently selected sheet tab
	 */
	private static SheetTab getSelectedTab() {
		// Goes through GuiMgr at each call, so handlers always see the tab selected when they
		// fire.
		return GuiMgr.getInstance().getSelectedTab();
	}

	/**
	 * Dereferences the selected tab without a check; handlers reach it through items that
	 * setDisableSheet keeps disabled while there are no sheets.
	 */
	private static Sheet getSelectedSheet() {
		return GuiMgr.getInstance().getSelectedTab().getSheet();
	}

	/**
	 * One entry of the Recent Files submenu: a numbered label, an icon chosen from the file type,
	 * and an action that opens the file.
	 */
	private class RecentFileMenuItem extends MenuItem {

		/**
		 * The label number is the submenu's item count plus one at construction, before
		 * refreshRecentFiles inserts this item; the file path follows the number.
		 */
		RecentFileMenuItem(File file) {

			// set text
			super(recentlyUsed.getItems().size() + 1 + ".   " + file);

			// set graphic
			if (file.isDirectory())
				setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_project.png"));
			else
				switch (Files.getFileExtension(file.getAbsolutePath()).toLowerCase()) {
					// Both project extensions share the project icon, and directories get it too
					// before the switch is reached.
					case "nfx":
					case "pnfx":
						setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_project.png"));
						break;
					case "csv":
						setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_csv.png"));
						break;
					case "xls":
						setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_xls.png"));
						break;
					case "pnano":
						setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_pnano.png"));
						break;
					// "txt" has no icon of its own and falls through to the generic file icon with
					// every unlisted extension.
					case "txt":
					default:
						setGraphic(new ImageView("/de/talnoren/nanocalc/res/file_misc.png"));
				}

			// disable if file does not exist
			if (!file.exists())
				setDisable(true);

			// set action
			setOnAction(event -> GuiMgr.getInstance().loadFile(file));
		}
	}

	/**
	 * Menu item that wraps one plug-in instance; the instance is created once when the item is
	 * built and reused on every click.
	 */
	private class PluginMenuItem extends MenuItem {

		private Plugin plugin;

		PluginMenuItem(Class<?> clazz) throws InstantiationException, IllegalAccessException {

			// Class.newInstance needs an accessible no-argument constructor; its checked
			// exceptions, and a ClassCastException for a class that is not a Plugin, propagate to
			// refreshPlugins, which catches them.
			plugin = (Plugin) clazz.newInstance();

			setText(getName());
			setGraphic(new ImageView("/de/talnoren/nanocalc/res/plugin.png"));

			// Failures while running are caught per click, logged and shown with the exception, so
			// a faulty plug-in does not end the menu's event handling.
			setOnAction(event -> {
				try {
					plugin.run(mainStage);
				}
				catch (Throwable e) {
					NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not run plugin.", e);
					DialogUtils.showException(mainStage, "Could not run plugin " + getName() + ":\n" + e + "\n\n" + "The manual contains more information on how to implement plugins for nanocalcFX.", e);
				}
			});
		}

		/**
		 * Uses the plug-in's "name" info entry unless it is null or made only of spaces (the regex
		 * " *" also matches an empty name); otherwise it falls back to the class's simple name
		 * with underscores turned into spaces, so My_Plugin becomes "My Plugin".
		 */
		private String getName() {
			String name = plugin.getInfo().get("name");
			if (name != null && !name.matches(" *"))
				return name;
			else return plugin.getClass().getSimpleName().replace('_', ' ');
		}
	}

	/**
	 * Handles manual menu item actions.
	 */
	public static class ManualEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Desktop calls run on a thread of their own: on the JavaFX thread they block for good
			// on Linux, where JavaFX's GTK toolkit holds the lock AWT waits for.
			new Thread(() -> { try {
				// Opens manual.pdf from the application home directory in the system's default
				// viewer.
				Desktop.getDesktop().open(new File(IOUtils.NANOCALC_HOME + File.separator + "manual.pdf"));
			} catch (IOException ex) {
				// Only IOException is caught here; the message is logged without the exception
				// itself.
				NanocalcUtils.LOGGER.log(Level.SEVERE, "Could not display manual.");
			} }).start();
		}
	}

	/**
	 * Opens the code repository page in the default browser, on its own thread for the same reason
	 * as ManualEvent.
	 */
	public static class SvnEvent implements EventHandler<ActionEvent> {
		@Override
		public void handle(ActionEvent t) {
			new Thread(() -> { try {
				// Every failure to browse, including a platform without browse support, is
				// swallowed without log or dialog.
				Desktop.getDesktop().browse(new URI("https://sourceforge.net/p/nanocalc/code/"));
			} catch (IOException | URISyntaxException | UnsupportedOperationException ignored) {

			} }).start();
		}
	}

	/**
	 * Handles help menu item actions.
	 */
	public static class HelpEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().launchHelp();
		}
	}

	/**
	 * Handles heat map menu item actions.
	 */
	public static class HeatMapEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The heat map, data view and the sheet-based dialogs below all receive the sheet
			// selected when the item fires.
			GuiMgr.getInstance().launchHeatMap(MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles data view menu item actions.
	 */
	public static class DataViewEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().launchDataView(MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles sheet view menu item actions.
	 */
	public static class SheetViewEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().launchSheetView();
		}
	}

	/**
	 * Handles notes menu item actions.
	 */
	public static class NotesEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().launchNotes();
		}
	}

	/**
	 * Handles add pipeline menu item actions.
	 */
	public static class AddPipeEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			NewPipeline.showDialog(mainStage);
		}
	}

	/**
	 * Handles remove fittings menu item actions.
	 */
	public static class RemoveFittingsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The model change comes first, then the tab rebuilds its fit columns and chart and
			// GuiMgr refreshes the heat maps; otherwise the views would still show the removed
			// fittings.
			MenuBar.getSelectedSheet().removeAllFittings();
			MenuBar.getSelectedTab().configureFitColumns();
			MenuBar.getSelectedTab().refreshChart();
			GuiMgr.getInstance().refreshHeatmaps();
		}
	}

	/**
	 * Handles formula editor menu item actions.
	 */
	public static class FormulaEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			FormulaEditor.showDialog(mainStage);
		}
	}

	/**
	 * Handles plot mean menu item actions.
	 */
	public static class PlotMeanEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			PlotMean.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles plot histogram menu item actions.
	 */
	public static class PlotHistogramEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			PlotHistogram.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles plot fitting menu item actions.
	 */
	public static class PlotFittingsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			PlotFittings.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles rename series menu item actions.
	 */
	public static class RenameSeriesEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MenuBar.getSelectedTab().renameSelected();
		}
	}

	/**
	 * Handles rename all menu item actions.
	 */
	public static class RenameAllEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// A null result means the input dialog was cancelled, and nothing is renamed.
			String newName = DialogUtils.showInput(mainStage, "Enter new name pattern for selected series:", "Use zeros, e.g. \" ROI000 \", for automatic numeration");
			if (newName != null) {
				int counter = 0;
				// Iterates over every series of the selected sheet, in the sheet's own order.
				for (VirtualSeries series : MenuBar.getSelectedSheet()) {
					// A pattern ending in "0" is turned into a number format by
					// GuiUtils.getIntegerFormat and fed a counter that starts at 0 and rises by
					// one per series; any other pattern gives every series the same name.
					if (newName.endsWith("0")) {
						series.setName(GuiUtils.getIntegerFormat(newName).format(counter++));
					} else series.setName(newName);
				}
			}
		}
	}

	/**
	 * Handles copy series menu item actions.
	 */
	public static class CopySeriesEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MenuBar.getSelectedTab().copySelected();
		}
	}

	/**
	 * Handles remove series menu item actions.
	 */
	public static class RemoveSeriesEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MenuBar.getSelectedTab().removeSelected();
		}
	}

	/**
	 * Handles manipulate series menu item actions.
	 */
	public static class ManipulateAllEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The selected sheet is passed for both sheet parameters of the manipulation dialog.
			Manipulation.showDialog(mainStage, MenuBar.getSelectedSheet(), MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles manipulate series menu item actions.
	 */
	public static class ManipulateEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MenuBar.getSelectedTab().manipulateSelected();
		}
	}

	/**
	 * Handles combine series menu item actions.
	 */
	public static class CombineSeriesEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MenuBar.getSelectedTab().combineSelected();
		}
	}

	/**
	 * Handles parameter correlation menu item actions.
	 */
	public static class ParamCorrelationEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			Correlation2.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles correlation menu item actions.
	 */
	public static class CorrelationEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			Correlation.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles normalization menu item actions.
	 */
	public static class NormalizationEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			Normalization.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles add xls menu item actions.
	 */
	public static class AddXlsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			AddXls.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles add csv menu item actions.
	 */
	public static class AddCsvEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			AddCsv.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles remove sheet menu item actions.
	 */
	public static class RemoveSheetEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Removal needs a selected tab and a YES answer; the question shows the sheet through
			// its string form.
			if (MenuBar.getSelectedTab() != null)
				if (DialogUtils.showYesNo(mainStage, "Do you really want to remove \"" + MenuBar.getSelectedSheet() + "\"?") == Dialog.Actions.YES)
					GuiMgr.getInstance().removeTab(MenuBar.getSelectedTab());
		}
	}

	/**
	 * Handles merge sheets menu item actions.
	 */
	public static class MergeSheetsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			MergeSheets.showDialog(mainStage, MenuBar.getSelectedSheet());
		}
	}

	/**
	 * Handles copy sheet menu item actions.
	 */
	public static class CopySheetEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// DataMgr.copySheet is called first and its result is handed to the progress dialog
			// with the title.
			DialogUtils.showProgress(mainStage, "Copying sheet " + MenuBar.getSelectedSheet(), DataMgr.getInstance().copySheet(MenuBar.getSelectedSheet()));
		}
	}

	/**
	 * Handles rename sheet menu item actions.
	 */
	public static class RenameSheetEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			String newName = DialogUtils.showInput(mainStage, "Enter new name for \"" + MenuBar.getSelectedSheet() + "\":");
			// Cancelling the input dialog yields null and leaves the name unchanged.
			if (newName != null)
				MenuBar.getSelectedSheet().setName(newName);
		}
	}

	/**
	 * Handles new sheet menu item actions.
	 */
	public static class NewSheetEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			NewSheet.showDialog(mainStage);
		}
	}

	/**
	 * Handles window closing menu item actions.
	 */
	public static class ExitEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Only reachable on platforms other than macOS, where configureFile adds the Exit
			// item.
			GuiMgr.getInstance().exit();
		}
	}

	/**
	 * Handles project browser menu item actions.
	 */
	public static class BrowserEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			ProjectBrowser.showDialog(mainStage);
		}
	}

	/**
	 * Handles project properties menu item actions.
	 */
	public static class ProjectPropsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			ProjectProperties.showDialog(mainStage);
		}
	}

	/**
	 * Handles export mean menu item actions.
	 */
	public static class ExportMeansEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The save dialog offers a CSV filter and an all-files filter; a null file means
			// cancelled, and the export then runs under a progress dialog for the selected sheet.
			File file = GuiMgr.getInstance().getFile("Export Mean Series", GuiMgr.SAVE_FILE, mainStage, IOUtils.getCsvFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting mean series of " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportMeans(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles export histograms menu item actions.
	 */
	public static class ExportHistogramsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Histograms, fittings and parameters follow the same pattern as the mean export, each
			// with its own PersistencyMgr export method.
			File file = GuiMgr.getInstance().getFile("Export Histograms", GuiMgr.SAVE_FILE, mainStage, IOUtils.getCsvFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting histograms of " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportHistograms(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles export fittings menu item actions.
	 */
	public static class ExportFittingsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			File file = GuiMgr.getInstance().getFile("Export Fittings", GuiMgr.SAVE_FILE, mainStage, IOUtils.getCsvFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting fittings of " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportFittings(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles export parameters menu item actions.
	 */
	public static class ExportParametersEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			File file = GuiMgr.getInstance().getFile("Export Series Parameters", GuiMgr.SAVE_FILE, mainStage, IOUtils.getCsvFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting series parameters of " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportParameters(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles export xls menu item actions.
	 */
	public static class ExportXlsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The XLS export is the one export that offers the Excel filter instead of the CSV
			// one.
			File file = GuiMgr.getInstance().getFile("Export as XLS", GuiMgr.SAVE_FILE, mainStage, IOUtils.getExcelFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportSheetAsXls(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles export csv menu item actions.
	 */
	public static class ExportCsvEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			File file = GuiMgr.getInstance().getFile("Export as CSV", GuiMgr.SAVE_FILE, mainStage, IOUtils.getCsvFilter(), IOUtils.getAllFilter());
			if (file != null)
				DialogUtils.showProgress(mainStage, "Exporting " + MenuBar.getSelectedSheet(), PersistencyMgr.getInstance().exportSheetAsCsv(MenuBar.getSelectedSheet(), file));
		}
	}

	/**
	 * Handles import xls menu item actions; the dialog receives only the stage, not a sheet.
	 */
	public static class ImportXlsEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			ImportXls.showDialog(mainStage);
		}
	}

	/**
	 * Handles import csv menu item actions.
	 */
	public static class ImportCsvEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			ImportCsv.showDialog(mainStage);
		}
	}

	/**
	 * Handles convert pnano menu item actions.
	 */
	public static class ConvertPnanoEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Opens a file dialog with no filters; the chosen file is handed to GuiMgr for
			// conversion, and cancelling does nothing.
			File file = GuiMgr.getInstance().getFile("Convert PNANO", GuiMgr.OPEN_FILE, mainStage);
			if (file != null)
				GuiMgr.getInstance().convertPnano(file);
		}
	}

	/**
	 * Handles close menu item actions.
	 */
	public static class CloseProjectEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().close();
		}
	}

	/**
	 * Handles save menu item actions.
	 */
	public static class SaveProjectEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			GuiMgr.getInstance().save();
		}
	}

	/**
	 * Handles open menu item actions.
	 */
	public static class OpenProjectEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Projects are chosen as directories, not files; cancelling returns null and loads
			// nothing.
			File directory = GuiMgr.getInstance().getDirectory("Open Project", mainStage);
			if (directory != null)
				GuiMgr.getInstance().loadProject(directory);
		}
	}

	/**
	 * Handles temporary project menu item actions.
	 */
	public static class TempProjectEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// The warning offers no cancel, so the temporary project is always created right after
			// the user dismisses it.
			DialogUtils.showWarning(mainStage, "Temporary Projects is an experimental/debugging feature.\nThey are not consistently being saved nor can they be recovered in a reliable way.\n\nThis feature is for reviewing data or legacy projects (PNANO) only.");
			DialogUtils.showProgress(mainStage, "Creating temporary project", PersistencyMgr.getInstance().manualTemp());
		}
	}
	
	/**
	 * Handles new menu item actions.
	 */
	public static class NewProjectEvent implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent t) {
			// Opens the new-project dialog; the menu's enabled state then follows through the
			// project listener in configureListeners.
			NewProject.showDialog(mainStage);
		}
	}
}
