/*
 * Holds the application's user settings as a string-keyed hash map of SettingItem values, with a
 * default for every key constant declared here. Writes go through put, which wraps a raw value in
 * a SettingItem. Reads go through the overridden get. It supplies a default when nothing is stored
 * and repairs a few stored values that can go stale: window position, fitting formula and current
 * directory. It then stores the result back, so each read leaves the key present in the map. A new
 * key needs both a constant here and a case in get, or reads of it return null until a value is
 * put.
 */
package de.talnoren.nanocalc.structure;

import de.talnoren.nanocalc.data.RecentFileSet;
import de.talnoren.nanocalc.math.LMAFormulaProvider;
import de.talnoren.nanocalc.math.stock.Linear;
import de.talnoren.nanocalc.util.NanocalcUtils;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;
import java.util.HashMap;

import javafx.scene.paint.Color;

/** A map representing all current user settings, indexed by plain strings. Each setting needs to be added to this
 * class as a reference. Missing values are replaced by their defaults on access. Every value put to this map must be
 * specifically retrievable by its index. */
public class SettingsMap extends HashMap<String, SettingItem> {
    
    /**
     * Fixes the identifier of the serialized form, since the map is Serializable through HashMap;
     * a stream written with a different identifier is rejected when read back into this class.
     */
    private static final long serialVersionUID = 20130618L;
    
    /**
     * Window size keys, read back as Double and defaulting to 1024 by 768 when absent.
     */
    public static final String MAIN_WIDTH = "main.width";
    public static final String MAIN_HEIGHT = "main.height";
    
    /**
     * Window position keys; get defaults both to 20 and clamps stored negatives to zero.
     */
    public static final String MAIN_X = "main.x";
    public static final String MAIN_Y = "main.y";
    
    /**
     * Import dialog keys. Step size and offset are kept as text ("0") rather than numbers, start
     * column and start line are Integer, and the x-axis and naming switches are Boolean.
     */
    public static final String IMPORT_SHEETNAME = "import.sheetname";
    public static final String IMPORT_SERIESNAME = "import.seriesname";
    public static final String IMPORT_STEPSIZE = "import.stepsize";
    public static final String IMPORT_OFFSET = "import.offset";
    public static final String IMPORT_X_QUANTITY = "import.x_quantity";
    public static final String IMPORT_X_UNIT = "import.x_unit";
    public static final String IMPORT_Y_QUANTITY = "import.y_quantity";
    public static final String IMPORT_Y_UNIT = "import.y_unit";
    public static final String IMPORT_COLUMN_SEPARATOR = "import.column_sep";
    public static final String IMPORT_DECIMAL_SEPARATOR = "import.decimal_sep";
    public static final String IMPORT_COLUMN_START = "import.column_start";
    public static final String IMPORT_LINE_START = "import.line_start";
    public static final String IMPORT_XAXIS = "import.xaxis";
    public static final String IMPORT_NAMING = "import.naming";
    
    /**
     * Key for the export encoding; its value is one of the two strings below, with the UTF-8 one
     * as default.
     */
    public static final String EXPORT_ENCODING = "export.encoding";
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String ENCODING_ANSI = "ANSI";
    
    public static final String DATA_VIEW_COUNT = "data.view_count";
    
    /**
     * Correlation keys. Lower, upper and custom point are text defaulting to "0", while sheet,
     * bounds, points, class and parameter are Integer defaulting to 0; copy sheet and equal names
     * default to true.
     */
    public static final String CORRELATION_SHEET = "correlation.sheet";
    public static final String CORRELATION_LOWER = "correlation.lower";
    public static final String CORRELATION_UPPER = "correlation.upper";
    public static final String CORRELATION_COPY_SHEET = "correlation.copy_sheet";
    public static final String CORRELATION_EQUAL_NAMES = "correlation.equal_names";
    public static final String CORRELATION_BOUNDS = "correlation.bounds";
    public static final String CORRELATION_POINTS = "correlation.points";
    public static final String CORRELATION_CUSTOM_POINT = "correlation.custom_point";
    public static final String CORRELATION_CLASS = "correlation.class";
    public static final String CORRELATION_PARAMETER = "correlation.parameter";
    
    /**
     * Fitting keys; the formula defaults to the expression of a Linear stock formula, and
     * constants and parameters default to empty string arrays.
     */
    public static final String FITTING_FORMULA = "fitting.formula";
    public static final String FITTING_CONSTANTS = "fitting.constants";
    public static final String FITTING_PARAMETERS = "fitting.parameters";
    public static final String FITTING_LMA_LAMBDA = "fitting.lma_lambda";
    public static final String FITTING_LMA_ACCURACY = "fitting.lma_accuracy";
    public static final String FITTING_LMA_ITERATIONS = "fitting.lma_iterations";
    /**
     * Weighting keys; threshold, interval and start are text defaulting to "0", and the weight-all
     * switch is a Boolean defaulting to false.
     */
    public static final String FITTING_WEIGHT_ALL = "fitting.weight_all";
    public static final String FITTING_WEIGHT_THRESHOLD = "fitting.weight_threshold";
    public static final String FITTING_WEIGHT_INTERVAL = "fitting.weight_interval";
    public static final String FITTING_WEIGHT_START = "fitting.weight_start";
    
    /**
     * Histogram keys; lower and upper bounds and count are text, with count defaulting to "1", and
     * class and parameter are Integer indexes.
     */
    public static final String HISTOGRAM_CLASS = "histogram.class";
    public static final String HISTOGRAM_PARAMETER = "histogram.parameter";
    public static final String HISTOGRAM_LOWER = "histogram.lower";
    public static final String HISTOGRAM_UPPER = "histogram.upper";
    public static final String HISTOGRAM_COUNT = "histogram.count";
    public static final String HISTOGRAM_IGNORE = "histogram.ignore";
    
    /**
     * Filter keys; class, parameter and comparator are Integer indexes, the value is text, and
     * keep-selected is a Boolean.
     */
    public static final String FILTER_CLASS = "filter.class";
    public static final String FILTER_PARAMETER = "filter.parameter";
    public static final String FILTER_COMPARATOR = "filter.comparator";
    public static final String FILTER_VALUE = "filter.value";
    public static final String FILTER_KEEP_SELECTED = "filter.keep_selected";
    
    /**
     * Chart keys; the CHART_SHAPE_STYLES default is built from CHART_SHAPE_SIZE, so reading the
     * styles while both are absent also stores the size.
     */
    public static final String CHART_SERIES_LIMIT = "chart.series_limit";
    public static final String CHART_NODE_LIMIT = "chart.node_limit";
    public static final String CHART_SINGLE_SERIES = "chart.single_series";
    public static final String CHART_LEGEND = "chart.legend";
    public static final String CHART_LINE_STYLES = "chart.line_styles";
    public static final String CHART_SHAPE_STYLES = "chart.shape_styles";
    public static final String CHART_COLORS = "chart.colors";
    public static final String CHART_SHAPES = "chart.shapes";
    public static final String CHART_SHAPE_SIZE = "chart.shape_size";
    
    /**
     * Heat chart keys, defaulting to 100 rows and columns, a maximum intensity of 20 and an opaque
     * red color.
     */
    public static final String HEATCHART_ROWS = "heatchart.rows";
    public static final String HEATCHART_COLUMNS = "heatchart.columns";
    public static final String HEATCHART_COLOR = "heatchart.color";
    public static final String HEATCHART_MAX_INTENSITY = "heatchart.max_intensity";
    
    public static final String HISTOGRAM_COLOR = "histogram.color";
    
    /**
     * File keys; FILES_MODE holds one of the FILEMODE codes below as an Integer, and both file
     * lists default to separate empty RecentFileSet instances.
     */
    public static final String FILES_CURRENT_DIR = "files.current_dir";
    public static final String FILES_LIST = "files.list";
    public static final String FILES_PROJECTS = "files.projects";
    public static final String FILES_MODE = "files.mode";
    
    /**
     * Codes stored under FILES_MODE; FILEMODE_ALL is the default.
     */
    public static final int FILEMODE_ALL = 0;
    public static final int FILEMODE_PROJECTS = 1;
    public static final int FILEMODE_OTHERS = 2;
    
    public static final String UI_PATHTITLE = "ui.pathtitle";
    public static final String UI_OPTIONS_WIDTH = "ui.options_width";
    public static final String UI_OPTIONS_HEIGHT = "ui.options_height";
    public static final String UI_INFO_PANEL = "ui.info_panel";
    
    /**
     * Table column switches, all Boolean; id, size, range, constants, weighting and goodness are
     * off by default and the other eight are on.
     */
    public static final String TABLE_COLUMN_ID = "table_column.id";
    public static final String TABLE_COLUMN_NAME = "table_column.name";
    public static final String TABLE_COLUMN_SIZE = "table_column.size";
    public static final String TABLE_COLUMN_MIN = "table_column.minimum";
    public static final String TABLE_COLUMN_MAX = "table_column.maximum";
    public static final String TABLE_COLUMN_RANGE = "table_column.range";
    public static final String TABLE_COLUMN_AVG = "table_column.average";
    public static final String TABLE_COLUMN_DEV = "table_column.deviation";
    public static final String TABLE_COLUMN_FORMULA = "table_column.fit_formula";
    public static final String TABLE_COLUMN_CONSTANTS = "table_column.fit_constants";
    public static final String TABLE_COLUMN_PARAMETERS = "table_column.fit_parameters";
    public static final String TABLE_COLUMN_WEIGHTING = "table_column.fit_weighting";
    public static final String TABLE_COLUMN_GOODNESS = "table_column.fit_goodness";
    public static final String TABLE_COLUMN_FDEV = "table_column.fit_deviation";
    
    /**
     * VERSION defaults to 0.0.0 when none is stored; the cache size defaults to 20000.
     */
    public static final String VERSION = "version";
    public static final String CACHE_SIZE = "cache.size";
    
    public static final String LICENSE_ACCEPTED = "license_accepted";
    
    /**
     * Update keys; UPDATES_CHECK_TYPE holds a CHECK_TYPE code and UPDATES_INTERVAL an INTERVAL
     * code, both as Integer, and the last check is a Long defaulting to 0.
     */
    public static final String UPDATES_CHECK = "updates.check";
    public static final String UPDATES_PERFORMED = "updates.performed";
    public static final String UPDATES_CHECK_TYPE = "updates.check_type";
    public static final String UPDATES_LAST_CHECK = "updates.last_check";
    public static final String UPDATES_INTERVAL = "updates.interval";
    
    /**
     * Codes stored under UPDATES_CHECK_TYPE; CHECK_TYPE_ASK is the default.
     */
    public static final int CHECK_TYPE_ASK = 0;
    public static final int CHECK_TYPE_DOWNLOAD = 1;
    
    /**
     * Codes stored under UPDATES_INTERVAL; INTERVAL_IMMEDIATE is the default.
     */
    public static final int INTERVAL_IMMEDIATE = 0;
    public static final int INTERVAL_THREE_DAYS = 1;
    public static final int INTERVAL_WEEK = 2;
    public static final int INTERVAL_TWO_WEEKS = 3;
    
    /** Wraps the given value in a setting item before storing it. */
    public SettingItem put(String key, Object o) {
        // Returns the item previously stored under the key, or null if there was none. Overloads
        // are chosen at compile time: an argument whose static type is SettingItem picks the
        // inherited put and is stored unwrapped, while one typed Object, even if it is a
        // SettingItem, comes here and is wrapped again.
        return super.put(key, new SettingItem(o));
    }
    
    /**
     * Returns the stored item after correction, or a default, and on normal return stores the
     * result under the key. The key must be a non-null String. After the map lookup, the switch on
     * (String) key throws ClassCastException for other types and NullPointerException for null.
     */
    @Override
    public SettingItem get(Object key) {
        SettingItem item = super.get(key);
        // Nothing stored: a fresh default is built per key. A key with no case leaves item null,
        // and that null is then stored and returned, so containsKey turns true while get still
        // yields null.
        if (item == null) {
            switch((String) key) {
                case MAIN_WIDTH:
                    item = new SettingItem(Double.valueOf(1024));
                    break;
                case MAIN_HEIGHT:
                    item = new SettingItem(Double.valueOf(768));
                    break;
                case MAIN_X:
                case MAIN_Y:
                    item = new SettingItem(Double.valueOf(20));
                    break;
                case IMPORT_SHEETNAME:
                case IMPORT_SERIESNAME:
                    item = new SettingItem("");
                    break;
                case IMPORT_STEPSIZE:
                case IMPORT_OFFSET:
                    item = new SettingItem("0");
                    break;
                case IMPORT_X_QUANTITY:
                    item = new SettingItem(NanocalcUtils.Quantity.LENGTH);
                    break;
                case IMPORT_Y_QUANTITY:
                    item = new SettingItem(NanocalcUtils.Quantity.TIME);
                    break;
                case IMPORT_X_UNIT:
                    item = new SettingItem(NanocalcUtils.Unit.METERS);
                    break;
                case IMPORT_Y_UNIT:
                    item = new SettingItem(NanocalcUtils.Unit.SECONDS);
                    break;
                case IMPORT_COLUMN_SEPARATOR:
                    item = new SettingItem(NanocalcUtils.Separator.TAB);
                    break;
                case IMPORT_DECIMAL_SEPARATOR:
                    item = new SettingItem(NanocalcUtils.Separator.PERIOD);
                    break;
                case IMPORT_COLUMN_START:
                case IMPORT_LINE_START:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case IMPORT_XAXIS:
                case IMPORT_NAMING:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case EXPORT_ENCODING:
                    item = new SettingItem(ENCODING_UTF8);
                    break;
                case DATA_VIEW_COUNT:
                    item = new SettingItem(Integer.valueOf(10));
                    break;
                case CORRELATION_SHEET:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case CORRELATION_LOWER:
                case CORRELATION_UPPER:
                case CORRELATION_CUSTOM_POINT:
                    item = new SettingItem("0");
                    break;
                case CORRELATION_COPY_SHEET:
                case CORRELATION_EQUAL_NAMES:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case CORRELATION_BOUNDS:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case CORRELATION_POINTS:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case CORRELATION_CLASS:
                case CORRELATION_PARAMETER:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case FITTING_FORMULA:
                    // Same value the repair branch falls back to, so a missing formula and a
                    // rejected one both end at the linear expression.
                    item = new SettingItem((new Linear()).getExpression());
                    break;
                case FITTING_CONSTANTS:
                case FITTING_PARAMETERS:
                    // Empty arrays rather than null, so a missing setting reads as zero entries.
                    item = new SettingItem(new String[0]);
                    break;
                // the fitter's own values
                case FITTING_LMA_ACCURACY:
                    item = new SettingItem(Double.valueOf(1e-12));
                    break;
                case FITTING_LMA_ITERATIONS:
                    item = new SettingItem(Integer.valueOf(1000));
                    break;
                case FITTING_LMA_LAMBDA:
                    item = new SettingItem(Double.valueOf(0.001));
                    break;
                case FITTING_WEIGHT_ALL:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case FITTING_WEIGHT_INTERVAL:
                case FITTING_WEIGHT_START:
                case FITTING_WEIGHT_THRESHOLD:
                    item = new SettingItem("0");
                    break;
                case HISTOGRAM_CLASS:
                case HISTOGRAM_PARAMETER:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case HISTOGRAM_LOWER:
                case HISTOGRAM_UPPER:
                    item = new SettingItem("0");
                    break;
                case HISTOGRAM_COUNT:
                    item = new SettingItem("1");
                    break;
                case HISTOGRAM_IGNORE:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case FILTER_CLASS:
                case FILTER_PARAMETER:
                case FILTER_COMPARATOR:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case FILTER_VALUE:
                    item = new SettingItem("0");
                    break;
                case FILTER_KEEP_SELECTED:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case CHART_SERIES_LIMIT:
                    item = new SettingItem(Integer.valueOf(100));
                    break;
                case CHART_NODE_LIMIT:
                    item = new SettingItem(Integer.valueOf(250));
                    break;
                case CHART_SINGLE_SERIES:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case CHART_LEGEND:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case CHART_SHAPES:
                    // Five flags with the first three set; the array is built anew on each miss,
                    // but once stored back, later reads return that same stored item.
                    item = new SettingItem(new Boolean[] { 
                        true, true, true, false, false
                    });
                    break;
                case CHART_COLORS:
                    // Ten flags with the first eight set.
                    item = new SettingItem(new Boolean[] { 
                        true, true, true, true, true, true, true, true, false, false
                    });
                    break;
                case CHART_SHAPE_STYLES:
                    // One entry per index of a product-sized array: with, say, 4 color styles and
                    // 3 shape styles there are 12 entries, and i = 7 joins color 7 % 4 = 3 with
                    // shape 7 % 3 = 1. Each pair occurs exactly once only when the two lengths
                    // share no factor above 1; otherwise some pairs repeat and others never
                    // appear.
                    String[] styles = new String[GuiUtils.DEFAULT_COLOR_STYLES.length * GuiUtils.DEFAULT_SHAPE_STYLES.length];
                    // Each style ends with a padding taken from the string form of the
                    // CHART_SHAPE_SIZE item. The nested get stores that key's default of 5 if it
                    // is absent, so later iterations reuse the stored item.
                    for (int i = 0; i < styles.length; i++)
                        styles[i] = GuiUtils.DEFAULT_COLOR_STYLES[i % GuiUtils.DEFAULT_COLOR_STYLES.length] + 
                                GuiUtils.DEFAULT_SHAPE_STYLES[i % GuiUtils.DEFAULT_SHAPE_STYLES.length] + 
                                "-fx-padding: " + get(CHART_SHAPE_SIZE) + "px;";
                    item = new SettingItem(styles);
                    break;
                case CHART_LINE_STYLES:
                    // Wraps GuiUtils' array directly rather than building a new one here.
                    item = new SettingItem(GuiUtils.DEFAULT_LINE_STYLES);
                    break;
                case CHART_SHAPE_SIZE:
                    item = new SettingItem(Integer.valueOf(5));
                    break;
                case HEATCHART_COLUMNS:
                case HEATCHART_ROWS:
                    item = new SettingItem(Integer.valueOf(100));
                    break;
                case HEATCHART_MAX_INTENSITY:
                    item = new SettingItem(Integer.valueOf(20));
                    break;
                case HEATCHART_COLOR:
                    // JavaFX color components are red, green, blue and opacity in the range 0 to
                    // 1, so this is fully opaque red.
                    item = new SettingItem(new Color(1, 0, 0, 1));
                    break;
                case HISTOGRAM_COLOR:
                    item = new SettingItem(Integer.valueOf(0));
                    break;
                case FILES_CURRENT_DIR:
                    // The same home directory the current-directory repair below falls back to.
                    item = new SettingItem(new File(System.getProperty("user.home")));
                    break;
                case FILES_LIST:
                case FILES_PROJECTS:
                    item = new SettingItem(new RecentFileSet());
                    break;
                case FILES_MODE:
                    item = new SettingItem(Integer.valueOf(FILEMODE_ALL));
                    break;
                case UI_PATHTITLE:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case UI_OPTIONS_WIDTH:
                    item = new SettingItem(Double.valueOf(733.15));
                    break;
                case UI_OPTIONS_HEIGHT:
                    item = new SettingItem(Double.valueOf(733.15));
                    break;
                case UI_INFO_PANEL:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case TABLE_COLUMN_ID:
                case TABLE_COLUMN_SIZE:
                case TABLE_COLUMN_RANGE:
                case TABLE_COLUMN_CONSTANTS:
                case TABLE_COLUMN_WEIGHTING:
                case TABLE_COLUMN_GOODNESS:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case TABLE_COLUMN_NAME:
                case TABLE_COLUMN_MIN:
                case TABLE_COLUMN_MAX:
                case TABLE_COLUMN_AVG:
                case TABLE_COLUMN_DEV:
                case TABLE_COLUMN_FORMULA:
                case TABLE_COLUMN_PARAMETERS:
                case TABLE_COLUMN_FDEV:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case VERSION:
                    item = new SettingItem(new NanocalcUtils.Version(0, 0, 0));
                    break;
                case CACHE_SIZE:
                    item = new SettingItem(Integer.valueOf(20000));
                    break;
                case LICENSE_ACCEPTED:
                    item = new SettingItem(Boolean.valueOf(false));
                    break;
                case UPDATES_CHECK:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case UPDATES_PERFORMED:
                    item = new SettingItem(Boolean.valueOf(true));
                    break;
                case UPDATES_LAST_CHECK:
                    item = new SettingItem(Long.valueOf(0));
                    break;
                case UPDATES_CHECK_TYPE:
                    item = new SettingItem(Integer.valueOf(CHECK_TYPE_ASK));
                    break;
                case UPDATES_INTERVAL:
                    item = new SettingItem(Integer.valueOf(INTERVAL_IMMEDIATE));
                    break;
            }
        } else {
            // correct stored values that are no longer valid
            switch((String) key) {
                // Negative coordinates are clamped to 0: a stored -15.0 becomes 0.0 and 30.0 stays
                // 30.0. The result is rewrapped as a Double in a new item.
                case MAIN_X:
                case MAIN_Y:
                    item = new SettingItem(Double.valueOf(item.toDouble() < 0 ? 0 : item.toDouble()));
                    break;
                // The lookup only validates the text, and the formula it returns is discarded.
                // Only an IllegalArgumentException triggers the fallback to the linear expression;
                // any other exception leaves get without storing anything.
                case FITTING_FORMULA:
                    try {
                        LMAFormulaProvider.getStockOrCustom(item.toString());
                    } catch (IllegalArgumentException ex) {
                        item = new SettingItem((new Linear()).getExpression());
                    }
                    break;
                // Normalizes the path to an existing directory. An existing file is replaced by
                // its parent. A missing path climbs its parents until one exists, so a missing
                // /data/a/b with /data present yields /data. When no ancestor exists, as for a
                // relative name with no parent, the user's home is used.
                case FILES_CURRENT_DIR:
                    File file = item.toFile();
                    if (file.exists()) {
                        if (file.isFile()) file = file.getParentFile();
                    } else {
                        // The do-while steps up at least once, since the path itself is already
                        // known not to exist.
                        do { file = file.getParentFile(); } while (file != null && !file.exists());
                        if (file == null) file = new File(System.getProperty("user.home"));
                    }
                    item = new SettingItem(file);
                    break;
            }
        } 
        // Writes back whatever was chosen, so a default is created once and a repair persists.
        // Because item is typed SettingItem, this call resolves to the inherited put and stores
        // the item without wrapping it again.
        put((String) key, item);
        return item;
    }
}
