/*
 * Checks the LMA fitting class against points made from known curves. It checks that fit recovers
 * the parameters, also when zero weights mask junk points, and that goodness, standard errors and
 * mean relative error match the closed-form linear least-squares values. It also checks which
 * exceptions an empty weighted range and a non-finite matrix raise, and that parameters which act
 * as one still reproduce the curve while their standard errors come out NaN. The helper
 * assertFitsTheCurve builds 15 unit-spaced points and compares each fitted y with the data.
 */
package de.talnoren.lma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talnoren.nanocalc.math.stock.Exponential;
import de.talnoren.nanocalc.math.stock.Linear;
import de.talnoren.nanocalc.math.stock.NthRoot;
import de.talnoren.nanocalc.math.stock.Root;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

class LMATest {

	@Test
	void fitReturnsTheParametersThePointsWereMadeFrom() throws Exception {
		// 2x + 1 inside the weighted range 2..7, junk outside it
		double[] x = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		double[] y = new double[x.length];
		double[] w = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			// Only indices 2 to 7 get weight 1. The NaN values elsewhere would turn the result
			// into NaN if zero-weighted points took part in the fit.
			boolean inside = i >= 2 && i < 8;
			y[i] = inside ? 2 * x[i] + 1 : Double.NaN;
			w[i] = inside ? 1 : 0;
		}
		LMA linear = new LMA(new Linear(), new double[] { 0, 0 }, new double[][] { x, y }, w);
		linear.fit();
		assertArrayEquals(new double[] { 2, 1 }, linear.parameters, 1e-9);

		// 3 * e^(0.5x) - 1 with numeric derivatives
		Exponential exponential = new Exponential();
		exponential.setConstants(Math.E, 1);
		for (int i = 0; i < x.length; i++) {
			y[i] = 3 * Math.exp(0.5 * x[i]) - 1;
		}
		// The same x, y and w arrays are reused: every y is overwritten and every weight is set to
		// 1.
		Arrays.fill(w, 1);
		LMA lma = new LMA(exponential, new double[] { 0.4, 2, 0 }, new double[][] { x, y }, w);
		lma.fit();
		assertArrayEquals(new double[] { 0.5, 3, -1 }, lma.parameters, 1e-6);
	}

	@Test
	void errorsAndGoodnessOfALinearFitMatchTheClosedForm() throws Exception {
		double[] y = { 1, 3, 4, 7 };
		LMA lma = new LMA(new Linear(), new double[] { 1, 1 }, new double[][] { { 0, 1, 2, 3 }, y }, new double[] { 1, 1, 1, 1 });
		lma.fit();
		// Closed form: mean x 1.5, mean y 3.75, Sxx 5 and Sxy 9.5, so the slope is 9.5 / 5 = 1.9
		// and the intercept is 3.75 - 1.5 * 1.9 = 0.9.
		assertArrayEquals(new double[] { 1.9, 0.9 }, lma.parameters, 1e-9);
		// residuals 0.1, 0.2, -0.7, 0.4: chi2 0.7 over 2 degrees of freedom
		assertEquals(0.35, lma.chi2Goodness(), 1e-9);
		// The slope error is sqrt(s² / Sxx) = sqrt(0.35 / 5), and the intercept error is sqrt(s² *
		// (1/n + mean² / Sxx)) = sqrt(0.35 * (0.25 + 0.45)).
		assertArrayEquals(new double[] { Math.sqrt(0.35 / 5), Math.sqrt(0.35 * 0.7) }, lma.getStandardErrorsOfParameters(), 1e-9);
		// Mean over the four points of |residual| / y.
		assertEquals((0.1 / 1 + 0.2 / 3 + 0.7 / 4 + 0.4 / 7) / 4, lma.getMeanRelativeError(), 1e-9);
	}

	@Test
	void emptyWeightedRangeAndNotFiniteMatrixThrowWhatTheCallersCatch() {
		double[][] points = { { 1, 2, 3 }, { 1, 2, 3 } };
		// All-zero weights leave no point to fit.
		LMA empty = new LMA(new Linear(), new double[] { 1, 1 }, points, new double[3]);
		assertThrows(LMAException.class, empty::fit);

		// b = 0: the derivative for b is 0 / 0
		LMA notFinite = new LMA(new NthRoot(), new double[] { 1, 0, 1 }, points, new double[] { 1, 1, 1 });
		assertThrows(LMAMatrix.InvertException.class, notFinite::fit);
	}

	@Test
	void parametersThatActAsOneFitTheCurveWithUnknownErrors() throws Exception {
		// 2 * (3x)^(1/3) + 1: a and b only count as a * b^(1/3), so J^T W J is singular
		NthRoot nthRoot = new NthRoot();
		nthRoot.setConstants(3, 1);
		assertFitsTheCurve(nthRoot, 1, x -> 2 * Math.cbrt(3 * x) + 1);

		// 2 * sqrt(3x) + 1 from x = 0, where sqrt(b * x^n) is 0
		Root root = new Root();
		root.setConstants(1);
		assertFitsTheCurve(root, 0, x -> 2 * Math.sqrt(3 * x) + 1);
	}

	private static void assertFitsTheCurve(LMAFormula formula, double firstX, DoubleUnaryOperator curve) throws Exception {
		double[] x = new double[15];
		double[] y = new double[x.length];
		double[] w = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = firstX + i;
			y[i] = curve.applyAsDouble(x[i]);
			w[i] = 1;
		}
		// The same start guess serves both formulas, and neither guess matches the curve's values.
		LMA lma = new LMA(formula, new double[] { 1.8, 2.5, 1.2 }, new double[][] { x, y }, w);
		lma.fit();
		for (int i = 0; i < x.length; i++) {
			assertEquals(y[i], formula.getY(x[i], lma.parameters), 1e-6);
		}
		assertTrue(Double.isNaN(lma.getStandardErrorsOfParameters()[0]));
	}
}
