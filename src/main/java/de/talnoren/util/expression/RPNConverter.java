package de.talnoren.util.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Converts an infix expression to a list of {@link CalculationToken}s in Reverse Polish Notation and checks it.
 * 
 */
public class RPNConverter
{
	
	/**
	 * @param expression the infix expression
	 * @param functions the known functions by name
	 * @param operators the known operators by symbol; "'" is the unary minus, ")" (one operand), if present, is applied
	 *            to every bracketed group that is no function argument
	 * @param variables the declared variable names, or null if every identifier that is not a function is a variable
	 * @return the tokens in Reverse Polish Notation
	 * @throws UnknownFunctionException if a name followed by a bracket is no function
	 * @throws UnparsableExpressionException if the expression holds a bad character, a bad number, an undeclared
	 *             variable, unbalanced brackets or a wrong number of operands
	 */
	public static List<Token> toRPN(String expression, Map<String, CustomFunction> functions,
			Map<String, CustomOperator> operators, Set<String> variables)
			throws UnknownFunctionException, UnparsableExpressionException
	{
		Stack<Token> operatorStack = new Stack<>();
		StringBuilder output = new StringBuilder();
		Token last = null;
		int i = 0;
		while (i < expression.length())
		{
			char c = expression.charAt(i);
			int start = i;
			Token token;
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			else if (isDigit(c) || c == '.')
			{
				while (i < expression.length() && (isDigit(expression.charAt(i)) || expression.charAt(i) == '.'))
				{
					i++;
				}
				i = endOfExponent(expression, i);
				try
				{
					token = new NumberToken(expression.substring(start, i));
				}
				catch (NumberFormatException e)
				{
					throw new UnparsableExpressionException("Invalid number '" + expression.substring(start, i) + "'.");
				}
			}
			else if (isLetter(c) || c == '#')
			{
				// '#' stands for a blank expression
				i++;
				while (c != '#' && i < expression.length() && (isLetter(expression.charAt(i)) || isDigit(expression.charAt(i))))
				{
					i++;
				}
				String name = expression.substring(start, i);
				if (expression.substring(i).trim().startsWith("("))
				{
					token = functions.get(name);
					if (token == null)
					{
						throw new UnknownFunctionException("Unknown function '" + name + "'.");
					}
				}
				else if (variables != null ? variables.contains(name) : !functions.containsKey(name))
				{
					token = new VariableToken(name);
				}
				else if (functions.containsKey(name))
				{
					throw new UnparsableExpressionException("The function '" + name + "' needs its argument in brackets.");
				}
				else
				{
					throw new UnparsableExpressionException("Unknown variable '" + name + "'.");
				}
			}
			else if (c == '(' || c == ')' || c == ',')
			{
				token = new BracketToken(String.valueOf(c));
				i++;
			}
			else
			{
				String symbol = String.valueOf(c);
				// a minus with no operand before it is the unary minus
				boolean afterOperand = last instanceof NumberToken || last instanceof VariableToken
						|| (last instanceof BracketToken && last.getValue().equals(")"));
				if (c == '-' && !afterOperand)
				{
					symbol = "'";
				}
				token = operators.get(symbol);
				if (token == null)
				{
					throw new UnparsableExpressionException("Unexpected character '" + c + "' at position " + (i + 1)
							+ ".");
				}
				i++;
			}
			token.mutateStackForInfixTranslation(operatorStack, output);
			last = token;
		}
		while (!operatorStack.isEmpty())
		{
			Token token = operatorStack.pop();
			if (token instanceof BracketToken)
			{
				throw new UnparsableExpressionException("An opening bracket is not closed.");
			}
			output.append(token.getValue()).append(' ');
		}
		
		// read the tokens back from the Reverse Polish Notation and count the operands on the stack
		List<Token> tokens = new ArrayList<>();
		int depth = 0;
		for (String value : output.toString().split(" "))
		{
			CalculationToken token;
			int operands = 0;
			if (value.isEmpty())
			{
				continue;
			}
			else if (operators.containsKey(value))
			{
				token = operators.get(value);
				operands = operators.get(value).operandCount;
			}
			else if (value.equals(")"))
			{
				continue;
			}
			else if (functions.containsKey(value))
			{
				token = functions.get(value);
				operands = 1;
			}
			else if (isDigit(value.charAt(0)) || value.charAt(0) == '.')
			{
				token = new NumberToken(value);
			}
			else
			{
				token = new VariableToken(value);
			}
			if (depth < operands)
			{
				throw new UnparsableExpressionException("'" + (value.equals("'") ? "-" : value)
						+ "' lacks an operand.");
			}
			depth += 1 - operands;
			tokens.add(token);
		}
		if (depth == 0)
		{
			throw new UnparsableExpressionException("The expression is empty.");
		}
		if (depth > 1)
		{
			throw new UnparsableExpressionException("An operator is missing between operands.");
		}
		return tokens;
	}
	
	private static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}
	
	private static boolean isLetter(char c)
	{
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
	}
	
	/** @return the end of the exponent of a number ("e3", "E-3") starting at pos, or pos if there is none */
	private static int endOfExponent(String expression, int pos)
	{
		int i = pos + 1;
		if (pos < expression.length() && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E'))
		{
			if (i < expression.length() && (expression.charAt(i) == '+' || expression.charAt(i) == '-'))
			{
				i++;
			}
			if (i < expression.length() && isDigit(expression.charAt(i)))
			{
				while (i < expression.length() && isDigit(expression.charAt(i)))
				{
					i++;
				}
				return i;
			}
		}
		return pos;
	}
	
}
