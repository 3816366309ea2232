package de.talnoren.util.expression;

/**
 * Base interface for expressions that are calculable.<br>
 * Every mutable term can be given variables with defined values and calculate() to obtain a calculated term. The
 * calculated term equals the input expression, but variables
 * an binary operations are resolved if possible
 * 
 */
public interface Calculable
{
	
	/** Calculates the expression, without any variables etc. */
	String calculate();
	
	/** Calculates an expression with variable replacements */
	String calculate(String... variableAndValues);
	
	/**
	 * Sets a variable to a constant
	 * 
	 * @param name Name of the variable to replace
	 * @param value value of the variable
	 */
	void setVariable(String name, String value);
	
	/** returns the expression to calculate */
	String getExpression();
}
