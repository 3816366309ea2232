/*
 * Gathers shared helpers: a package logger that writes to rotating files in the log directory, CSV
 * column counting, chart style strings built from settings, wiring that refreshes a chart on table
 * selection, and number parsing with a chosen decimal separator. It also defines the Separator,
 * Unit and Quantity enums, where each Quantity lists its allowed Units and Separator supplies
 * characters to the CSV builders. A comparable Version triple parses and orders dotted version
 * strings. The style helpers read settings from the DataMgr singleton on every call, so a changed
 * setting takes effect on the next call. The file handler is attached once, when the class is
 * first initialised.
 */
package de.talnoren.nanocalc.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.talnoren.nanocalc.data.DataMgr;
import de.talnoren.nanocalc.gui.chart.SeriesChart;
import de.talnoren.util.gui.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

public class NanocalcUtils
{
    /**
     * Named after the package root, so loggers with child names forward their records to it by
     * default and also reach the file handler added below.
     */
    public static final Logger LOGGER = Logger.getLogger("de.talnoren.nanocalc");
    /**
     * Comma and period are not among these, so this list never overlaps STD_DECIMAL_SEPARATORS.
     */
    public static final Separator[] STD_COLUMN_SEPARATORS =
    {Separator.TAB, Separator.SPACE, Separator.SEMICOLON, Separator.SLASH, Separator.BACKSLASH};
    public static final Separator[] STD_DECIMAL_SEPARATORS =
    {Separator.COMMA, Separator.PERIOD};

    static
    {
        try
        {
            // Each log file is capped at 24 << 10 = 24576 bytes and the handler rotates through at
            // most 64 files; if the handler cannot be created, LOGGER keeps only its other
            // handlers.
            LOGGER.addHandler(new FileHandler(DataMgr.LOG.getAbsolutePath()
                                              + File.separator
                                              + "log", 24 << 10, 64));
        }
        catch(IOException e)
        {}
    }
    
    /**
     * Returns the greatest number of fields any line splits into, or 0 when no lines are given.
     * String.split drops trailing empty fields, so with ';' the line "a;b;;" counts 2, while an
     * empty line counts 1.
     */
    public static int getLongestColumnLine(char separator, String... lines)
    {
        int max = 0;
        for(String line : lines)
        {
            // the separator is a literal character, not a regular expression
            max = Math.max(max,
                           line.split(Pattern.quote(String.valueOf(separator))).length);
        }
        
        return max;
    }
    
    /**
     * Picks a shape style from the chart.shape_styles setting, cycling by index: with three
     * styles, index 5 gives styles[2]. The index must be non-negative, since a negative remainder
     * is not a valid array index, and the setting must hold a non-empty String array.
     */
    public static String getSymbolStyle(int index)
    {
        String[] styles = (String[]) DataMgr.getInstance().getSettings()
                .get("chart.shape_styles").get();
        
        return styles[index % styles.length];
    }
    
    /**
     * Same cycling as getSymbolStyle, over the chart.line_styles setting.
     */
    public static String getLineStyle(int index)
    {
        String[] styles = (String[]) DataMgr.getInstance().getSettings()
                .get("chart.line_styles").get();
        
        return styles[index % styles.length];
    }
    
    /**
     * Builds inline JavaFX CSS with two background layers, the outer one made 30% darker by
     * derive() and the inner one in the plain color inset by 1px, so the darker layer shows as a
     * 1px border. Padding comes from chart.shape_size in its string form, followed by px.
     */
    public static String getColoredStyle(Color color)
    {
        StringBuilder s = new StringBuilder();
        s.append("-fx-background-color: ")
            .append("derive(")
                .append(GuiUtils.colorToHexString(color))
                .append(", -30%)")
            .append(", ")
            .append(GuiUtils.colorToHexString(color))
            .append("; ");
        s.append("-fx-background-insets: 0, 1; ");
        s.append("-fx-background-radius: .5em; ");
        s.append("-fx-padding: ")
            .append(DataMgr.getInstance().getSettings().get("chart.shape_size"))
            .append("px;");
        
        return s.toString();
    }
    
    public static void linkTableToChart(TableView table, SeriesChart chart)
    {
        // The cast selects the addListener overload taking an InvalidationListener; a one-argument
        // lambda alone would also match ListChangeListener and the call would be ambiguous.
        table.getSelectionModel().getSelectedItems()
            .addListener((InvalidationListener) observable -> {
                chart.refresh();
            });
    }
    
    /**
     * Parses the field's current text; a ParseException passes straight to the caller.
     */
    public static Number toNumber(TextField tf) throws ParseException
    {
        return toNumber(tf.getText());
    }
    
    public static Number toNumber(TextField tf, char decimalSeparator)
            throws ParseException
    {
        return toNumber(tf.getText(), decimalSeparator);
    }
    
    /**
     * All text parsing here goes through a new GuiUtils.NanocalcFormat instance per call.
     */
    public static Number toNumber(String s) throws ParseException
    {
        return new GuiUtils.NanocalcFormat().parse(s);
    }
    
    public static Number toNumber(String s, char decimalSeparator)
            throws ParseException
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        
        // Only '.' and ',' are handled: each becomes the decimal separator and the other the
        // grouping separator, so with ',' the text "1.234,5" is parsed with a comma decimal and a
        // period grouping. Any other character leaves the default-locale symbols unchanged.
        if(decimalSeparator == '.')
        {
            dfs.setDecimalSeparator(decimalSeparator);
            dfs.setGroupingSeparator(',');
        }
        else if(decimalSeparator == ',')
        {
            dfs.setDecimalSeparator(decimalSeparator);
            dfs.setGroupingSeparator('.');
        }
        
        return new GuiUtils.NanocalcFormat().parse(s, dfs);
    }
    
    /**
     * Pairs each separator character with a display label; toString returns the label, so anything
     * showing a value through toString shows the label instead of the constant name.
     */
    public enum Separator
    {
        /**
         * NEWLINE is labelled Default and appears in neither standard array above.
         */
        NEWLINE('\n', "Default"),
        TAB('\t', "Tab"),
        SPACE(' ', "Space"),
        SEMICOLON(';', "Semicolon (;)"),
        SLASH('/', "Slash (/)"),
        BACKSLASH('\\', "Backslash (\\)"),
        COMMA(',', "Comma (,)"),
        PERIOD('.', "Period (.)");
        private String name;
        private char character;
        
        Separator(char character, String name)
        {
            this.name = name;
            this.character = character;
        }
        
        public char getChar()
        {
            return this.character;
        }
        
        public String getCharString()
        {
            return String.valueOf(this.character);
        }
        
        @Override
        public String toString()
        {
            return this.name;
        }
    }
    
    /**
     * Each unit holds a display name, returned by toString, and a short symbol; some symbols are
     * written with Unicode escapes, and UNITLESS has an empty symbol.
     */
    public enum Unit
    {
        YEARS("Years", "y"),
        DAYS("Days", "d"),
        HOURS("Hours", "h"),
        MINUTES("Minutes", "min"),
        SECONDS("Seconds", "s"),
        MILLISECONDS("Milliseconds", "ms"),
        MICROSECONDS("Microseconds", "\u00b5s"),
        KILOMETERS("Kilometers", "km"),
        METERS("Meters", "m"),
        CENTIMETERS("Centimeters", "cm"),
        MILLIMETERS("Millimeters", "mm"),
        MICROMETERS("Micrometers", "\u00b5m"),
        NANOMETERS("Nanometers", "nm"),
        KILOGRAMS("Kilograms", "kg"),
        GRAMS("Grams", "g"),
        MILLIGRAMS("Milligrams", "mg"),
        MICROGRAMS("Micrograms", "\u00b5g"),
        KILODALTONS("Kilodaltons", "kDa"),
        DALTONS("Daltons", "Da"),
        AMPERES("Amperes", "A"),
        MILLIAMPERES("Milliamperes", "mA"),
        KILOVOLTS("Kilovolts", "kV"),
        VOLTS("Volts", "V"),
        MILLIVOLTS("Millivolts", "mV"),
        TERAJOULES("Terajoules", "TJ"),
        GIGAJOULES("Gigajoules", "GJ"),
        MEGAJOULES("Megajoules", "MJ"),
        KILOJOULES("Kilojoules", "kJ"),
        JOULES("Joules", "J"),
        TERAELECTRONVOLTS("Teraelectronvolts", "TeV"),
        GIGAELECTRONVOLTS("Gigaelectronvolts", "GeV"),
        MEGAELECTRONVOLTS("Megaelectronvolts", "MeV"),
        KILOELECTRONVOLTS("Kiloelectronvolts", "keV"),
        ELECTRONVOLTS("Electronvolts", "eV"),
        GIGAWATTS("Gigawatts", "GW"),
        MEGAWATTS("Megawatts", "MW"),
        KILOWATTS("Kilowatts", "kW"),
        WATTS("Watts", "W"),
        MILLIWATTS("Milliwatts", "mW"),
        MOLES("Moles", "mol"),
        MILLIMOLES("Millimoles", "mmol"),
        MICROMOLES("Micromoles", "\u00b5mol"),
        NANOMOLES("Nanomoles", "nmol"),
        MOLAR("Molar", "M"),
        MILLIMOLAR("Millimolar", "mM"),
        MICROMOLAR("Micromolar", "\u00b5M"),
        NANOMOLAR("Nanomolar", "nM"),
        PICOMOLAR("Picomolar", "pM"),
        FEMTOMOLAR("Femtomolar", "fM"),
        KELVINS("Kelvins", "K"),
        MILLIKELVINS("Millikelvins", "mK"),
        CELSIUS("Celsius", "\u00b0C"),
        FARENHEIT("Farenheit", "\u00b0F"),
        TERABYTES("Terabytes", "TiB"),
        GIGABYTES("Gigabytes", "GiB"),
        MEGABYTES("Megabytes", "MiB"),
        KILOBYTES("Kilobytes", "kiB"),
        BYTES("Bytes", "B"),
        BITS("Bits", "b"),
        UNITLESS("Unitless", "");
        private String name;
        private String symbol;
        
        Unit(String name, String symbol)
        {
            this.name = name;
            this.symbol = symbol;
        }
        
        public String getSymbol()
        {
            return symbol;
        }
        
        @Override
        public String toString()
        {
            return this.name;
        }
    }
    
    /**
     * Each quantity carries a display name, a symbol and its allowed units in a fixed order; every
     * list ends with UNITLESS, which is the only unit of BRIGHTNESS and DIMENSIONLESS. Symbols are
     * not unique: MASS and ATOMICMASS share m, ENERGY and ATOMICENERGY share W, and three
     * quantities have an empty symbol.
     */
    public enum Quantity
    {
        LENGTH("Length", "l",
               Unit.METERS,
               Unit.KILOMETERS,
               Unit.CENTIMETERS,
               Unit.MILLIMETERS,
               Unit.MICROMETERS,
               Unit.NANOMETERS,
               Unit.UNITLESS),
        TIME("Time", "t",
               Unit.SECONDS,
               Unit.YEARS,
               Unit.DAYS,
               Unit.HOURS,
               Unit.MINUTES,
               Unit.MILLISECONDS,
               Unit.MICROSECONDS,
               Unit.UNITLESS),
        MASS("Mass", "m",
               Unit.GRAMS,
               Unit.KILOGRAMS,
               Unit.MILLIGRAMS,
               Unit.MICROGRAMS,
               Unit.UNITLESS),
        ATOMICMASS("Atomic Mass", "m",
               Unit.DALTONS,
               Unit.KILODALTONS,
               Unit.UNITLESS),
        TEMPERATURE("Temperature", "T",
               Unit.KELVINS,
               Unit.MILLIKELVINS,
               Unit.CELSIUS,
               Unit.FARENHEIT,
               Unit.UNITLESS),
        CURRENT("Electric Current", "I",
               Unit.AMPERES,
               Unit.MILLIAMPERES,
               Unit.UNITLESS),
        TENSION("Electric Tension", "U",
               Unit.VOLTS,
               Unit.KILOVOLTS,
               Unit.MILLIVOLTS,
               Unit.UNITLESS),
        ENERGY("Energy", "W",
               Unit.JOULES,
               Unit.TERAJOULES,
               Unit.GIGAJOULES,
               Unit.MEGAJOULES,
               Unit.KILOJOULES,
               Unit.UNITLESS),
        ATOMICENERGY("Atomic Energy", "W",
               Unit.ELECTRONVOLTS,
               Unit.TERAELECTRONVOLTS,
               Unit.GIGAELECTRONVOLTS,
               Unit.MEGAELECTRONVOLTS,
               Unit.KILOELECTRONVOLTS,
               Unit.UNITLESS),
        POWER("Power", "P",
               Unit.WATTS,
               Unit.GIGAWATTS,
               Unit.MEGAWATTS,
               Unit.KILOWATTS,
               Unit.UNITLESS),
        SUBSTANCE("Amount Of Substance", "n",
               Unit.MOLES,
               Unit.MILLIMOLES,
               Unit.MICROMOLES,
               Unit.NANOMOLES,
               Unit.UNITLESS),
        CONCENTRATION("Molar Concentration", "c",
               Unit.MOLAR,
               Unit.MILLIMOLAR,
               Unit.MICROMOLAR,
               Unit.NANOMOLAR,
               Unit.PICOMOLAR,
               Unit.FEMTOMOLAR,
               Unit.UNITLESS),
        BRIGHTNESS("Brightness", "",
               Unit.UNITLESS),
        INFORMATION("Binary Information", "",
               Unit.BYTES,
               Unit.TERABYTES,
               Unit.GIGABYTES,
               Unit.MEGABYTES,
               Unit.KILOBYTES,
               Unit.BITS,
               Unit.UNITLESS),
        DIMENSIONLESS("Dimensionless", "",
                      Unit.UNITLESS);
        private String name;
        private String symbol;
        private Unit[] units;
        
        Quantity(String name, String symbol, Unit... units)
        {
            this.name = name;
            this.symbol = symbol;
            this.units = units;
        }
        
        public String getSymbol()
        {
            return symbol;
        }
        
        /**
         * Returns the stored array itself, so a caller that writes into it changes the units seen
         * by every later caller.
         */
        public Unit[] getUnits()
        {
            return units;
        }
        
        @Override
        public String toString()
        {
            return this.name;
        }
    }
    
    /**
     * Holds a major, minor and revision triple ordered field by field, so versions can be sorted
     * and compared.
     */
    public static class Version
            implements Comparable<Version>, Serializable
    {
        /**
         * The serialization id must stay the same for previously serialized Version objects to be
         * read back.
         */
        private static final long serialVersionUID = 20130516L;
        
        private int major;
        private int minor;
        private int revision;
        
        public Version(int major, int minor, int revision)
        {
            this.major = major;
            this.minor = minor;
            this.revision = revision;
        }
        
        /**
         * Splits on dots, dropping empty parts and trimming the rest, so " 1 . 2 . 3 " and
         * "1..2.3" both give 1.2.3, and parts after the third are ignored. Fewer than three parts,
         * or a part that is not an int, raise IllegalArgumentException with the same message.
         */
        public Version(String version)
        {
            Iterable<String> tmpSplit = Splitter.on(".")
                    .omitEmptyStrings()
                    .trimResults()
                    .split(version);
            List<String> tmpList = Lists.newArrayList(tmpSplit);
            if(tmpList.size() < 3)
            {
                throw new IllegalArgumentException("Given version does not have the format 'major.minor.revision'.");
            }
            try
            {
                major = Integer.valueOf(tmpList.get(0));
                minor = Integer.valueOf(tmpList.get(1));
                revision = Integer.valueOf(tmpList.get(2));
            }
            catch(NumberFormatException ex)
            {
                throw new IllegalArgumentException("Given version does not have the format 'major.minor.revision'.");
            }
        }
        
        /**
         * Rebuilds the dotted form from the parsed ints, so "1.02.3" prints as 1.2.3.
         */
        @Override
        public String toString()
        {
            return major + "." + minor + "." + revision;
        }
        
        /**
         * Compares major first, then minor, then revision, returning only -1, 0 or 1; 1.10.0
         * against 1.9.5 returns 1 at the minor step, since numbers rather than strings are
         * compared.
         */
        @Override
        public int compareTo(Version v)
        {
            if(major > v.major)
            {
                return 1;
            }
            else if(major < v.major)
            {
                return -1;
            }
            else if(minor > v.minor)
            {
                return 1;
            }
            else if(minor < v.minor)
            {
                return -1;
            }
            else if(revision > v.revision)
            {
                return 1;
            }
            else if(revision < v.revision)
            {
                return -1;
            }
            
            return 0;
        }
    }
    
}
