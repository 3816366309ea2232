package de.talnoren.util.expression;

import java.util.Stack;

/**
 * An opening or closing bracket or the comma between function arguments. These only steer the translation to Reverse
 * Polish Notation and do not take part in calculations.
 * 
 */
class BracketToken extends Token
{
	
	BracketToken(String value)
	{
		super(value);
	}
	
	private boolean isOpening()
	{
		return getValue().equals("(");
	}
	
	@Override
	public void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
			throws UnparsableExpressionException
	{
		if (isOpening())
		{
			operatorStack.push(this);
			return;
		}
		
		// write everything since the opening bracket
		while (operatorStack.isEmpty() || !(operatorStack.peek() instanceof BracketToken))
		{
			if (operatorStack.isEmpty())
			{
				throw new UnparsableExpressionException(getValue().equals(",")
						? "A comma stands outside of the brackets of a function."
						: "A closing bracket has no opening bracket.");
			}
			output.append(operatorStack.pop().getValue()).append(' ');
		}
		
		if (getValue().equals(")"))
		{
			operatorStack.pop();
			if (!operatorStack.isEmpty() && operatorStack.peek() instanceof CustomFunction)
			{
				output.append(operatorStack.pop().getValue()).append(' ');
			}
			else
			{
				// marks a bracketed group; applied only where the operators give ")" a meaning
				output.append(") ");
			}
		}
	}
	
}
