package de.talnoren.nanocalc.data;

import de.talnoren.lma.LMA;
import de.talnoren.nanocalc.NanocalcFX;
import de.talnoren.nanocalc.gui.GuiMgr;
import de.talnoren.nanocalc.io.PersistencyMgr;
import de.talnoren.nanocalc.math.FormulaUtils;
import de.talnoren.nanocalc.math.LMAFormulaAdapter;
import de.talnoren.nanocalc.math.MathToken;
import de.talnoren.nanocalc.structure.Fitting;
import de.talnoren.nanocalc.structure.Histogram;
import de.talnoren.nanocalc.structure.Mean;
import de.talnoren.nanocalc.structure.SettingsMap;
import de.talnoren.nanocalc.structure.Sheet;
import de.talnoren.nanocalc.structure.VirtualSeries;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.nanocalc.util.NanocalcUtils.Separator;
import de.talnoren.nanocalc.util.NanocalcUtils.Version;
import de.talnoren.util.CancelableTask;
import de.talnoren.util.IOUtils;
import de.talnoren.util.OSUtils;
import de.talnoren.util.cache.CacheList;
import de.talnoren.util.gui.DialogUtils;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javafx.application.Platform;

import static de.talnoren.nanocalc.util.NanocalcUtils.LOGGER;

public class DataMgr {

	// crossplatform
	public static final String HOME_PATH = OSUtils.userDataFolder("NanocalcFX");
	public static final File HOME = new File(HOME_PATH);
	public static final File LOG = new File(HOME_PATH + File.separator + "log");
	public static final File DOWNLOAD = new File(HOME_PATH + File.separator + "download");
	public static final File SETTINGS = new File(HOME_PATH + File.separator + "settings.xml");
	public static final File FORMULAS = new File(HOME_PATH + File.separator + "formulas.xml");

	/**
	 * The holder class creates the instance lazily on first use, and JVM class initialisation
	 * makes that creation thread-safe.
	 */
	private final static class DataMgrHolder {

		private static final DataMgr INSTANCE = new DataMgr();
	}
	public static DataMgr getInstance() {

		return DataMgrHolder.INSTANCE;
	}

	// whether tasks may call the GUI
	private boolean uiCalls = true;
	public void noUiCalls() { uiCalls = false; }
	public void uiCalls() { uiCalls = true; }

	/**
	 * HOME is created with mkdirs, including its parents, first. LOG and DOWNLOAD use mkdir, which
	 * only works once HOME exists. The mkdir results are ignored.
	 */
	private static void checkDirectories() {

		if (!HOME.exists()) {
			HOME.mkdirs();
		}
		if (!LOG.exists()) {
			LOG.mkdir();
		}
		if (!DOWNLOAD.exists()) {
			DOWNLOAD.mkdir();
		}
	}

	/**
	 * The number an XLS cell holds: a number cell gives its value, as getContents is jxl's rounded
	 * display text; other cells are parsed from their text.
	 */
	private static double number(jxl.Cell cell) throws ParseException {
		return cell instanceof jxl.NumberCell ? ((jxl.NumberCell) cell).getValue() : NanocalcUtils.toNumber(cell.getContents()).doubleValue();
	}

	/**
	 * Keys whose meaning changed are dropped, based on the version stored with the settings. Each
	 * threshold is checked on its own, so one old file can trigger several of these steps.
	 */
	private void checkSettings() {

		// drop settings written by older versions
		Version previous = (Version) settings.get("version").get();

		if (previous.compareTo(new Version("0.90.0")) == -1) {
			// After a full reset, the license flag is set to accepted and updates are marked as
			// not yet performed.
			settings.clear();
			settings.put("license_accepted", true);
			settings.put("updates.performed", false);
			LOGGER.log(Level.INFO, "Deprecated settings detected.");
		}
		if (previous.compareTo(new Version("0.90.224")) == -1) {
			settings.remove("chart.colors");
			settings.remove("chart.shapes");
			LOGGER.log(Level.INFO, "Deprecated settings detected: chart colors and shapes.");
		}
		if (previous.compareTo(new Version("0.95.0")) == -1) {
			settings.remove("files.list");
			settings.remove("files.projects");
			LOGGER.log(Level.INFO, "Deprecated settings detected: recent files.");
		}
	}

	/**
	 * This method loads the settings and universal formulas from XML. The
	 * files are named {@code settings.xml} and {@code formulas.xml}.<br>
	 * In case that one of the files does not exist or is corrupted standard
	 * parameters are loaded.
	 * @param args System arguments
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean loadSettings(String[] args) {

		// make sure folder structure exists
		checkDirectories();

		// load settings
		boolean allGood = true;
		try {
			// If this read or checkSettings fails, the map keeps whatever it held before, and
			// loading carries on from that.
			settings.putAll((Map) IOUtils.xRead(SETTINGS));
			checkSettings();
		} catch (Exception ex) {
			allGood = false;
		}
		finally {
			// This runs even when loading failed, so the recent lists and the cache size always
			// come from the map as it is at that point.
			recentFiles.addAll(settings.get("files.list").toSet());
			recentProjects.addAll(settings.get("files.projects").toSet());
			PersistencyMgr.getInstance().getSeriesCache().setMaximumSize(settings.get("cache.size").toInt());
		}

		// load formulas
		try {
			formulas.addAll((Collection) IOUtils.xRead(FORMULAS));
		} catch (Exception ex) {
			allGood = false;
		}

		if (allGood) {
			LOGGER.log(Level.INFO, "Settings loaded from file.");
		}
		else {
			LOGGER.log(Level.SEVERE, "Saved settings could not be loaded from file.\nCreating default settings instead.");
		}
		return allGood;
	}

	/**
	 * This method saves the settings and universal formulas to XML. The
	 * files are named {@code settings.xml} and {@code formulas.xml}.
	 * @param args System arguments
	 */
	public boolean saveSettings(String[] args) {

		checkDirectories();

		boolean allGood = true;

		// save settings
		try {
			// The current version is stored so that checkSettings can compare against it on the
			// next load.
			settings.put("version", NanocalcFX.VERSION);
			// The recent files and projects are copied into insertion-ordered sets, so their order
			// survives the XML round trip.
			settings.put("files.list", new LinkedHashSet<>(recentFiles));
			settings.put("files.projects", new LinkedHashSet<>(recentProjects));
			IOUtils.xWrite(SETTINGS, settings);
		} catch (IOException ex) {
			allGood = false;
		}

		// save formulas
		try {
			IOUtils.xWrite(FORMULAS, new ArrayList<>(formulas));
		} catch (IOException ex) {
			allGood = false;
		}

		if (allGood) {
			LOGGER.log(Level.INFO, "Settings saved to file.");
		}
		else {
			LOGGER.log(Level.SEVERE, "Settings could not be saved to file.");
		}
		return allGood;
	}

	// settings and data
	private final SettingsMap settings = new SettingsMap();
	public SettingsMap getSettings() { return settings; }

	private final CustomFormulaList formulas = new CustomFormulaList();
	public CustomFormulaList getFormulas() {

		return formulas;
	}

	private final RecentFileSet recentFiles = new RecentFileSet();
	public RecentFileSet getRecentFiles() {

		return recentFiles;
	}

	private final RecentFileSet recentProjects = new RecentFileSet();
	public RecentFileSet getRecentProjects() { return recentProjects; }

	// operation parameters

	public static final int CORRELATE_INSIDE = 0;
	public static final int CORRELATE_OUTSIDE = 1;
	public static final int CORRELATE_ALL = 0;
	public static final int CORRELATE_FIRST = 1;
	public static final int CORRELATE_LAST = 2;
	public static final int CORRELATE_CUSTOM = 3;

	/**
	 * These values follow the three mean types, so combineSeries can take either family in one
	 * switch.
	 */
	public static final int SUM = 3;
	public static final int DIFFERENCE = 4;
	public static final int PRODUCT = 5;
	public static final int QUOTIENT = 6;

	public static final int HISTOGRAM_MIN = 0;
	public static final int HISTOGRAM_MAX = 1;
	public static final int HISTOGRAM_RANGE = 2;
	public static final int HISTOGRAM_AVG = 3;
	public static final int HISTOGRAM_DEV = 4;
	public static final int HISTOGRAM_LENGTH = 5;
	public static final int HISTOGRAM_FIT = 6;

	public static final int ARITHMETIC_MEAN = 0;
	public static final int HARMONIC_MEAN = 1;
	public static final int GEOMETRIC_MEAN = 2;

	//////////////////////////// OPERATIONS (Importer) ////////////////////////////

	/**
	 * Imports CSV lines as new sheet with the specified parameters.
	 * @param columnSep Column separator
	 * @param decimalSep Decimal separator
	 * @param fromColumn Data from this column
	 * @param toColumn Data up to this column
	 * @param fromLine Data from this line
	 * @param toLine Data up to this line
	 * @param seriesName Naming preference
	 * @param xaxis Is x axis in first column?
	 * @param naming Is the first line in file the naming line?
	 * @param initialSheet Sheet to work on
	 * @param csvLines CSV lines the file consists of
	 * @return Import task
	 */
	public CancelableTask importCsvAsSheet(
			final Separator columnSep, final Separator decimalSep,
			final int fromColumn, final int toColumn, final int fromLine, final int toLine,
			final String seriesName, final boolean xaxis, final boolean naming,
			final Sheet initialSheet, final String... csvLines) {

		return new CancelableTask() {

			private Exception error = null;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");
					// The sheet is registered before any data is written, because updateSeries
					// stores data against it. On failure done() removes it.
					PersistencyMgr.getInstance().addSheet(initialSheet);

					// Each row is replaced by the array that split returns, so rows keep their own
					// length rather than the longest-line width. Indexing past a short row throws,
					// and the outer catch turns that into an import error. String.split also drops
					// trailing empty fields.
					String[][] fields = new String[csvLines.length][NanocalcUtils.getLongestColumnLine(columnSep.getChar(), csvLines)];
					for (int i = 0; i < fields.length; i++) {
						fields[i] = csvLines[i].split(Pattern.quote(columnSep.getCharString()));
					}

					//// PREPARE DATA \\\\
					final int _toColumn = toColumn + 1;
					final int _toLine = toLine + 1;
					final int _fromColumn = fromColumn + (xaxis ? 1 : 0);
					final int _fromLine = fromLine + (naming ? 1 : 0);

					if (xaxis) {
						for (int i = _fromLine; i < _toLine; i++) {
							try {
								// X values are always read from column 0, whatever fromColumn is.
								initialSheet.getXAxis().add(NanocalcUtils.toNumber(fields[i][0], decimalSep.getChar()).doubleValue());
							} catch (ParseException ex) {
								// Row and column in the message are zero-based indices into the
								// split lines.
								error = new DataException(ex.getMessage() + " at [" + i + ", " + 0 + "]", ex);
								// Returning with error set makes done() remove the sheet again. A
								// loop that ends because of cancellation leaves error null, so the
								// series read so far are kept and saved.
								return null;
							}
						}
						initialSheet.calcStepAndOffset();
					}

					//// CALCULATING \\\\
					int xLength = _toColumn - _fromColumn;
					int yLength = _toLine - _fromLine;
					for (int i = _fromColumn; i < _toColumn && !isCancelled(); i++) {
						updateMessage("Series " + (i - _fromColumn + 1) + " of " + xLength + "...");
						updateProgress(i - _fromColumn + 1, xLength);

						VirtualSeries series;
						if (naming) {
							// With naming set, the series name comes from row fromLine, while data
							// starts at fromLine + 1.
							series = new VirtualSeries(fields[fromLine][i]);
						}
						else {
							series = new VirtualSeries(GuiUtils.getIntegerFormat(seriesName).format(i - _fromColumn));
						}
						CacheList<Double> data = new CacheList<>();
						for (int j = _fromLine; j < _toLine; j++) {
							// A blank or space-only cell ends this column. Each series can
							// therefore be shorter than the selected line range.
							if (fields[j][i].matches(" *")) {
								break; // stop at the first empty cell of the column
							}
							try {
								data.add(NanocalcUtils.toNumber(fields[j][i], decimalSep.getChar()).doubleValue());
							} catch (ParseException ex) {
								error = new DataException(ex.getMessage() + " at [" + j + ", " + i + "]", ex);
								return null;
							}
						}

						// meta data
						FormulaUtils.createSeriesMeta(series, data);
						initialSheet.add(series);

						PersistencyMgr.getInstance().updateSeries(initialSheet, series, data);
					}
				} catch (Exception ex) {
					error = new DataException("An exception occurred while importing CSV file:\n" + ex, ex);
				}
				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							GuiMgr.getInstance().addTab(initialSheet);
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on import.", error);
						PersistencyMgr.getInstance().removeSheet(initialSheet);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	/**
	 * Imports XLS lines as new sheet with the specified parameters.
	 * @param fromColumn Data from this column
	 * @param toColumn Data up to this column
	 * @param fromLine Data from this line
	 * @param toLine Data up to this line
	 * @param seriesName Naming preference
	 * @param xaxis Is x axis in first column?
	 * @param naming Is the first line in file the naming line?
	 * @param initialSheet Sheet to work on
	 * @param excelSheet Excel lines the file consists of
	 * @return Import task
	 */
	public CancelableTask importXlsAsSheet(
			final int fromColumn, final int toColumn, final int fromLine, final int toLine,
			final String seriesName, final boolean xaxis, final boolean naming,
			final Sheet initialSheet, final jxl.Sheet excelSheet) {

		return new CancelableTask() {

			private Exception error = null;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");
					PersistencyMgr.getInstance().addSheet(initialSheet);

					//// PREPARE DATA \\\\
					final int _toColumn = toColumn + 1;
					final int _toLine = toLine + 1;
					final int _fromColumn = fromColumn + (xaxis ? 1 : 0);
					final int _fromLine = fromLine + (naming ? 1 : 0);

					if (xaxis) {
						for (int i = _fromLine; i < _toLine; i++) {
							try {
								// X values are always read from column 0, whatever fromColumn is.
								// The jxl getCell arguments are column first, then row.
								initialSheet.getXAxis().add(number(excelSheet.getCell(0, i)));
							} catch (ParseException ex) {
								error = new DataException(ex.getMessage() + " at [" + i + ", " + 0 + "]", ex);
								return null;
							}
						}
						initialSheet.calcStepAndOffset();
					}

					//// CALCULATING \\\\
					int xLength = _toColumn - _fromColumn;
					int yLength = _toLine - _fromLine;
					for (int i = _fromColumn; i < _toColumn && !isCancelled(); i++) {
						updateMessage("Series " + (i - _fromColumn + 1) + " of " + xLength + "...");
						updateProgress(i - _fromColumn + 1, xLength);

						VirtualSeries series;
						if (naming) {
							series = new VirtualSeries(excelSheet.getCell(i, fromLine).getContents());
						}
						else {
							series = new VirtualSeries(GuiUtils.getIntegerFormat(seriesName).format(i - _fromColumn));
						}
						CacheList<Double> data = new CacheList<>();
						for (int j = _fromLine; j < _toLine; j++) {
							// A blank or space-only cell ends this column, so a series can be
							// shorter than the selected line range.
							if (excelSheet.getCell(i, j).getContents().matches(" *")) {
								break; // stop at the first empty cell of the column
							}
							try {
								data.add(number(excelSheet.getCell(i, j)));
							} catch (ParseException ex) {
								error = new DataException(ex.getMessage() + " at [" + j + ", " + i + "]", ex);
								return null;
							}
						}

						// meta data
						FormulaUtils.createSeriesMeta(series, data);
						initialSheet.add(series);

						PersistencyMgr.getInstance().updateSeries(initialSheet, series, data);
					}
				} catch (Exception ex) {
					error = new DataException("An exception occurred while importing XLS file:\n" + ex, ex);
				}
				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							GuiMgr.getInstance().addTab(initialSheet);
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on import.", error);
						PersistencyMgr.getInstance().removeSheet(initialSheet);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	/**
	 * Adds CSV data to a specified sheet.
	 * @param columnSep Column separator
	 * @param decimalSep Decimal separator
	 * @param fromColumn Data from this column
	 * @param toColumn Data up to this column
	 * @param fromLine Data from this line
	 * @param toLine Data up to this line
	 * @param seriesName Naming preference
	 * @param naming Is the first line in file the naming line?
	 * @param csvLines CSV lines the file consists of
	 * @param sheet Sheet to work on
	 * @return Import task
	 */
	public CancelableTask addCsvToSheet(
			final Separator columnSep, final Separator decimalSep,
			final int fromColumn, final int toColumn, final int fromLine, final int toLine,
			final String seriesName, final boolean naming,
			final Sheet sheet, final String... csvLines) {

		return new CancelableTask() {

			private Exception error = null;
			private List<VirtualSeries> tmp;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");

					String[][] fields = new String[csvLines.length][NanocalcUtils.getLongestColumnLine(columnSep.getChar(), csvLines)];
					for (int i = 0; i < fields.length; i++) {
						fields[i] = csvLines[i].split(Pattern.quote(columnSep.getCharString()));
					}

					//// PREPARE DATA \\\\
					final int _toColumn = toColumn + 1;
					final int _toLine = toLine + 1;
					final int _fromColumn = fromColumn;
					final int _fromLine = fromLine + (naming ? 1 : 0);

					tmp = new ArrayList<>();

					//// CALCULATING \\\\
					int xLength = _toColumn - _fromColumn;
					int yLength = _toLine - _fromLine;
					for (int i = _fromColumn; i < _toColumn && !isCancelled(); i++) {
						updateMessage("Series " + (i - _fromColumn + 1) + " of " + xLength + "...");
						updateProgress(i - _fromColumn + 1, xLength);

						VirtualSeries series;
						if (naming) {
							// The name row is fromLine itself, as in the sheet import.
							series = new VirtualSeries(fields[fromLine][i]);
						}
						else {
							series = new VirtualSeries(GuiUtils.getIntegerFormat(seriesName).format(i - _fromColumn));
						}
						CacheList<Double> data = new CacheList<>();
						for (int j = _fromLine; j < _toLine; j++) {
							if (fields[j][i].matches(" *")) {
								break; // stop at the first empty cell of the column
							}
							try {
								data.add(NanocalcUtils.toNumber(fields[j][i], decimalSep.getChar()).doubleValue());
							} catch (ParseException ex) {
								error = new DataException(ex.getMessage() + " at [" + j + ", " + i + "]", ex);
								return null;
							}
						}

						// meta data
						FormulaUtils.createSeriesMeta(series, data);
						// Series are collected in tmp and only added to the sheet in done() on the
						// FX application thread. A failure therefore leaves the sheet's series
						// list unchanged, though data already passed to updateSeries stays
						// written.
						tmp.add(series);

						PersistencyMgr.getInstance().updateSeries(sheet, series, data);
					}
				} catch (Exception ex) {
					error = new DataException("An exception occurred while adding CSV data:\n" + ex, ex);
				}
				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						sheet.addAll(tmp);
						PersistencyMgr.getInstance().saveProjectQuietly();
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on import.", error);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	/**
	 * Adds XLS data to a specified sheet.
	 * @param fromColumn Data from this column
	 * @param toColumn Data up to this column
	 * @param fromLine Data from this line
	 * @param toLine Data up to this line
	 * @param seriesName Naming preference
	 * @param naming Is the first line in file the naming line?
	 * @param excelSheet Excel lines the file consists of
	 * @param sheet Sheet to work on
	 * @return Import task
	 */
	public CancelableTask addXlsToSheet(
			final int fromColumn, final int toColumn, final int fromLine, final int toLine,
			final String seriesName, final boolean naming,
			final Sheet sheet, final jxl.Sheet excelSheet) {

		return new CancelableTask() {

			private Exception error = null;
			private List<VirtualSeries> tmp;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");

					//// PREPARE DATA \\\\
					final int _toColumn = toColumn + 1;
					final int _toLine = toLine + 1;
					final int _fromColumn = fromColumn;
					final int _fromLine = fromLine + (naming ? 1 : 0);

					tmp = new ArrayList<>();

					//// CALCULATING \\\\
					int xLength = _toColumn - _fromColumn;
					int yLength = _toLine - _fromLine;
					for (int i = _fromColumn; i < _toColumn && !isCancelled(); i++) {
						updateMessage("Series " + (i - _fromColumn + 1) + " of " + xLength + "...");
						updateProgress(i - _fromColumn + 1, xLength);

						VirtualSeries series;
						if (naming) {
							// The name row is fromLine itself, as in the sheet import.
							series = new VirtualSeries(excelSheet.getCell(i, fromLine).getContents());
						}
						else {
							series = new VirtualSeries(GuiUtils.getIntegerFormat(seriesName).format(i - _fromColumn));
						}
						CacheList<Double> data = new CacheList<>();
						for (int j = _fromLine; j < _toLine; j++) {
							if (excelSheet.getCell(i, j).getContents().matches(" *")) {
								break; // stop at the first empty cell of the column
							}
							try {
								data.add(number(excelSheet.getCell(i, j)));
							} catch (ParseException ex) {
								error = new DataException(ex.getMessage() + " at [" + j + ", " + i + "]", ex);
								return null;
							}
						}

						// meta data
						FormulaUtils.createSeriesMeta(series, data);
						// Series are collected in tmp and only added to the sheet in done() on the
						// FX application thread. A failure therefore leaves the sheet's series
						// list unchanged, though data already passed to updateSeries stays
						// written.
						tmp.add(series);

						PersistencyMgr.getInstance().updateSeries(sheet, series, data);
					}
				} catch (Exception ex) {
					error = new DataException("An exception occurred while adding XLS data:\n" + ex, ex);
				}

				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						sheet.addAll(tmp);
						PersistencyMgr.getInstance().saveProjectQuietly();
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on import.", error);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	//////////////////////////// SHEET OPERATIONS (High and Low Level) ///////////////////////
	
	/**
	 * Copies a specified sheet.
	 * @param base Sheet to copy
	 * @return Copy task
	 */
	public CancelableTask copySheet(final Sheet base) {

		return new CancelableTask() {

			private Exception error = null;
			private Sheet copy;

			@Override
			protected Void call() {
				try {
					// create copy of sheet
					copy = base.clone();
					PersistencyMgr.getInstance().addSheet(copy);

					//// COPY DATA \\\\
					for (int i = 0; i < base.size() && !isCancelled(); i++) { // size not length
						updateProgress(i + 1, base.size());
						updateMessage("Series " + (i + 1) + " of " + base.size() + "...");

						// create copies of series
						VirtualSeries series = base.get(i);
						VirtualSeries copiedSeries = series.clone();
						// The series is attached to the copy on the FX thread, while its data is
						// written directly from this thread.
						Platform.runLater(() -> {
							copy.add(copiedSeries);
						});

						// copy data
						CacheList<Double> copiedData = new CacheList<>(PersistencyMgr.getInstance().getSeries(base, series));
						PersistencyMgr.getInstance().updateSeries(copy, copiedSeries, copiedData);
					}

					if (isCancelled()) {
						return null;
					}

					//// COPY RESOURCES \\\\
					updateProgress(-1, 1);
					updateMessage("Copying additional ressouces...");
					// The same Mean and Histogram objects are added to the copy, not duplicates of
					// them.
					base.getMeans().stream().forEach(mean -> {
						Platform.runLater(() -> {
							copy.getMeans().add(mean);
						});
					});
					base.getHistograms().stream().forEach(histogram -> {
						Platform.runLater(() -> {
							copy.getHistograms().add(histogram);
						});
					});
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							GuiMgr.getInstance().addTab(copy);
						}
					}
					else {
						PersistencyMgr.getInstance().removeSheet(copy);
						LOGGER.log(Level.SEVERE, "Could not copy sheet " + base + ".", error);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "Could not copy sheet \"" + base + "\".", error);
						}
					}
				});
			}
		};
	}

	/**
	 * Merges two sheets by copying all series of the base sheet into the target sheet.
	 * The base sheet will be removed and all series moved to the target sheet on success.
	 * @param base Sheet from which series will be added.
	 * @param target Sheet to which series will be added.
	 * @return Merge task
	 */
	public CancelableTask mergeSheets(final Sheet base, final Sheet target) {

		return new CancelableTask() {

			private Exception error = null;
			private List<VirtualSeries> tmp;

			@Override
			protected Void call() {
				if (base.equals(target)) {
					return null;
				}

				try {
					//// COPY DATA \\\\
					tmp = new ArrayList<>();
					int counter = 0;

					for (VirtualSeries series : base) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, base.size());
						updateMessage("Series " + (++counter) + " of " + base.size() + "...");

						// create copies of series
						VirtualSeries copiedSeries = series.clone();
						tmp.add(copiedSeries);

						// copy data
						CacheList<Double> copiedData = new CacheList<>(PersistencyMgr.getInstance().getSeries(base, series));
						PersistencyMgr.getInstance().updateSeries(target, copiedSeries, copiedData);
					}

					//// COPY RESOURCES \\\\
					updateProgress(-1, 1);
					updateMessage("Merging additional ressouces...");
					// The same Mean and Histogram objects are added to the target, not duplicates
					// of them.
					base.getMeans().stream().forEach(mean -> {
						Platform.runLater(() -> {
							target.getMeans().add(mean);
						});
					});
					base.getHistograms().stream().forEach(histogram -> {
						Platform.runLater(() -> {
							target.getHistograms().add(histogram);
						});
					});
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			public void done() {
				// call() returned early (a sheet merged into itself) or the merge was cancelled:
				// nothing is added and the base sheet stays
				if (tmp == null || isCancelled()) {
					return;
				}

				Platform.runLater(() -> {
					if (error == null) {
						target.addAll(tmp);
						GuiMgr.getInstance().removeSheet(base);
					}
					else {
						LOGGER.log(Level.SEVERE, "Could not merge sheets.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "Could not merge sheets.", error);
						}
					}
				});
			}
		};
	}

	/**
	 * Copies selected series from base to target sheet.
	 * @param base Source sheet
	 * @param target Target sheet
	 * @param selectedSeries Series to copy
	 * @return Copy task
	 */
	public CancelableTask copySeries(final Sheet base, final Sheet target, final Collection<VirtualSeries> selectedSeries) {

		return new CancelableTask() {

			private Exception error = null;
			private List<VirtualSeries> tmp;

			@Override
			protected Void call() {
				try {
					//// COPY DATA \\\\
					tmp = new ArrayList<>();
					int counter = 0;

					for (VirtualSeries series : selectedSeries) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, selectedSeries.size());
						updateMessage("Series " + (++counter) + " of " + selectedSeries.size() + "...");

						// create copies of series
						VirtualSeries copiedSeries = series.clone();
						tmp.add(copiedSeries);

						// copy data
						CacheList<Double> copiedData = new CacheList<>(PersistencyMgr.getInstance().getSeries(base, series));
						PersistencyMgr.getInstance().updateSeries(target, copiedSeries, copiedData);
					}
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						target.addAll(tmp);
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							GuiMgr.getInstance().refreshColumns(target);
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "Could not copy series to {0}.", target);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "Could not copy series to \"" + target + "\".", error);
						}
					}
				});
			}
		};
	}

	// adds the base series matching the correlation series at index, by name or by index
	private void addToBeRemoved(List<VirtualSeries> toBeRemoved, Sheet base, Sheet correlation, boolean equallyNamed, int index) {

		// With equallyNamed, the base series is looked up by the correlation series' name, and a
		// missing name is skipped. Otherwise both sheets are paired by position, and indices past
		// the end of base are skipped.
		VirtualSeries series;
		if (equallyNamed) {
			series = base.get(correlation.get(index).getName());
			if (series == null) {
				return;
			}
		}
		else {
			if (index >= base.size()) {
				return;
			}
			series = base.get(index);
		}
		toBeRemoved.add(series);
	}

	/**
	 * Correlate data and remove series from the base sheet whose correlation values lie
	 * inside or outside the bounds.
	 * @param base Sheet that should be correlated
	 * @param correlation Sheet also used for correlation
	 * @param lowerBound Lower bound
	 * @param upperBound Upper bound
	 * @param boundsType Inside or outside limits?
	 * @param pointsType All, first, last or custom point?
	 * @param customPoint Custom point position
	 * @param equallyNamed Match series of both sheets by name instead of index
	 * @return Correlation task
	 */
	public CancelableTask correlateData(
			final Sheet base, final Sheet correlation, final double lowerBound, final double upperBound,
			final int boundsType, final int pointsType, final int customPoint, final boolean equallyNamed) {

		return new CancelableTask() {

			private Exception error = null;

			// series to remove from the base sheet
			private List<VirtualSeries> toBeRemoved;

			@Override
			protected Void call() {
				try {
					toBeRemoved = new ArrayList<>();

					//// CALCULATING \\\\
					for (int i = 0; i < correlation.size() && !isCancelled(); i++) {
						updateProgress(i + 1, correlation.size());
						updateMessage("Series " + (i + 1) + " of " + correlation.size() + "...");

						VirtualSeries correlationSeries = correlation.get(i);
						List<Double> correlationData;

						// type of points
						switch (pointsType) {
							// correlate by static data of series
							case CORRELATE_ALL:
									// Inside means the whole range [min, max] lies within the
									// bounds. Outside means any part of it leaves them. A value on
									// a bound counts as inside, so the two modes are complements.
									if (boundsType == CORRELATE_INSIDE) {
										if ((correlationSeries.getMinimum() >= lowerBound) &&
												(correlationSeries.getMaximum() <= upperBound)) {
											addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
										}
									}
									else { // outside
										if ((correlationSeries.getMinimum() < lowerBound) ||
												(correlationSeries.getMaximum() > upperBound)) {
											addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
										}
									}
								break;
							// correlate by data points, first x-value
							case CORRELATE_FIRST:
								// This takes the first stored value of the series, so an empty
								// series makes get(0) throw, which ends up as a correlation error.
								correlationData = PersistencyMgr.getInstance().getSeries(correlation, correlationSeries);
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationData.get(0) >= lowerBound) &&
											(correlationData.get(0) <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationData.get(0) < lowerBound) ||
											(correlationData.get(0) > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							// correlate by data points, last x-value
							case CORRELATE_LAST:
								correlationData = PersistencyMgr.getInstance().getSeries(correlation, correlationSeries);
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationData.get(correlationData.size() - 1) >= lowerBound) &&
											(correlationData.get(correlationData.size() - 1) <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationData.get(correlationData.size() - 1) < lowerBound) ||
											(correlationData.get(correlationData.size() - 1) > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							// correlate by data points, custom x-value
							case CORRELATE_CUSTOM:
								// customPoint must be a valid index into every correlation series'
								// data, otherwise the whole correlation fails.
								correlationData = PersistencyMgr.getInstance().getSeries(correlation, correlationSeries);
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationData.get(customPoint) >= lowerBound) &&
											(correlationData.get(customPoint) <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationData.get(customPoint) < lowerBound) ||
											(correlationData.get(customPoint) > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
						}
					}
				} catch (Exception ex) {
					error = new DataException("An error occurred during correlation.", ex);
				}

				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						// Without UI calls, the series are removed through PersistencyMgr and the
						// project is saved here, because the GUI path is not taken.
						if (uiCalls) {
							GuiMgr.getInstance().removeSeries(base, toBeRemoved);
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Correlation successfully completed.");
						}
						else {
							PersistencyMgr.getInstance().removeAllSeries(base, toBeRemoved);
							PersistencyMgr.getInstance().saveProjectQuietly();
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on correlation.", error);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	/**
	 * Correlate data and remove series from the base sheet whose correlation values lie
	 * inside or outside the bounds.
	 * @param base Sheet that should be correlated
	 * @param correlation Sheet also used for correlation
	 * @param lowerBound Lower bound
	 * @param upperBound Upper bound
	 * @param boundsType Inside or outside limits?
	 * @param property Property to correlate by
	 * @param parameter Parameter name or property to use
	 * @param expression Only check series with the same formula
	 * @param equallyNamed Match series of both sheets by name instead of index
	 * @return Correlation task
	 */
	public CancelableTask correlateData2(
			final Sheet base, final Sheet correlation, final double lowerBound, final double upperBound,
			final int boundsType, final int property, final String parameter, final String expression, final boolean equallyNamed) {

		return new CancelableTask() {

			private Exception error = null;

			// series to remove from the base sheet
			private List<VirtualSeries> toBeRemoved;

			@Override
			protected Void call() {
				try {
					toBeRemoved = new ArrayList<>();

					//// CALCULATING \\\\
					for (int i = 0; i < correlation.size() && !isCancelled(); i++) {
						updateProgress(i + 1, correlation.size());
						updateMessage("Series " + (i + 1) + " of " + correlation.size() + "...");

						VirtualSeries correlationSeries = correlation.get(i);

						switch (property) {
							// correlate by static data of series
							case HISTOGRAM_MIN:
									if (boundsType == CORRELATE_INSIDE) {
										if ((correlationSeries.getMinimum() >= lowerBound) &&
												(correlationSeries.getMinimum() <= upperBound)) {
											addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
										}
									}
									else { // outside
										if ((correlationSeries.getMinimum() < lowerBound) ||
												(correlationSeries.getMinimum() > upperBound)) {
											addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
										}
									}
								break;
							case HISTOGRAM_MAX:
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationSeries.getMaximum() >= lowerBound) &&
											(correlationSeries.getMaximum() <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationSeries.getMaximum() < lowerBound) ||
											(correlationSeries.getMaximum() > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							case HISTOGRAM_RANGE:
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationSeries.getYRange() >= lowerBound) &&
											(correlationSeries.getYRange() <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationSeries.getYRange() < lowerBound) ||
											(correlationSeries.getYRange() > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							case HISTOGRAM_AVG:
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationSeries.getAverage() >= lowerBound) &&
											(correlationSeries.getAverage() <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationSeries.getAverage() < lowerBound) ||
											(correlationSeries.getAverage() > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							case HISTOGRAM_DEV:
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationSeries.getDeviation() >= lowerBound) &&
											(correlationSeries.getDeviation() <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationSeries.getDeviation() < lowerBound) ||
											(correlationSeries.getDeviation() > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							case HISTOGRAM_LENGTH:
								if (boundsType == CORRELATE_INSIDE) {
									if ((correlationSeries.getSize() >= lowerBound) &&
											(correlationSeries.getSize() <= upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								else { // outside
									if ((correlationSeries.getSize() < lowerBound) ||
											(correlationSeries.getSize() > upperBound)) {
										addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
									}
								}
								break;
							// correlate by fitting parameter
							case HISTOGRAM_FIT:
								// Only series with a fitting whose formula matches expression can
								// be removed by a fit value. Series without a fitting are never
								// removed here.
								if (correlationSeries.hasFitting() && FormulaUtils.match(correlationSeries.getFitting().getFormula(), expression)) {
									// same formula is important to be able to correlate by using parameters
									Fitting correlationFit = correlationSeries.getFitting();

									// check goodness and deviation
									switch (parameter) {
										case "deviation":
											if (boundsType == CORRELATE_INSIDE) {
												if ((correlationFit.getDeviation() >= lowerBound) &&
														(correlationFit.getDeviation() <= upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											else { // outside
												if ((correlationFit.getDeviation() < lowerBound) ||
														(correlationFit.getDeviation() > upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											break;
										case "goodness":
											if (boundsType == CORRELATE_INSIDE) {
												if ((correlationFit.getGoodness() >= lowerBound) &&
														(correlationFit.getGoodness() <= upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											else { // outside
												if ((correlationFit.getGoodness() < lowerBound) ||
														(correlationFit.getGoodness() > upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											break;
										case "weight start":
											if (boundsType == CORRELATE_INSIDE) {
												if ((correlationFit.getWeighting()[0] >= lowerBound) &&
														(correlationFit.getWeighting()[0] <= upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											else { // outside
												if ((correlationFit.getWeighting()[0] < lowerBound) ||
														(correlationFit.getWeighting()[0] > upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											break;
										case "weight end":
											if (boundsType == CORRELATE_INSIDE) {
												if ((correlationFit.getWeighting()[1] >= lowerBound) &&
														(correlationFit.getWeighting()[1] <= upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											else { // outside
												if ((correlationFit.getWeighting()[1] < lowerBound) ||
														(correlationFit.getWeighting()[1] > upperBound)) {
													addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
												}
											}
											break;
										// The first parameter whose symbol equals the given name
										// is used. If no symbol matches, the series is not
										// removed.
										default: // any parameter is a match
											Fitting.Parameter[] fitParas = correlationFit.getParameters();
											for (Fitting.Parameter para : fitParas) {
												if (para.getSymbol().equals(parameter)) {

													// check in bounds
													if (boundsType == CORRELATE_INSIDE) {
														if ((para.getValue() >= lowerBound) &&
																(para.getValue() <= upperBound)) {
															addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
														}
													}
													else { // outside
														if ((para.getValue() < lowerBound) ||
																(para.getValue() > upperBound)) {
															addToBeRemoved(toBeRemoved, base, correlation, equallyNamed, i);
														}
													}
													break;
												}
											}
									}
								}
								break;
						}
					}
				} catch (Exception ex) {
					error = new DataException("An error occurred during correlation.", ex);
				}

				return null;
			}

			public void done() {

				Platform.runLater(() -> {
					if (error == null) {
						if (uiCalls) {
							GuiMgr.getInstance().removeSeries(base, toBeRemoved);
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Correlation successfully completed.");
						}
						else {
							PersistencyMgr.getInstance().removeAllSeries(base, toBeRemoved);
							PersistencyMgr.getInstance().saveProjectQuietly();
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occured on correlation.", error);
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), error);
						}
					}
				});
			}
		};
	}

	/**
	 * Normalize all series in the list by performing a (y-shadow)/highlight operation.
	 * Either parameter may be null.
	 * @param base Sheet to manipulate
	 * @param highlightData Highlight data
	 * @param shadowData Shadow data
	 * @return Normalization task
	 */
	public CancelableTask normalizeData(final Sheet base, final List<Double> highlightData, final List<Double> shadowData) {

		return new CancelableTask() {

			private Exception error = null;

			@Override
			protected Void call() {
				try {
					int counter = 0;

					//// NORMALIZING \\\\
					// calculate new highlight
					if (shadowData != null && highlightData != null) {
						// When both lists are given, the caller's highlight list is overwritten in
						// place with highlight minus shadow, before any series is touched. Each
						// value then becomes (y - shadow) / (highlight - shadow). For example, y
						// 7, shadow 2 and highlight 12 give (7 - 2) / (12 - 2) = 0.5.
						for (int i = 0; i < Math.min(highlightData.size(), shadowData.size()); i++) {
							highlightData.set(i, highlightData.get(i) - shadowData.get(i));
						}
					}

					// normalize all data
					for (VirtualSeries series : base) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, base.size());
						updateMessage("Series " + (++counter) + " of " + base.size() + "...");

						List<Double> baseData = PersistencyMgr.getInstance().getSeries(base, series);

						// shadow manipulation
						if (shadowData != null) { // subtract shadow data
							// Only the overlapping index range is changed, so points past the
							// shorter list keep their value. The same holds for the highlight
							// division below.
							for (int i = 0; i < Math.min(baseData.size(), shadowData.size()); i++) {
								baseData.set(i, baseData.get(i) - shadowData.get(i));
							}
						}

						// highlight manipulation
						if (highlightData != null) { // divide through highlight data
							for (int i = 0; i < Math.min(baseData.size(), highlightData.size()); i++) {
								baseData.set(i, baseData.get(i) / highlightData.get(i));
							}
						}

						// The metadata update is posted to the FX thread, while the data is
						// written straight away on this thread.
						Platform.runLater(() -> {
							FormulaUtils.createSeriesMeta(series, baseData);
						});
						PersistencyMgr.getInstance().updateSeries(base, series, baseData);
					}
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			@Override
			protected void done() {

				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Normalizing data successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while normalizing data.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "An error occurred while normalizing data.", error);
						}
					}
				});
			}
		};
	}

	/**
	 * Manipulates all series in the list by applying an equation to every value.
	 * @param sheet Sheet to manipulate
	 * @param relatedSeries Series to manipulate
	 * @param expression Expression to apply to each value
	 * @return Manipulation task
	 */
	public CancelableTask manipulateData(final Sheet sheet, final Collection<VirtualSeries> relatedSeries, final String expression) {

		return new CancelableTask() {

			private Exception error = null;

			@Override
			protected Void call() {
				if (relatedSeries == null || relatedSeries.isEmpty()) {
					error = new DataException("Related series null or empty.");
					return null;
				}
				try {
					updateMessage("Preparing...");

					//// MANIPULATING \\\\
					Map<String, String> variables = new HashMap<>();
					// The slot numbers must match the argument order of token.getY below: value,
					// x_0, min, max, avg.
					variables.put("x", "$1[0]");
					variables.put("x_0", "$1[1]");
					variables.put("x_min", "$1[2]");
					variables.put("x_max", "$1[3]");
					variables.put("x_avg", "$1[4]");

					// get token and evaluate for every point
					MathToken token = FormulaUtils.getMathToken(expression, variables);
					int counter = 0;

					for (VirtualSeries series : relatedSeries) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, relatedSeries.size());
						updateMessage("Series " + (++counter) + " of " + relatedSeries.size() + "...");

						List<Double> data = PersistencyMgr.getInstance().getSeries(sheet, series);

						// constant values of the series
						final double xZeroValue = data.get(0);
						final double minValue = series.getMinimum();
						final double maxValue = series.getMaximum();
						final double avgValue = series.getAverage();

						for (int i = 0; i < data.size(); i++) {
							// Every value is evaluated with the same token. Only the first
							// argument changes from point to point.
							data.set(i, token.getY(data.get(i), xZeroValue, minValue, maxValue, avgValue));
						}
						Platform.runLater(() -> {
							FormulaUtils.createSeriesMeta(series, data);
						});
						PersistencyMgr.getInstance().updateSeries(sheet, series, data);
					}
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			@Override
			protected void done() {

				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Manipulating data successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while manipulating data.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "An error occurred while manipulating data.", error);
						}
					}
				});
			}
		};
	}

	/**
	 * Combines the specified series in a new series and add it to the sheet.
	 * @param sheet Target sheet
	 * @param relatedSeries Series to combine to a new series
	 * @param type Specify the operation
	 * @return Combination task
	 */
	public CancelableTask combineSeries(final Sheet sheet, final Collection<VirtualSeries> relatedSeries, final int type) {

		return new CancelableTask() {

			private Exception error = null;

			// add result series after success
			private VirtualSeries combinedSeries;

			@Override
			protected Void call() {
				if (relatedSeries == null || relatedSeries.isEmpty()) {
					error = new DataException("Related series null or empty.");
					return null;
				}

				try {
					updateMessage("Preparing...");

					// result series
					combinedSeries = new VirtualSeries("Combined");

					// y data for combination
					CacheList<Double> data = new CacheList<>();
					// The accumulator has sheet.length() entries. A longer series makes data.get
					// fail, and a shorter one leaves the remaining entries at zero.
					for (int i = 0; i < sheet.length(); i++) {
						data.add(0d);
					}

					// fit parameters
					VirtualSeries firstSeries = relatedSeries.iterator().next();

					if (firstSeries.hasFitting()) {
						Fitting fit = new Fitting();
						fit.setFormula(firstSeries.getFitting().getFormula());
						fit.setConstants(firstSeries.getFitting().getConstants());
						Fitting.Parameter[] tmpPara = new Fitting.Parameter[firstSeries.getFitting().getParameters().length];
						for (int i = 0; i < tmpPara.length; i++) {
							// The parameters start at value 0 and error 0 and keep the first
							// series' symbols, so the accumulation below builds on zero.
							tmpPara[i] = new Fitting.Parameter(0d, 0d, firstSeries.getFitting().getParameters()[i].getSymbol());
						}
						fit.setParameters(tmpPara);
						fit.setDeviation(0d);
						fit.setGoodness(0d);
						fit.setWeighting(firstSeries.getFitting().getWeighting());

						combinedSeries.setFitting(fit);
					}

					int counter = 0;
					for (VirtualSeries series : relatedSeries) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, relatedSeries.size());
						updateMessage("Series " + (++counter) + " of " + relatedSeries.size() + "...");

						List<Double> yData = PersistencyMgr.getInstance().getSeries(sheet, series);

						// y data operation
						for (int j = 0; j < yData.size(); j++) {
							double previous = data.get(j);
							switch (type) {
								case ARITHMETIC_MEAN:
									// Each series adds y/n, so the result is the arithmetic mean.
									// For example, 4 and 6 with n = 2 give 2 + 3 = 5.
									data.set(j, previous + (yData.get(j) / relatedSeries.size()));
									break;
								case HARMONIC_MEAN:
									// Reciprocals are summed here and inverted after the loop. For
									// example, 4 and 6 give 1/8 + 1/12 = 5/24, and that inverts to
									// 4.8. A zero value gives infinity.
									data.set(j, previous + (1 / (yData.get(j) * relatedSeries.size())));
									break;
								case GEOMETRIC_MEAN:
									// The first series starts the product. For example, 4 and 6
									// give 2 * 6^0.5, which is about 4.899.
									data.set(j, (counter == 1 ? 1 : previous) * Math.pow(yData.get(j), 1d / relatedSeries.size()));
									break;
								case SUM:
									data.set(j, previous + yData.get(j));
									break;
								case DIFFERENCE:
									// The first series is the minuend, the others are subtracted.
									data.set(j, counter == 1 ? yData.get(j) : previous - yData.get(j));
									break;
								case PRODUCT:
									// The first series starts the result, as in the difference.
									// For example, the quotient of 12 and 3 gives 12, then 4.
									data.set(j, counter == 1 ? yData.get(j) : previous * yData.get(j));
									break;
								case QUOTIENT:
									data.set(j, counter == 1 ? yData.get(j) : previous / yData.get(j));
									break;
							}
						}

						// operation with fitting parameters
						if (firstSeries.hasFitting() && series.hasFitting() &&
								series.getFitting().getFormula().equals(firstSeries.getFitting().getFormula())) {
							double prevGoodness = combinedSeries.getFitting().getGoodness();
							double prevDeviation = combinedSeries.getFitting().getDeviation();
							double currGoodness = series.getFitting().getGoodness();
							double currDeviation = series.getFitting().getDeviation();
							// Goodness and deviation are always divided by the full number of
							// related series, even when fewer of them have a matching fitting.
							combinedSeries.getFitting().setGoodness(prevGoodness + (currGoodness / relatedSeries.size()));
							combinedSeries.getFitting().setDeviation(prevDeviation + (currDeviation / relatedSeries.size()));

							// parameters
							Fitting.Parameter[] tmpPara = combinedSeries.getFitting().getParameters();
							switch (type) {
								case ARITHMETIC_MEAN:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(tmpPara[i].getValue() + (series.getFitting().getParameters()[i].getValue() / relatedSeries.size()));
									}
									break;
								case HARMONIC_MEAN:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(tmpPara[i].getValue() + (1 / (series.getFitting().getParameters()[i].getValue() * relatedSeries.size())));
									}
									break;
								case GEOMETRIC_MEAN:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue((series == firstSeries ? 1 : tmpPara[i].getValue()) * Math.pow(series.getFitting().getParameters()[i].getValue(), 1d / relatedSeries.size()));
									}
									break;
								case SUM:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(tmpPara[i].getValue() + series.getFitting().getParameters()[i].getValue());
									}
									break;
								case DIFFERENCE:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(series == firstSeries ? series.getFitting().getParameters()[i].getValue() : tmpPara[i].getValue() - series.getFitting().getParameters()[i].getValue());
									}
									break;
								case PRODUCT:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(series == firstSeries ? series.getFitting().getParameters()[i].getValue() : tmpPara[i].getValue() * series.getFitting().getParameters()[i].getValue());
									}
									break;
								case QUOTIENT:
									for (int i = 0; i < tmpPara.length; i++) {
										tmpPara[i].setValue(series == firstSeries ? series.getFitting().getParameters()[i].getValue() : tmpPara[i].getValue() / series.getFitting().getParameters()[i].getValue());
									}
									break;
							}
						}
					}

					// harmonic mean finishing
					if (type == HARMONIC_MEAN) {
						for (int i = 0; i < data.size(); i++) {
							data.set(i, 1 / data.get(i));
						}
						if (combinedSeries.hasFitting()) {
							for (Fitting.Parameter parameter : combinedSeries.getFitting().getParameters()) {
								parameter.setValue(1 / parameter.getValue());
							}
						}
					}

					// meta data
					FormulaUtils.createSeriesMeta(combinedSeries, data);
					PersistencyMgr.getInstance().updateSeries(sheet, combinedSeries, data);
				} catch (Exception ex) {
					error = ex;
				}

				return null;
			}

			@Override
			protected void done() {

				Platform.runLater(() -> {
					if (error == null) {
						sheet.add(combinedSeries);
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Combining series successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while combining series.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "An error occurred while combining series.", error);
						}
					}
				});
			}
		};
	}

	//////////////////////////// LMA ///////////////////////////////

	private double[] createLmaWeights(int start, int end, int size) {

		double weights[] = new double[size];
		if (end < start) { // swap
			int tmp = end;
			end = start;
			start = tmp;
		}
		// With start 0 and end equal to size, every weight is 1. Otherwise only the indices from
		// start up to end, excluding end, get 1. For example, start 5, end 2 and size 8 are
		// swapped to 2..5, which weights indices 2, 3 and 4. An end past the series (the sheet's
		// length on a shorter series) stops at its last point.
		end = Math.min(end, size);
		if (start == 0 && end == size) {
			Arrays.fill(weights, 1);
		} else {
			Arrays.fill(weights, 0);
			for (int i = start; i < end; i++) {
				weights[i] = 1;
			}
		}
		return weights;
	}

	/**
	 * Fits all data in the sheet using LMA and the specified data.
	 * @param sheet Sheet holding the series
	 * @param formula Equation to use for fitting
	 * @param constants Constant parameters
	 * @param parameters Initial parameters
	 * @param weights Start and end index of the weighted range per series
	 * @return Fitting task
	 */
	public CancelableTask plotFittings(final Sheet sheet, final LMAFormulaAdapter formula, final double[] constants, final double[] parameters, final int[][] weights) {

		return new CancelableTask() {

			private Exception error = null;

			@Override
			protected Void call() {
				try {
					formula.setConstants(constants);
					double[][] plotPoints = new double[2][];

					for (int i = 0; i < sheet.size(); i++) {
						if (isCancelled()) {
							return null;
						}

						final VirtualSeries series = sheet.get(i);

						updateProgress(i + 1, sheet.size());
						updateMessage("Series " + (i + 1) + " to " + sheet.size() + "...");

						// weighted range
						final int w1 = weights[0][i];
						final int w2 = weights[1][i];

						// fit data
						plotPoints[0] = FormulaUtils.getXYArray(sheet.getXValues(0, series.size()));
						plotPoints[1] = FormulaUtils.getXYArray(PersistencyMgr.getInstance().getSeries(sheet, series));

						// copy base arrays (!)
						final double[] plotParameters = Arrays.copyOf(parameters, parameters.length);
						final double[] plotWeights = createLmaWeights(w1, w2, series.size());

						final LMA lma = new LMA(formula, plotParameters, plotPoints, plotWeights);
						// The results are applied to the series on the FX thread. An exception
						// thrown there is stored in error, but only if it happens before done()
						// reads error.
						lma.fit();
						Platform.runLater(() -> {
							try {
								// update fitting
								Fitting.Constant[] fitConstants = new Fitting.Constant[constants.length];
								for (int c = 0; c < fitConstants.length; c++) {
									fitConstants[c] = new Fitting.Constant(constants[c], formula.getConstantNames()[c]);
								}
								Fitting.Parameter[] fitParameters = new Fitting.Parameter[parameters.length];
								for (int c = 0; c < fitParameters.length; c++) {
									fitParameters[c] = new Fitting.Parameter(lma.parameters[c], lma.getStandardErrorsOfParameters()[c], formula.getParameterNames()[c]);
								}
								series.getFitting().setFormula(formula.getExpression());
								series.getFitting().setConstants(fitConstants);
								series.getFitting().setParameters(fitParameters);
								series.getFitting().setGoodness(lma.chi2Goodness());
								series.getFitting().setDeviation(lma.getMeanRelativeError());
								series.getFitting().setWeighting(w1, w2);
							}
							catch (Exception e) {
								error = e;
							}
						});
					}
					return null;
				} catch (Exception ex) {
					error = ex;
				}
				return null;
			}

			@Override
			public void done() {
				// gui operations must happen on the FX Application thread
				Platform.runLater(() -> {
					if (error == null) {
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							GuiMgr.getInstance().refreshColumns(sheet);
							GuiMgr.getInstance().refreshChart(sheet);
							GuiMgr.getInstance().refreshHeatmaps();
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Plotting fits successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while plotting fits.");
						if (uiCalls) {
							GuiMgr.getInstance().refreshColumns(sheet);
							GuiMgr.getInstance().refreshChart(sheet);
							GuiMgr.getInstance().refreshHeatmaps();
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(),
									"An error occurred while plotting fits.\nTry different starting values or equations.\n\nThe manual contains more information on stock formulas.", error);
						}
					}
				});
			}
		};
	}

	private void fitValueIntoClass(List<Histogram.Class> classes, final double value) {
		for (Histogram.Class clazz : classes) {
			// The lower bound is inclusive and the upper exclusive, so a value lying exactly on a
			// class edge counts in the class above it. A value outside every class is dropped
			// without notice.
			if (value >= clazz.getLower() && value < clazz.getUpper()) {
				clazz.incCount();
				return;
			}
		}
	}

	/**
	 * Plots a histogram from the specified parameters.
	 * @param sheet Sheet to analyse
	 * @param lowerBound Histogram left boundary
	 * @param upperBound Histogram right boundary
	 * @param classCount Amount of classes
	 * @param property Parameter to use for the histogram
	 * @param parameter Optional parameter
	 * @param expression Optional equation for fitted parameters
	 * @param ignore Ignores points out of bounds
	 * @return Histogram task
	 */
	public CancelableTask plotHistogram(final Sheet sheet, final double lowerBound, final double upperBound, final int classCount,
			final int property, final String parameter, final String expression, final boolean ignore) {

		return new CancelableTask() {

			private Exception error = null;
			private Histogram histogram;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");

					//// CREATE HISTO CLASSES \\\\
					List<Histogram.Class> classes = new ArrayList<>();
					// width of a single class
					final double deltaBound = (upperBound - lowerBound) / classCount;
					// The open-ended outer classes are added first and last, so the list stays
					// ordered from low to high.
					if (!ignore) { // for class -∞ to lower
						classes.add(new Histogram.Class(Double.NEGATIVE_INFINITY, lowerBound));
					}
					for (int i = 0; i < classCount && !isCancelled(); i++) {
						classes.add(new Histogram.Class(lowerBound + deltaBound * i, lowerBound + deltaBound * (i + 1)));
					}
					if (!ignore) { // for class upper to +∞
						classes.add(new Histogram.Class(upperBound, Double.POSITIVE_INFINITY));
					}

					//// FITTING IN VALUES \\\\
					int counter = 0;
					for (VirtualSeries series : sheet) {
						if (isCancelled()) {
							return null;
						}

						updateProgress(counter + 1, sheet.size());
						updateMessage("Series " + (++counter) + " of " + sheet.size() + "...");

						switch (property) {
							// static data of series
							case HISTOGRAM_MIN:
								fitValueIntoClass(classes, series.getMinimum());
								break;
							case HISTOGRAM_MAX:
								fitValueIntoClass(classes, series.getMaximum());
								break;
							case HISTOGRAM_RANGE:
								fitValueIntoClass(classes, series.getYRange());
								break;
							case HISTOGRAM_AVG:
								fitValueIntoClass(classes, series.getAverage());
								break;
							case HISTOGRAM_DEV:
								fitValueIntoClass(classes, series.getDeviation());
								break;
							case HISTOGRAM_LENGTH:
								fitValueIntoClass(classes, series.size());
								break;
							// fitting parameter
							case HISTOGRAM_FIT:
								if (series.hasFitting() && FormulaUtils.match(series.getFitting().getFormula(), expression)) {
									// same formula is important to be able to compare fittings
									switch (parameter) {
										// check goodness and deviation
										case "deviation":
											fitValueIntoClass(classes, series.getFitting().getDeviation());
											break;
										case "goodness":
											fitValueIntoClass(classes, series.getFitting().getGoodness());
											break;
										case "weight start":
											fitValueIntoClass(classes, series.getFitting().getWeighting()[0]);
											break;
										case "weight end":
											fitValueIntoClass(classes, series.getFitting().getWeighting()[1]);
											break;
										default: // any parameter
											Fitting.Parameter[] fitParas = series.getFitting().getParameters();
											for (Fitting.Parameter para : fitParas) {
												if (para.getSymbol().equals(parameter)) {
													fitValueIntoClass(classes, para.getValue());
													break;
												}
											}
									}
								}
								break;
						}
					}
					// A histogram is created even when no series fell into any class.
					histogram = new Histogram(classes, "Default Histogram", parameter);
				} catch (Exception ex) {
					error = ex;
				}
				return null;
			}

			@Override
			public void done() {
				// gui operations must happen on the FX Application thread
				Platform.runLater(() -> {
					if (error == null) {
						sheet.getHistograms().add(histogram);
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Plotting histogram successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while plotting histogram.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "An error occurred while plotting histogram.", error);
						}
					}
				});
			}
		};
	}

	/**
	 * Plots the mean from the specified parameters.
	 * @param sheet Sheet to analyse
	 * @param type Mean type
	 * @return Mean task
	 */
	public CancelableTask plotMean(final Sheet sheet, final int type) {

		return new CancelableTask() {

			private Exception error = null;
			private Mean mean;

			@Override
			protected Void call() {
				try {
					updateMessage("Preparing...");

					//// MEAN VALUE \\\\
					List<Double> data = new ArrayList<>();
					List<Double> deviation = new ArrayList<>();
					// Both lists have sheet.length() entries. A series longer than that makes
					// data.get fail in the loops below.
					// The geometric mean is a product and starts from 1.
					for (int i = 0; i < sheet.length(); i++) {
						data.add(type == GEOMETRIC_MEAN ? 1d : 0d);
					}
					for (int i = 0; i < sheet.length(); i++) {
						deviation.add(0d);
					}

					for (int i = 0; i < sheet.size() && !isCancelled(); i++) {
						updateProgress(i + 1, sheet.size());
						updateMessage("Mean of Series " + (i + 1) + " of " + sheet.size() + "...");

						// assume every series has same length
						List<Double> yData = PersistencyMgr.getInstance().getSeries(sheet, sheet.get(i));

						// y data operation
						for (int j = 0; j < yData.size(); j++) {
							double previous = data.get(j);
							switch (type) {
								case ARITHMETIC_MEAN:
									data.set(j, previous + (yData.get(j) / sheet.size()));
									break;
								case HARMONIC_MEAN:
									// Reciprocals are summed here and inverted after the loop, as
									// in combineSeries.
									data.set(j, previous + (1 / (yData.get(j) * sheet.size())));
									break;
								case GEOMETRIC_MEAN:
									data.set(j, previous * Math.pow(yData.get(j), 1d / sheet.size()));
									break;
							}
						}
					}

					// harmonic mean
					if (type == HARMONIC_MEAN) {
						for (int i = 0; i < data.size(); i++) {
							data.set(i, 1 / data.get(i));
						}
					}

					//// DEVIATION \\\\
					for (int i = 0; i < sheet.size() && !isCancelled(); i++) {
						updateProgress(i + 1, sheet.size());
						updateMessage("Deviation of Series " + (i + 1) + " of " + sheet.size() + "...");

						// assume every series has same length
						List<Double> yData = PersistencyMgr.getInstance().getSeries(sheet, sheet.get(i));

						// calculate deviation
						for (int j = 0; j < yData.size(); j++) {
							final double previous = deviation.get(j);
							// Deviation is the mean absolute difference from the mean, point by
							// point. For example, 4 and 6 around a mean of 5 give (1 + 1) / 2 = 1.
							deviation.set(j, previous + (Math.abs(data.get(j) - yData.get(j)) / sheet.size()));
						}
					}

					final String typeString;
					switch (type) {
						case ARITHMETIC_MEAN:
							typeString = "Arithmetic Mean";
							break;
						case HARMONIC_MEAN:
							typeString = "Harmonic Mean";
							break;
						case GEOMETRIC_MEAN:
							typeString = "Geometric Mean";
							break;
						default:
							typeString = "Default Mean";
							break;
					}

					// The mean and its deviation have one entry per point index, not one per
					// series.
					mean = new Mean(data, 
							deviation,
							typeString);
				} catch (Exception ex) {
					error = ex;
				}
				return null;
			}

			@Override
			protected void done() {
				// gui operations must happen on the FX Application thread
				Platform.runLater(() -> {
					if (error == null) {
						sheet.getMeans().add(mean);
						PersistencyMgr.getInstance().saveProjectQuietly();
						if (uiCalls) {
							DialogUtils.showInformation(GuiMgr.getInstance().getMainStage(), "Plotting mean calculation successfully completed.");
						}
					}
					else {
						LOGGER.log(Level.SEVERE, "An error occurred while plotting mean calculation.");
						if (uiCalls) {
							DialogUtils.showException(GuiMgr.getInstance().getMainStage(), "An error occurred while plotting mean calculation.", error);
						}
					}
				});
			}
		};
	}
}
