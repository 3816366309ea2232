package de.talnoren.util.expression;

import java.util.Stack;

/**
 * Base class of every token of an expression: numbers, variables, operators, functions, brackets and commas.
 * 
 */
public abstract class Token
{
	
	private final String value;
	
	public Token(String value)
	{
		this.value = value;
	}
	
	/** @return the text of this token as it stands in the expression */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * One step of the translation from infix to Reverse Polish Notation (shunting-yard): the token either goes to the
	 * output, followed by a blank, or onto the operator stack.
	 * 
	 * @param operatorStack stack of operators, functions and opening brackets not yet written
	 * @param output the expression in Reverse Polish Notation, tokens separated by blanks
	 * @throws UnparsableExpressionException if brackets or commas do not match
	 */
	public abstract void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
			throws UnparsableExpressionException;
	
}
