package de.talnoren.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class GuiUtilsTest {

    /** Entry fields and converters read back what the shared format wrote, whatever the default locale. */
    @Test
    void parseReadsWhatFormatWrites() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            GuiUtils.NumberStringConverter converter = new GuiUtils.NumberStringConverter(0, 3, true);
            for (double d : new double[]{1.5, -2.25, 12345, -0.005}) {
                assertEquals(d, converter.fromString(converter.toString(d)).doubleValue(), 1e-9);
            }
            GuiUtils.NanocalcFormat format = GuiUtils.getDoubleFormat(0, 3, false);
            assertEquals(-1.5, format.parse(format.format(-1.5)).doubleValue());
            assertEquals(-2.5, format.parse("-2.5").doubleValue());
            // the instance keeps its own symbols after parsing
            assertEquals("\u22121.5", format.format(-1.5));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
