package de.talnoren.util.expression;

/**
 * Thrown when an expression cannot be parsed: bad characters, unknown variables, unbalanced brackets or a wrong
 * number of operands.
 */
public class UnparsableExpressionException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	
	public UnparsableExpressionException(String message)
	{
		super(message);
	}
	
}
