/*
 * Turns an arithmetic expression string into a Texable whose tex() renders it as TeX markup. The
 * constructor normalises the expression and reads a system property that sets unary-minus
 * precedence. build() then assembles fresh maps of nine operators and twenty-two functions, each
 * an anonymous subclass that wraps already rendered operand strings in TeX, and hands them with
 * the expression to TexRPNConverter. The constructor is private, so create() is the only way to
 * get a builder.
 */
package de.talnoren.util.expression.tex;

import de.talnoren.util.expression.CustomFunction;
import de.talnoren.util.expression.CustomOperator;
import de.talnoren.util.expression.InvalidCustomFunctionException;
import de.talnoren.util.expression.UnknownFunctionException;
import de.talnoren.util.expression.UnparsableExpressionException;

import java.util.HashMap;
import java.util.Map;

/**
 * This builder can convert an arbitrary expression and parse it to be printable using TeX.<br>
 * Therefore it defines the builtin basic operations and functions to be converted to a default TeX representation
 * and builds the {@link Texable}-Object.
 * 
 */
public class TexExpressionBuilder
{
	
	/**
	 * Read once per builder in the constructor; any value other than exactly "false", including no
	 * value, keeps unary minus at the higher precedence.
	 */
	public static final String PROPERTY_UNARY_HIGH_PRECEDENCE = "nanocalc.expr.unary.precedence.high";
	
	/**
	 * Chooses the unary minus precedence, 7 when true and 5 when false; builders already created
	 * ignore later changes to the property.
	 */
	private final boolean highUnaryPrecedence;
	
	/**
	 * Each call makes an independent builder; nothing is shared between builders.
	 */
	public static TexExpressionBuilder create(String expression)
	{
		return new TexExpressionBuilder(expression);
	}
	
	private String expression;
	
	private TexExpressionBuilder(String expression)
	{
		// Blank or whitespace-only input is replaced by "#", while other input is kept untrimmed;
		// a null expression throws NullPointerException at trim().
		if (expression.trim().isEmpty())
		{
			this.expression = "#";
		}
		else
		{
			this.expression = expression;
		}
		
		// read defaults for the global parameters
		highUnaryPrecedence = System.getProperty(PROPERTY_UNARY_HIGH_PRECEDENCE) == null
				|| !System.getProperty(PROPERTY_UNARY_HIGH_PRECEDENCE).equals("false");
	}
	
	/**
	 * @return Map of built-in operators
	 */
	private Map<String, CustomOperator> getBuiltinOperators()
	{
		// Creates new operator instances on every call. Each applyOperation gets operand strings
		// that are already rendered, left operand in values[0], and joins them around the TeX
		// symbol without adding brackets.
		CustomOperator add = new CustomOperator("+")
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "+" + values[1];
			}
		};
		
		CustomOperator sub = new CustomOperator("-")
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "\\minus " + values[1];
			}
		};
		
		// Division, multiplication, modulo, and, and or get precedence 3; + and - rely on the
		// one-argument constructor's default.
		CustomOperator div = new CustomOperator("/", 3)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return "\\frac{" + values[0] + "}{" + values[1] + "}";
			}
		};
		
		CustomOperator mul = new CustomOperator("*", 3)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "\\cdot " + values[1];
			}
		};
		
		CustomOperator mod = new CustomOperator("%", true, 3)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "\\mathrm{mod}" + values[1];
			}
		};
		
		// Unary minus is the only operator given an operand count of 1, so only values[0] is read.
		// At 7 it ranks above ^ (5); with the property set to "false" both share level 5.
		CustomOperator umin = new CustomOperator("'", false, highUnaryPrecedence ? 7 : 5, 1)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return "\\minus " + values[0];
			}
		};
		
		CustomOperator pow = new CustomOperator("^", false, 5, 2)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				// The exponent is braced so longer exponents stay raised: "2" and "10" give
				// "2^{10}".
				return values[0] + "^{" + values[1] + "}";
			}
		};
		
		CustomOperator and = new CustomOperator("&", 3)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "\\wedge " + values[1];
			}
		};
		
		CustomOperator or = new CustomOperator("|", 3)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return values[0] + "\\vee " + values[1];
			}
		};
		
		// Keys repeat each operator's symbol; an operator defined above but not put here never
		// reaches the converter.
		Map<String, CustomOperator> operatorMap = new HashMap<>();
		operatorMap.put("+", add);
		operatorMap.put("-", sub);
		operatorMap.put("*", mul);
		operatorMap.put("/", div);
		operatorMap.put("'", umin);
		operatorMap.put("^", pow);
		operatorMap.put("%", mod);
		operatorMap.put("&", and);
		operatorMap.put("|", or);
		return operatorMap;
	}
	
	/**
	 * @return Map of built-in functions
	 */
	private Map<String, CustomFunction> getBuiltinFunctions()
	{
		// The try is needed because creating a CustomFunction can throw the checked
		// InvalidCustomFunctionException; the catch rethrows it unchecked so build() need not
		// declare it.
		try
		{
			
			CustomFunction abs = new CustomFunction("abs")
			{
				@Override
				public String applyFunction(String... args)
				{
					// Every function reads only args[0] and ignores further arguments; \left and
					// \right let delimiters grow with the argument's height.
					return "\\left| " + args[0] + "\\right|";
				}
			};
			
			CustomFunction acos = new CustomFunction("acos")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{acos}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction asin = new CustomFunction("asin")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{asin}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction atan = new CustomFunction("atan")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{atan}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction cbrt = new CustomFunction("cbrt")
			{
				@Override
				public String applyFunction(String... args)
				{
					// Cube root uses the optional root index: "x" gives "\sqrt[3]{x}".
					return "\\sqrt[3]{" + args[0] + "}";
				}
			};
			
			CustomFunction ceil = new CustomFunction("ceil")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\left\\lceil " + args[0] + "\\right\\rceil";
				}
			};
			
			CustomFunction cos = new CustomFunction("cos")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{cos}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction cosh = new CustomFunction("cosh")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{cosh}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction cot = new CustomFunction("cot")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{cot}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction csc = new CustomFunction("csc")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{csc}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction exp = new CustomFunction("exp")
			{
				@Override
				public String applyFunction(String... args)
				{
					// exp is written as a power of e; expm1 below wraps the same power minus 1 in
					// brackets, e.g. "\left(\mathrm{e}^{x}\minus 1\right)".
					return "\\mathrm{e}^{" + args[0] + "}";
				}
			};
			
			CustomFunction expm1 = new CustomFunction("expm1")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\left(\\mathrm{e}^{" + args[0] + "}\\minus 1\\right)";
				}
			};
			
			CustomFunction floor = new CustomFunction("floor")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\left\\lfloor " + args[0] + "\\right\\rfloor";
				}
			};
			
			CustomFunction ln = new CustomFunction("ln")
			{
				@Override
				public String applyFunction(String... args)
				{
					// ln and log give identical output, both \mathrm{log}, so the TeX does not
					// tell them apart.
					return "\\mathrm{log}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction log = new CustomFunction("log")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{log}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction log10 = new CustomFunction("log10")
			{
				@Override
				public String applyFunction(String... args)
				{
					// Base 10 is a subscript inside \mathrm: "\mathrm{log_{10}}\left(x\right)".
					return "\\mathrm{log_{10}}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction sec = new CustomFunction("sec")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{sec}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction sin = new CustomFunction("sin")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{sin}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction sinh = new CustomFunction("sinh")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{sinh}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction sqrt = new CustomFunction("sqrt")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\sqrt{" + args[0] + "}";
				}
			};
			
			CustomFunction tan = new CustomFunction("tan")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{tan}\\left(" + args[0] + "\\right)";
				}
			};
			
			CustomFunction tanh = new CustomFunction("tanh")
			{
				@Override
				public String applyFunction(String... args)
				{
					return "\\mathrm{tanh}\\left(" + args[0] + "\\right)";
				}
			};
			
			// Keys equal each function's constructor name; only functions entered here are passed
			// to the converter.
			Map<String, CustomFunction> functionMap = new HashMap<>();
			functionMap.put("abs", abs);
			functionMap.put("acos", acos);
			functionMap.put("asin", asin);
			functionMap.put("atan", atan);
			functionMap.put("cbrt", cbrt);
			functionMap.put("ceil", ceil);
			functionMap.put("cos", cos);
			functionMap.put("cosh", cosh);
			functionMap.put("cot", cot);
			functionMap.put("csc", csc);
			functionMap.put("exp", exp);
			functionMap.put("expm1", expm1);
			functionMap.put("floor", floor);
			functionMap.put("ln", ln);
			functionMap.put("log", log);
			functionMap.put("log10", log10);
			functionMap.put("sec", sec);
			functionMap.put("sin", sin);
			functionMap.put("sinh", sinh);
			functionMap.put("sqrt", sqrt);
			functionMap.put("tan", tan);
			functionMap.put("tanh", tanh);
			return functionMap;
		}
		catch (InvalidCustomFunctionException e)
		{
			// should not happen for the built-in functions
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the expression
	 * @throws UnparsableExpressionException
	 */
	public Texable build() throws UnknownFunctionException, UnparsableExpressionException
	{
		// Each call rebuilds both maps, so builds never share instances; UnknownFunctionException
		// and UnparsableExpressionException from the converter propagate unchanged.
		return TexRPNConverter.toRPNExpression(expression, getBuiltinFunctions(), getBuiltinOperators());
	}
}
