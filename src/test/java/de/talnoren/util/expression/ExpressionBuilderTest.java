/*
 * Runs the Java text that ExpressionBuilder generates by splicing it into a Javassist copy of
 * MathToken, and checks that malformed formulas fail in build(). Values passed to evaluate fill x,
 * a and b in that order. The precedence test sets a process-wide system property, so it must clear
 * that property for later tests.
 */
package de.talnoren.util.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.talnoren.nanocalc.math.MathToken;
import de.talnoren.util.expression.tex.TexExpressionBuilder;

import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;

import org.junit.jupiter.api.Test;

class ExpressionBuilderTest
{
	
	/**
	 * Gives each copied class a distinct name, because one class loader cannot define the same
	 * name twice.
	 */
	private static int counter = 0;
	
	/** Splices the Java text into a MathToken's getY the way FormulaUtils does and evaluates it */
	private static double evaluate(String expression, double... values) throws Exception
	{
		Map<String, String> variables = new HashMap<>();
		// $1 is Javassist's name for getY's first parameter, which here is the array of values.
		variables.put("x", "$1[0]");
		variables.put("a", "$1[1]");
		variables.put("b", "$1[2]");
		ClassPool pool = ClassPool.getDefault();
		CtClass ct = pool.getAndRename(MathToken.class.getName(), MathToken.class.getName() + "Test" + counter++);
		ct.setSuperclass(pool.get(MathToken.class.getName()));
		// The inserted leading return skips the rest of the copied getY body.
		ct.getDeclaredMethod("getY").insertBefore("return "
				+ ExpressionBuilder.create(expression).withVariables(variables).build().calculate() + ";");
		// The class is defined next to MathToken, and it needs a no-argument constructor.
		MathToken token = (MathToken) ct.toClass(MathToken.class).getDeclaredConstructor().newInstance();
		return token.getY(values);
	}
	
	@Test
	void javaTextComputesParametersFunctionsPowersAndUnaryMinus() throws Exception
	{
		double x = 2, a = 1.5, b = 0.5;
		String expression = "a*sin(x)^2 - -b*x^2 + 2^3^2 % 5 + -x^2 + log10(1e2)";
		// Worked values: "- -b*x^2" adds b*x²; 2^3^2 is 2^9 = 512, and 512 % 5 = 2; log10(1e2) =
		// 2. The -x^2 term is added separately for each case.
		double expected = a * Math.pow(Math.sin(x), 2) + b * x * x + 512 % 5 + 2;
		// unary minus binds stronger than ^ unless the property says "false"
		assertEquals(expected + x * x, evaluate(expression, x, a, b), 1e-12);
		// With the property set to "false", -x^2 means -(x^2), so for x = 2 the term is -4 instead
		// of +4.
		System.setProperty(TexExpressionBuilder.PROPERTY_UNARY_HIGH_PRECEDENCE, "false");
		try
		{
			assertEquals(expected - x * x, evaluate(expression, x, a, b), 1e-12);
		}
		finally
		{
			System.clearProperty(TexExpressionBuilder.PROPERTY_UNARY_HIGH_PRECEDENCE);
		}
	}
	
	@Test
	void badInputIsRejectedInBuild()
	{
		assertThrows(UnknownFunctionException.class, () -> build("foo(x)"));
		// undeclared variable, bad character, bad number, function without brackets, unbalanced brackets, comma outside a function
		for (String bad : new String[] { "x*q", "x$2", "1.2.3", "sin x", "(x+1", "x+1)", "x,1" })
		{
			// The third argument names the failing input in the assertion message.
			assertThrows(UnparsableExpressionException.class, () -> build(bad), bad);
		}
		// wrong operand counts
		for (String bad : new String[] { "x+", "*x", "sin()", "sin(x,1)", "x x", "" })
		{
			assertThrows(UnparsableExpressionException.class, () -> build(bad), bad);
		}
	}
	
	private static void build(String expression) throws Exception
	{
		ExpressionBuilder.create(expression).withVariable("x", "x").withVariableNames("a", "b").build();
	}
	
}
