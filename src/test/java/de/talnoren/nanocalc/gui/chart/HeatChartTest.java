/*
 * Checks HeatChart's static binning without a window: gridBounds gives the x and y range of the
 * points as {xmin, xmax, ymin, ymax}, and countCells counts how many points fall in each cell of a
 * grid that splits those ranges into the given numbers of columns and rows, indexed [x][y].
 */
package de.talnoren.nanocalc.gui.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

class HeatChartTest {

    @Test
    void pointsOnTheUpperEdgeCountInTheLastCell() {
        // Bounds are [0, 1] on both axes; (0, 0) goes to [0][0], (0.5, 0.2) to [1][0], and both
        // points at (1, 1) lie on the upper edge yet count in [1][1], giving 2 there.
        List<Point2D> points = Arrays.asList(new Point2D(0, 0), new Point2D(0.5, 0.2), new Point2D(1, 1), new Point2D(1, 1));
        int[][] counts = HeatChart.countCells(points, 2, 2, HeatChart.gridBounds(points));
        assertArrayEquals(new int[][]{{1, 0}, {1, 2}}, counts);
    }

    @Test
    void aSingleValueRangeIsWidenedSoItsCellHasASize() {
        List<Point2D> points = Arrays.asList(new Point2D(3, 0), new Point2D(3, 4));
        // Both x values are 3, so the x range is widened by 0.5 each way to [2.5, 3.5]; x = 3 then
        // sits on the inner cell edge and goes to column 1, with y = 0 and 4 in rows 0 and 1.
        assertArrayEquals(new double[]{2.5, 3.5, 0, 4}, HeatChart.gridBounds(points));
        assertArrayEquals(new int[][]{{0, 0}, {1, 1}}, HeatChart.countCells(points, 2, 2, HeatChart.gridBounds(points)));
    }
}
