package de.talnoren.util.expression.tex;

import de.talnoren.util.expression.CustomFunction;
import de.talnoren.util.expression.CustomOperator;
import de.talnoren.util.expression.RPNConverter;
import de.talnoren.util.expression.UnknownFunctionException;
import de.talnoren.util.expression.UnparsableExpressionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts an expression to a {@link TexRPNExpression}. Every identifier that is not a function is a variable.
 * 
 */
class TexRPNConverter
{
	
	static TexRPNExpression toRPNExpression(String expression, Map<String, CustomFunction> functions,
			Map<String, CustomOperator> operators) throws UnknownFunctionException, UnparsableExpressionException
	{
		// brackets typed around a group stay visible in TeX
		Map<String, CustomOperator> withBrackets = new HashMap<>(operators);
		withBrackets.put(")", new CustomOperator(")", true, 0, 1)
		{
			@Override
			protected String applyOperation(String[] values)
			{
				return "\\left(" + values[0] + "\\right)";
			}
		});
		return new TexRPNExpression(RPNConverter.toRPN(expression, functions, withBrackets, null), expression);
	}
	
}
