package de.talnoren.util.expression;

import java.util.Map;
import java.util.Stack;

/**
 * An operator given by its symbol, associativity, precedence and number of operands. Subclasses give the text of its
 * application.
 * 
 */
public abstract class CustomOperator extends CalculationToken
{
	
	final boolean leftAssociative;
	
	final int precedence;
	
	final int operandCount;
	
	/** A left associative binary operator of the lowest precedence (1), like + */
	public CustomOperator(String symbol)
	{
		this(symbol, true, 1, 2);
	}
	
	/** A left associative binary operator */
	public CustomOperator(String symbol, int precedence)
	{
		this(symbol, true, precedence, 2);
	}
	
	/** A binary operator */
	public CustomOperator(String symbol, boolean leftAssociative, int precedence)
	{
		this(symbol, leftAssociative, precedence, 2);
	}
	
	/**
	 * @param symbol the character of the operator
	 * @param leftAssociative whether a op b op c means (a op b) op c
	 * @param precedence higher binds stronger
	 * @param operandCount 1 for a prefix operator, 2 for a binary one
	 */
	public CustomOperator(String symbol, boolean leftAssociative, int precedence, int operandCount)
	{
		super(symbol);
		this.leftAssociative = leftAssociative;
		this.precedence = precedence;
		this.operandCount = operandCount;
	}
	
	/**
	 * @param values the operands as text, in the order they stand in the expression
	 * @return the text of the operation
	 */
	protected abstract String applyOperation(String[] values);
	
	@Override
	public void mutateStackForCalculation(Stack<String> resultStack, Map<String, String> variablesAndValues)
	{
		String[] values = new String[operandCount];
		for (int i = operandCount - 1; i >= 0; i--)
		{
			values[i] = resultStack.pop();
		}
		resultStack.push(applyOperation(values));
	}
	
	@Override
	public void mutateStackForInfixTranslation(Stack<Token> operatorStack, StringBuilder output)
	{
		// a prefix operator has no left operand, so it binds nothing written before it
		while (operandCount > 1 && !operatorStack.isEmpty() && operatorStack.peek() instanceof CustomOperator)
		{
			CustomOperator top = (CustomOperator) operatorStack.peek();
			if (leftAssociative ? precedence > top.precedence : precedence >= top.precedence)
			{
				break;
			}
			output.append(operatorStack.pop().getValue()).append(' ');
		}
		operatorStack.push(this);
	}
	
}
