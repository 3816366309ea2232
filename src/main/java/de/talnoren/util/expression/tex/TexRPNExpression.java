package de.talnoren.util.expression.tex;

import de.talnoren.util.expression.CalculationToken;
import de.talnoren.util.expression.Token;

import java.util.List;
import java.util.Stack;

/**
 * Model of an expression where the {@link Token}s are in Reverse Polish Notation
 * 
 */
class TexRPNExpression implements Texable
{
	
	/**
	 * All calculation tokens of this RPN expression.
	 * These can be raw numbers, variable references or operator accesses.
	 */
	final List<Token> tokens;
	
	/**
	 * Kept unchanged for getExpression; tex() works only from the tokens.
	 */
	final String expression;
	
	/**
	 * @param tokens the tokens in Reverse Polish Notation
	 * @param expression the original expression
	 */
	public TexRPNExpression(List<Token> tokens, String expression)
	{
		this.tokens = tokens;
		this.expression = expression;
	}
	
	/**
	 * Converts the tokens to their TeX representation
	 * 
	 * @return the TeX string, or an empty string if nothing was produced
	 */
	public String tex()
	{
		Stack<String> stack = new Stack<>();
		for (Token t : tokens)
		{
			// Tokens that are not CalculationTokens are skipped, and no variable values are
			// supplied.
			if (t instanceof CalculationToken)
			{
				((CalculationToken) t).mutateStackForCalculation(stack, null);
			}
		}
		
		// No tokens yields "". Only the top entry is returned; anything left below it is ignored.
		if (stack.empty()) return "";
		return stack.pop();
	}
	
	@Override
	public String getExpression()
	{
		return expression;
	}
	
}
