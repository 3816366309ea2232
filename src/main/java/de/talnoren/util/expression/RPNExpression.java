package de.talnoren.util.expression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An expression in Reverse Polish Notation whose calculation gives its term with the variables replaced by their
 * values
 * 
 */
class RPNExpression implements Calculable
{
	
	private final List<Token> tokens;
	
	private final String expression;
	
	private final Map<String, String> variables;
	
	RPNExpression(List<Token> tokens, String expression, Map<String, String> variables)
	{
		this.tokens = tokens;
		this.expression = expression;
		this.variables = new HashMap<>(variables);
	}
	
	@Override
	public String calculate()
	{
		return calculate(variables);
	}
	
	/** @param variableAndValues pairs of a variable name and its value */
	@Override
	public String calculate(String... variableAndValues)
	{
		Map<String, String> values = new HashMap<>(variables);
		for (int i = 0; i + 1 < variableAndValues.length; i += 2)
		{
			values.put(variableAndValues[i], variableAndValues[i + 1]);
		}
		return calculate(values);
	}
	
	private String calculate(Map<String, String> values)
	{
		Stack<String> stack = new Stack<>();
		for (Token t : tokens)
		{
			((CalculationToken) t).mutateStackForCalculation(stack, values);
		}
		return stack.pop();
	}
	
	@Override
	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}
	
	@Override
	public String getExpression()
	{
		return expression;
	}
	
}
