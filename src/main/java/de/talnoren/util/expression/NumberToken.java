/*
 * Keeps a numeric literal as its source text and as a double parsed once in the constructor.
 * Evaluation pushes the double, infix translation echoes the source text, and equality and hashing
 * compare only the text, so "1" and "1.0" are unequal.
 */
package de.talnoren.util.expression;

import java.util.Map;
import java.util.Stack;

/**
 * Simple constant, directly translatable to a double value
 * 
 */
public class NumberToken extends CalculationToken
{
	
	private final double doubleValue;
	
	public NumberToken(String value)
	{
		super(value);
		// An e or E after the first character splits mantissa from exponent: "2.5E3" lowercases to
		// "2.5e3", pos 3, giving 2.5 × 10^3 = 2500.0; other text goes straight to parseDouble.
		if (value.indexOf('E') > 0 || value.indexOf('e') > 0)
		{
			value = value.toLowerCase();
			int pos = value.indexOf('e');
			double mantissa = Double.parseDouble(value.substring(0, pos));
			double exponent = Double.parseDouble(value.substring(pos + 1));
			doubleValue = mantissa * Math.pow(10., exponent);
		}
		else
		{
			doubleValue = Double.parseDouble(value);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof NumberToken)
		{
			NumberToken t = (NumberToken) obj;
			return t.getValue().equals(getValue());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return getValue().hashCode();
	}
	
	@Override
	public void mutateStackForCalculation(Stack<String> stack, Map<String, String> variableValues)
	{
		// Pushes the double's string form, so "2.5E3" enters the stack as "2500.0".
		stack.push(doubleValue + "");
	}
	
	@Override
	public void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
	{
		output.append(getValue()).append(' ');
	}
	
}
