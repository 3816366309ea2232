package de.talnoren.util.expression;

import java.util.Map;
import java.util.Stack;

/**
 * A function of one argument, written as name(argument). Subclasses give the text of its application.
 * 
 */
public abstract class CustomFunction extends CalculationToken
{
	
	/**
	 * @param name the name of the function: a letter or underscore, followed by letters, digits or underscores
	 * @throws InvalidCustomFunctionException if the name is not valid
	 */
	public CustomFunction(String name) throws InvalidCustomFunctionException
	{
		super(name);
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
		{
			throw new InvalidCustomFunctionException("Invalid function name '" + name + "'.");
		}
	}
	
	/**
	 * @param args the arguments as text
	 * @return the text of the function applied to the arguments
	 */
	public abstract String applyFunction(String... args);
	
	@Override
	public void mutateStackForCalculation(Stack<String> resultStack, Map<String, String> variablesAndValues)
	{
		resultStack.push(applyFunction(resultStack.pop()));
	}
	
	@Override
	public void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
	{
		// written out when its closing bracket is reached
		operatorStack.push(this);
	}
	
}
