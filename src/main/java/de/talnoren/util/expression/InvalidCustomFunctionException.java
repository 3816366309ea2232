/*
 * Checked exception carrying only a message; the TeX builder rethrows it unchecked.
 */
package de.talnoren.util.expression;

public class InvalidCustomFunctionException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	
	public InvalidCustomFunctionException(String message)
	{
		super(message);
	}
	
}
