/*
 * Shared GUI constants and helpers: layout sizes and gaps, CSS fragments for chart-style markers
 * and lines built from eight base colors, and number, color and time formatting. Number output
 * goes through NanocalcFormat, which wraps a DecimalFormat with English symbols, thin-space
 * grouping, a U+2212 minus and an em dash for NaN, and switches to scientific notation for very
 * large or small magnitudes. The converters and the spinner factory build on it, and reading text
 * back goes through its parse method. Each getIntegerFormat or getDoubleFormat call returns a new
 * instance.
 */
package de.talnoren.util.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.GridPaneBuilder;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import jfxtras.scene.control.ListSpinner;
import jfxtras.scene.control.ListSpinnerIntegerList;

public class GuiUtils {

    public static final int STD_WIDTH = 450;
    public static final int WIDE_WIDTH = 550;
    public static final int XWIDE_WIDTH = 700;
    public static final int STD_HEIGHT = 450;
    public static final int WIDE_HEIGHT = 550;

    /**
     * These match SINGLE_STD_INSET and SINGLE_WIDE_INSET, 14 and 24, so both pairs must change
     * together to stay in step.
     */
    public static final Insets STD_INSETS = new Insets(14);
    public static final Insets WIDE_INSETS = new Insets(24);

    public static final int SINGLE_STD_INSET = 14;
    public static final int SINGLE_WIDE_INSET = 24;

    public static final int STD_HGAP = 8;
    public static final int STD_VGAP = 8;

    public static final int MED_GAP = 14;
    public static final int WIDE_GAP = 24;
    
    /**
     * COLOR_STYLES and LINE_STYLES index this array from 0 to 7, so its order sets the order of
     * their first eight entries.
     */
    public static final String[] DEFAULT_COLORS = {
        "#f3622d",
        "#fba71b",
        "#57b757",
        "#41a9c9",
        "#4258c9",
        "#9a42c8",
        "#c84164",
        "#888888"
    };
    /**
     * Each fragment sets background insets; the triangle and cross also set an SVG path through
     * -fx-shape. DEFAULT_SHAPE_STYLES takes only the first three.
     */
    public static final String[] SHAPE_STYLES = {
        // Circle Marker
        "-fx-background-insets: 0, 1; -fx-background-radius: .5em;",
        // Square Marker
        "-fx-background-insets: 0, 1;",
        // Diamond Marker
        "-fx-background-insets: 0, 1; -fx-rotate: 45;",
        // Triangle Marker
        "-fx-background-insets: 0, 1 2 1 2; -fx-shape: \"M5,0 L10,8 L0,8 Z\";",
        // Cross Marker
        "-fx-background-insets: 0; -fx-shape: \"M2,0 L5,4 L8,0 L10,0 L10,2 L6,5 L10,8 L10,10 L8,10 L5,6 L2,10 L0,10 L0,8 L4,5 L0,2 L0,0 Z\";"
    };
    /**
     * Each entry paints two background layers, the base color darkened 30% by derive and then the
     * base color; with the two-value insets from SHAPE_STYLES the second layer sits one pixel
     * inside, leaving a darker rim. Entries 9 and 10 use fixed colors.
     */
    public static final String[] COLOR_STYLES = {
        // 1. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[0] +", -30%), " + DEFAULT_COLORS[0] + ";",
        // 2. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[1] +", -30%), " + DEFAULT_COLORS[1] + ";",
        // 3. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[2] +", -30%), " + DEFAULT_COLORS[2] + ";",
        // 4. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[3] +", -30%), " + DEFAULT_COLORS[3] + ";",
        // 5. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[4] +", -30%), " + DEFAULT_COLORS[4] + ";",
        // 6. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[5] +", -30%), " + DEFAULT_COLORS[5] + ";",
        // 7. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[6] +", -30%), " + DEFAULT_COLORS[6] + ";",
        // 8. color
        "-fx-background-color: derive(" + DEFAULT_COLORS[7] +", -30%), " + DEFAULT_COLORS[7] + ";",
        // 9. color
        "-fx-background-color: black;",
        // 10. color
        "-fx-background-color: #666, white;"
    };
    /**
     * Stroke styles: 2px wide with a drop shadow, the base color lightened 30% by derive; the last
     * two entries use fixed colors.
     */
    public static final String[] LINE_STYLES = {
        // 1. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[0] +", 30%);",
        // 2. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[1] +", 30%);",
        // 3. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[2] +", 30%);",
        // 4. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[3] +", 30%);",
        // 5. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[4] +", 30%);",
        // 6. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[5] +", 30%);",
        // 7. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[6] +", 30%);",
        // 8. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1);" +
        "-fx-stroke: derive(" + DEFAULT_COLORS[7] +", 30%);",
        // 9. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1); " +
        "-fx-stroke: black;",
        // 10. color
        "-fx-stroke-width: 2px; -fx-effect: dropshadow(three-pass-box, #000a, 4, 0.0, 1, 1); " +
        "-fx-stroke: #666;"
    };
    
    /**
     * These subsets index the arrays above, which static initialization fills first because it
     * runs in textual order; they leave out the extra shapes and the two fixed colors.
     */
    public static final String[] DEFAULT_SHAPE_STYLES = {
        // Circle Marker
        SHAPE_STYLES[0],
        // Square Marker
        SHAPE_STYLES[1],
        // Diamond Marker
        SHAPE_STYLES[2],
    };
    
    public static final String[] DEFAULT_COLOR_STYLES = {
        COLOR_STYLES[0],
        COLOR_STYLES[1],
        COLOR_STYLES[2],
        COLOR_STYLES[3],
        COLOR_STYLES[4],
        COLOR_STYLES[5],
        COLOR_STYLES[6],
        COLOR_STYLES[7]
    };
    
    public static final String[] DEFAULT_LINE_STYLES = {
        LINE_STYLES[0],
        LINE_STYLES[1],
        LINE_STYLES[2],
        LINE_STYLES[3],
        LINE_STYLES[4],
        LINE_STYLES[5],
        LINE_STYLES[6],
        LINE_STYLES[7]
    };
    
    /**
     * Builds #RRGGBBAA: each channel in 0..1 is scaled by 255, truncated and written as lower-case
     * hex, with single digits padded by a zero. Red 1.0, green 0.5, blue 0 and opacity 1 give 255,
     * 127, 0 and 255, so #ff7f00ff.
     */
    public static String colorToHexString(final Color color) {
        final StringBuilder s = new StringBuilder("#");
        String r = Integer
                .toHexString((int) (color.getRed() * 255));
        String g = Integer
                .toHexString((int) (color.getGreen() * 255));
        String b = Integer
                .toHexString((int) (color.getBlue() * 255));
        String a = Integer
                .toHexString((int) (color.getOpacity() * 255));
        s.append((r.length() == 1) ? "0" + r : r);
        s.append((g.length() == 1) ? "0" + g : g);
        s.append((b.length() == 1) ? "0" + b : b);
        s.append((a.length() == 1) ? "0" + a : a);
        return s.toString().trim();
    }
    
    /**
     * Math.random() lies in [0,1), so its remainder by 0.4 lies in [0,0.4) and each channel ends
     * in [0.4,0.8), avoiding very dark or very light colors; 0.93 gives 0.13 plus 0.4, so 0.53.
     * The color is always opaque.
     */
    public static Color getRandomColor() {
        double r = Math.random() % 0.4d + 0.4d;
        double g = Math.random() % 0.4d + 0.4d;
        double b = Math.random() % 0.4d + 0.4d;
        return new Color(r, g, b, 1);
    }

    /**
     * Each requested column adds a pair, a right-aligned label column that never grows and a
     * left-aligned field column that takes extra width, so a value of 2 gives four grid columns.
     * NEGATIVE_INFINITY is USE_PREF_SIZE and -1 is USE_COMPUTED_SIZE, so each column's minimum
     * equals its preferred width.
     */
    public static GridPane getInputGridPane(final int columns) {
        GridPane pane = GridPaneBuilder.create()
            .hgap(STD_HGAP)
            .vgap(STD_VGAP)
            .build();
        for (int i = 0; i < columns; i++) {
            pane.getColumnConstraints().addAll(
                new ColumnConstraints(
                    Double.NEGATIVE_INFINITY, -1, -1,
                    Priority.NEVER, // hgrow
                    HPos.RIGHT,    // halignment 
                    true),
                new ColumnConstraints(
                    Double.NEGATIVE_INFINITY, -1, -1,
                    Priority.ALWAYS,// hgrow
                    HPos.LEFT,      // halignment
                    true));
        }
        return pane;
    }
    
    /**
     * The list object holds the range and decides how start, end and step behave at the ends.
     */
    public static ListSpinner<Integer> getNumberSpinner(final int start, final int end, final int step) {
        return getNumberSpinner(new ListSpinnerIntegerList(start, end, step));
    }
    
    /**
     * Values are shown through IntegerStringConverter, so they get grouping and the NanocalcFormat
     * rules.
     */
    public static ListSpinner<Integer> getNumberSpinner(final ListSpinnerIntegerList list) {
        ListSpinner<Integer> spinner = new ListSpinner(list);
        spinner.setStyle("-fx-background-radius: 3px, 3px, 2px, 1px;");
        spinner.setStringConverter(new GuiUtils.IntegerStringConverter());
        spinner.setPrefHeight(30);
        return spinner;
    }

    /**
     * Unboxes both values, so a null argument throws NullPointerException; a NaN makes both tests
     * false and compares equal to anything.
     */
    public static class DoubleComparator implements Comparator<Double> {

        @Override
        public int compare(Double d1, Double d2) {
            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Same three-way comparison for Integer; a null argument throws when unboxed.
     */
    public static class IntegerComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer i1, Integer i2) {
            if (i1 < i2) {
                return -1;
            } else if (i1 > i2) {
                return 1;
            } else {
                return 0;
            }
        }

    }
    
    /**
     * Used by getNumberSpinner. toString formats with grouping on and no decimals, and fromString
     * returns 0 for text it cannot parse instead of throwing.
     */
    public static class IntegerStringConverter extends StringConverter<Integer> {
        
        public IntegerStringConverter() {
            super();
        }
        
        @Override
        public String toString(Integer t) {
            return getIntegerFormat(true).format(t);
        }
        
        @Override
        public Integer fromString(String string) {
            try {
                return getIntegerFormat(true).parse(string).intValue();
            } catch (ParseException ex) {
                return 0;
            }
        }
    }
    
    /**
     * Formats with the given fraction-digit limits and grouping; parsing uses parse(String), which
     * has its own fixed pattern, so the fields only affect toString.
     */
    public static class DoubleStringConverter extends StringConverter<Double> {
        
        private int min;
        private int max;
        private boolean grouping;

        public DoubleStringConverter(final int min, final int max, final boolean grouping) {
            super();
            this.min = min;
            this.max = max;
            this.grouping = grouping;
        }
        
        @Override
        public String toString(Double t) {
            return getDoubleFormat(min, max, grouping).format(t);
        }

        @Override
        public Double fromString(String string) {
            try {
                return getDoubleFormat().parse(string).doubleValue();
            } catch (ParseException ex) {
                return 0d;
            }
        }
    }
    
    /**
     * Unlike DoubleStringConverter it returns the parsed Number as is, which DecimalFormat makes a
     * Long for whole input such as 12; failures give 0d.
     */
    public static class NumberStringConverter extends StringConverter<Number> {
        
        private int min;
        private int max;
        private boolean grouping;

        public NumberStringConverter(final int min, final int max, final boolean grouping) {
            super();
            this.min = min;
            this.max = max;
            this.grouping = grouping;
        }
        
        @Override
        public String toString(Number t) {
            return getDoubleFormat(min, max, grouping).format(t);
        }

        @Override
        public Number fromString(String string) {
            try {
                return getDoubleFormat(min, max, grouping).parse(string);
            } catch (ParseException ex) {
                return 0d;
            }
        }
    }

    /**
     * Integer formats use zero as both minimum and maximum fraction digits; the prefix argument
     * becomes the pattern handed to NanocalcFormat.
     */
    public static NanocalcFormat getIntegerFormat() {
        return new NanocalcFormat("", 0, 0, false);
    }

    public static NanocalcFormat getIntegerFormat(String prefix) {
        return new NanocalcFormat(prefix, 0, 0, false);
    }

    public static NanocalcFormat getIntegerFormat(boolean grouping) {
        return new NanocalcFormat("", 0, 0, grouping);
    }

    public static NanocalcFormat getIntegerFormat(String prefix, boolean grouping) {
        return new NanocalcFormat(prefix, 0, 0, grouping);
    }

    /**
     * Default instance: pattern 0.###, zero to three fraction digits, no grouping.
     */
    public static NanocalcFormat getDoubleFormat() {
        return new NanocalcFormat();
    }

    /**
     * decimals is used as both minimum and maximum, so the output always has exactly that many
     * fraction digits outside scientific notation.
     */
    public static NanocalcFormat getDoubleFormat(int decimals) {
        return new NanocalcFormat("", decimals, decimals, false);
    }

    public static NanocalcFormat getDoubleFormat(int minDecimals, int maxDecimals, boolean grouping) {
        return new NanocalcFormat("", minDecimals, maxDecimals, grouping);
    }
    
    /**
     * Holds one DecimalFormat; format(double) may apply a scientific pattern to it, and that
     * pattern is kept for later calls on the same instance.
     */
    public static class NanocalcFormat {

        private DecimalFormat format;

        public NanocalcFormat() {
            this("0.###");
        }

        public NanocalcFormat(String pattern) {
            this(pattern, false);
        }

        public NanocalcFormat(String pattern, boolean grouping) {
            this(pattern, 0, 3, grouping);
        }

        /**
         * English symbols make '.' the decimal point, and groups of three are split by a thin
         * space U+2009. The fraction-digit setters run after the pattern is read, so they take
         * precedence over what the pattern says.
         */
        public NanocalcFormat(String pattern, int minDecimals,
                int maxDecimals, boolean grouping) {
            final DecimalFormatSymbols dfs
                    = new DecimalFormatSymbols(Locale.ENGLISH);
            dfs.setGroupingSeparator('\u2009');
            dfs.setNaN(" \u2014 "); // em dash as NaN

            format = new DecimalFormat(pattern, dfs);
            format.setNegativePrefix("\u2212"); // minus symbol
            format.setGroupingSize(3);
            format.setGroupingUsed(grouping);
            format.setMinimumFractionDigits(minDecimals);
            format.setMaximumFractionDigits(maxDecimals);
        }

        /**
         * Every Number, Double and Float included, takes the first branch and goes to
         * format(double); only non-numbers reach DecimalFormat.format, which throws
         * IllegalArgumentException for them.
         */
        public String format(Object o) {
            if (o instanceof Number) {
                return format(((Number) o).doubleValue());
            }
            if (o instanceof Double) {
                return format(((Double) o).doubleValue());
            }
            if (o instanceof Float) {
                return format(((Float) o).floatValue());
            }
            return format.format(o);
        }

        /**
         * Zero returns 0 before any pattern is applied. Above 99999 in magnitude E becomes E+, so
         * the default instance turns 123456 into 1.23456E5 rounded to 1.235E+5; below 0.01 the
         * exponent keeps its minus, so 0.005 gives 5E−3.
         */
        public String format(double d) {
            if (d == 0) {
                return "0";
            }
            if (Math.abs(d) > 99999) {
                format.applyPattern(sciPattern());
                return format.format(d).replaceAll("E", "E+").replace("-", "\u2212");
            }
            if (Math.abs(d) < 0.01) {
                format.applyPattern(sciPattern());
            }
            // The pattern may print no digit before the point, so a zero is put in front for both
            // signs, turning .5 into 0.5.
            String s = format.format(d);
            if (s.startsWith(".")) {
                s = "0" + s;
            } else if (s.startsWith("\u2212.")) { // minus symbol
                s = s.replace("\u2212", "\u22120"); // minus symbol
            }
            // Hyphens left in the output, such as an exponent sign, are also turned into U+2212.
            return s.replace("-", "\u2212");
        }

        /**
         * Longs skip the zero, range and leading-zero handling of format(double).
         */
        public String format(long l) {
            return format.format(l);
        }

        public Number parse(String s) throws ParseException {
            // A format of its own with English symbols, so this one keeps its pattern and '.' is
            // the decimal separator whatever the default locale.
            DecimalFormat format = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.ENGLISH));
            // Removing the plus accepts the E+ form written by format(double), and upper-casing
            // also accepts a lower-case e. Its minus sign U+2212 and thin-space grouping are read
            // as a hyphen and as no separator.
            return format.parse(s.toUpperCase().replace("E+", "E").replace("\u2212", "-").replace("\u2009", ""));
        }

        /**
         * Reads with the caller's symbols and the default pattern; unlike parse(String) it does
         * not map U+2212 or the thin space, so those must match dfs.
         */
        public Number parse(String s, DecimalFormatSymbols dfs) throws ParseException {
            DecimalFormat format = new DecimalFormat();
            format.setDecimalFormatSymbols(dfs);
            return format.parse(s.toUpperCase().replace("E+", "E"));
        }

        /**
         * One integer digit, a 0 per required decimal and a # per optional one; minimum 1 and
         * maximum 3 give 0.0##E0.
         */
        private String sciPattern() {
            String newPattern = "0.";
            for (int i = 0; i < format.getMinimumFractionDigits(); i++) {
                newPattern += "0";
            }
            for (int i = 0; i < format.getMaximumFractionDigits() - format.getMinimumFractionDigits(); i++) {
                newPattern += "#";
            }
            return newPattern + "E0";
        }
    }

    /**
     * Splits millis by whole division into days, hours, minutes and seconds, skips zero parts,
     * adds an s above one and drops anything below a second. 90061000 gives 1 day 1 hour 1 minute
     * 1 second; anything under a second gives an empty string.
     */
    public static String formatMillis(long millis) {
        final StringBuilder s = new StringBuilder();

        long buffer = millis;
        int days = (int) (buffer / (24 * 60 * 60 * 1000));
        if (days != 0) {
            s.append(days).append(" day");
            if (days > 1) {
                s.append("s");
            }
            s.append(" ");
        }

        // The 24L makes this product long, so large day counts do not overflow int.
        buffer -= (days * 24L * 60 * 60 * 1000);
        int hours = (int) (buffer / (60 * 60 * 1000));
        if (hours != 0) {
            s.append(hours).append(" hour");
            if (hours > 1) {
                s.append("s");
            }
            s.append(" ");
        }

        buffer -= (hours * 60 * 60 * 1000);
        int minutes = (int) (buffer / (60 * 1000));
        if (minutes != 0) {
            s.append(minutes).append(" minute");
            if (minutes > 1) {
                s.append("s");
            }
            s.append(" ");
        }

        buffer -= (minutes * 60 * 1000);
        int seconds = (int) (buffer / (1000));
        if (seconds != 0) {
            s.append(seconds).append(" second");
            if (seconds > 1) {
                s.append("s");
            }
        }

        // Trimming drops the space left after the last unit when seconds is zero.
        return s.toString().trim();
    }
}
