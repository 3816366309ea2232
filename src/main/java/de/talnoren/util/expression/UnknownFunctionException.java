package de.talnoren.util.expression;

/**
 * Thrown when an expression calls a function that is not known.
 */
public class UnknownFunctionException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	
	public UnknownFunctionException(String message)
	{
		super(message);
	}
	
}
