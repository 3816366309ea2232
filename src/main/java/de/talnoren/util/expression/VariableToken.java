package de.talnoren.util.expression;

import java.util.Map;
import java.util.Stack;

/**
 * A variable, replaced by its value if one is given, else kept by name
 * 
 */
class VariableToken extends CalculationToken
{
	
	VariableToken(String name)
	{
		super(name);
	}
	
	@Override
	public void mutateStackForCalculation(Stack<String> stack, Map<String, String> variableValues)
	{
		if (variableValues != null && variableValues.containsKey(getValue()))
		{
			stack.push(variableValues.get(getValue()));
		}
		else
		{
			stack.push(getValue());
		}
	}
	
	@Override
	public void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
	{
		output.append(getValue()).append(' ');
	}
	
}
