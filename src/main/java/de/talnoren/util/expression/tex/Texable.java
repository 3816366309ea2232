package de.talnoren.util.expression.tex;

/**
 * An expression that can be converted to a TeX representation.
 * 
 */
public interface Texable
{
	
	/** @return a LaTeX expression */
	String tex();
	
	/** @return The base expression from which the Texable was created */
	String getExpression();
}
