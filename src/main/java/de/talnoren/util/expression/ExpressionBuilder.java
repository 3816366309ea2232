package de.talnoren.util.expression;

import de.talnoren.util.expression.tex.TexExpressionBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link Calculable} whose calculation gives the expression as Java source text: numbers as doubles, every
 * operation in brackets, functions as calls of {@link Math} and variables replaced by their values (e.g. "$1").
 * 
 */
public class ExpressionBuilder
{
	
	/** name, text before the argument, text after it */
	private static final String[][] FUNCTIONS = {
		{ "abs", "Math.abs(", ")" },
		{ "acos", "Math.acos(", ")" },
		{ "asin", "Math.asin(", ")" },
		{ "atan", "Math.atan(", ")" },
		{ "cbrt", "Math.cbrt(", ")" },
		{ "ceil", "Math.ceil(", ")" },
		{ "cos", "Math.cos(", ")" },
		{ "cosh", "Math.cosh(", ")" },
		{ "cot", "(1.0/Math.tan(", "))" },
		{ "csc", "(1.0/Math.sin(", "))" },
		{ "exp", "Math.exp(", ")" },
		{ "expm1", "Math.expm1(", ")" },
		{ "floor", "Math.floor(", ")" },
		{ "ln", "Math.log(", ")" },
		{ "log", "Math.log(", ")" },
		{ "log10", "Math.log10(", ")" },
		{ "sec", "(1.0/Math.cos(", "))" },
		{ "sin", "Math.sin(", ")" },
		{ "sinh", "Math.sinh(", ")" },
		{ "sqrt", "Math.sqrt(", ")" },
		{ "tan", "Math.tan(", ")" },
		{ "tanh", "Math.tanh(", ")" } };
	
	private final String expression;
	
	private final Map<String, String> variables = new HashMap<>();
	
	private final boolean highUnaryPrecedence;
	
	public static ExpressionBuilder create(String expression)
	{
		return new ExpressionBuilder(expression);
	}
	
	private ExpressionBuilder(String expression)
	{
		this.expression = expression;
		// the same rule as the TeX preview
		highUnaryPrecedence = !"false".equals(System.getProperty(TexExpressionBuilder.PROPERTY_UNARY_HIGH_PRECEDENCE));
	}
	
	/** Declares a variable and the text that replaces it */
	public ExpressionBuilder withVariable(String name, String value)
	{
		variables.put(name, value);
		return this;
	}
	
	/** Declares variables and the texts that replace them */
	public ExpressionBuilder withVariables(Map<String, String> variablesAndValues)
	{
		variables.putAll(variablesAndValues);
		return this;
	}
	
	/** Declares variables that stay as they are */
	public ExpressionBuilder withVariableNames(String... names)
	{
		for (String name : names)
		{
			variables.put(name, name);
		}
		return this;
	}
	
	/**
	 * @return the checked expression
	 * @throws UnknownFunctionException if a function is not known
	 * @throws UnparsableExpressionException if the expression cannot be parsed or uses an undeclared variable
	 */
	public Calculable build() throws UnknownFunctionException, UnparsableExpressionException
	{
		return new RPNExpression(RPNConverter.toRPN(expression, getFunctions(), getOperators(), variables.keySet()),
				expression, variables);
	}
	
	private Map<String, CustomOperator> getOperators()
	{
		Map<String, CustomOperator> operators = new HashMap<>();
		for (String symbol : new String[] { "+", "-", "*", "/", "%" })
		{
			operators.put(symbol, new CustomOperator(symbol, true, symbol.equals("+") || symbol.equals("-") ? 1 : 3)
			{
				@Override
				protected String applyOperation(String[] values)
				{
					return "(" + values[0] + getValue() + values[1] + ")";
				}
			});
		}
		operators.put("'", new CustomOperator("'", false, highUnaryPrecedence ? 7 : 5, 1)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return "(-" + values[0] + ")";
			}
		});
		operators.put("^", new CustomOperator("^", false, 5, 2)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return "Math.pow(" + values[0] + "," + values[1] + ")";
			}
		});
		return operators;
	}
	
	private Map<String, CustomFunction> getFunctions()
	{
		Map<String, CustomFunction> functions = new HashMap<>();
		try
		{
			for (final String[] f : FUNCTIONS)
			{
				functions.put(f[0], new CustomFunction(f[0])
				{
					@Override
					public String applyFunction(String... args)
					{
						return f[1] + args[0] + f[2];
					}
				});
			}
		}
		catch (InvalidCustomFunctionException e)
		{
			// should not happen for the built-in functions
			throw new RuntimeException(e);
		}
		return functions;
	}
	
}
