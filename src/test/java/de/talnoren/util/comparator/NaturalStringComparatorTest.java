/*
 * Sorts seven names with NaturalStringComparator and expects digit runs compared as numbers, so
 * ROI10 follows roi2 and ROI1b falls between ROI1 and ROI02.
 */
package de.talnoren.util.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalStringComparatorTest {

    @Test
    void seriesNamesSortByTheirNumbers() {
        List<String> names = Arrays.asList("ROI10", "roi2", "ROI1b", "ROI", "ROI02", "Cell 9", "ROI1");
        names.sort(new NaturalStringComparator());
        assertEquals(Arrays.asList("Cell 9", "ROI", "ROI1", "ROI1b", "ROI02", "roi2", "ROI10"), names);
    }
}
