/*
 * Checks that a custom LMA formula takes its parameters in the order they are declared, and that
 * FormulaUtils.getMathToken reads each named variable from the argument slot it is mapped to.
 */
package de.talnoren.nanocalc.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaUtilsTest
{
	
	@Test
	void customFormulaGivesFittedValue() throws Exception
	{
		LMACustomFormula formula = new LMACustomFormula("decay", "a*exp(-k*x)+c", "a", "k", "c");
		// a, k and c take 2, 0.5 and 1 in that order, so at x = 3 the result is 2·e^(−1.5) + 1.
		assertEquals(2 * Math.exp(-0.5 * 3) + 1, formula.getY(3, new double[] { 2, 0.5, 1 }), 1e-12);
	}
	
	@Test
	void manipulationTokenUsesSeriesValues() throws Exception
	{
		// the variables DataMgr.manipulateData passes
		Map<String, String> variables = new HashMap<>();
		variables.put("x", "$1[0]");
		variables.put("x_0", "$1[1]");
		variables.put("x_min", "$1[2]");
		variables.put("x_max", "$1[3]");
		variables.put("x_avg", "$1[4]");
		MathToken token = FormulaUtils.getMathToken("(x-x_min)/(x_max-x_min)+x_0*x_avg", variables);
		// With x = 5, x_0 = 3, x_min = 0, x_max = 10 and x_avg = 4 this is (5 − 0)/(10 − 0) + 3·4
		// = 12.5.
		assertEquals(0.5 + 3 * 4, token.getY(5, 3, 0, 10, 4), 1e-12);
		// the same expression with other variables is compiled anew
		variables.put("x_avg", "$1[1]");
		token = FormulaUtils.getMathToken("(x-x_min)/(x_max-x_min)+x_0*x_avg", variables);
		// x_avg now reads slot 1, which holds 3, so the result is 0.5 + 3·3 = 9.5; getting 12.5
		// again would mean a token was reused for the same expression.
		assertEquals(0.5 + 3 * 3, token.getY(5, 3, 0, 10, 4), 1e-12);
	}
	
}
