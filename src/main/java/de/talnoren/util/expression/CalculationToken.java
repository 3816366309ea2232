package de.talnoren.util.expression;

import java.util.Map;
import java.util.Stack;

/**
 * Base class for a calculation token.
 * A calculation token can be anything which is replaced by a constant when evaluated and can be used in calculations.
 * This can be a formula, constant, mathematical operator or function.
 * For calculation, a result is added on the stack everytime some other expression was evaluated and depending on the
 * context an operator or function can be applied to two/one of the elements on the stack
 * 
 */
public abstract class CalculationToken extends Token
{
	
	/**
	 * Implementations must accept a null variable map, since TexRPNExpression passes null. Results
	 * travel as strings on the stack, and the TeX conversion reads the top entry as the final
	 * result.
	 */
	public CalculationToken(String value)
	{
		super(value);
	}
	
	/**
	 * mutates the stack, optionally replacing variable names with variable values from the second function parameter.
	 * Variables are represented by strings in the expression, i.e. anything which is not a number
	 * 
	 * @param resultStack The stack of tokens, where the result of any calculation shall be found at the top of stack
	 * @param variablesAndValues optional replacement of variable names with values
	 */
	public abstract void mutateStackForCalculation(Stack<String> resultStack, Map<String, String> variablesAndValues);
	
}
