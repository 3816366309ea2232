/*
 * Checks the TeX text that TexExpressionBuilder produces: numbers gain ".0", "/" becomes \frac
 * with "-b" as \minus b, and functions get \mathrm. The TeXFormula constructor must accept the
 * result, and blank input gives "#".
 */
package de.talnoren.util.expression.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.scilab.forge.jlatexmath.TeXFormula;

class TexExpressionBuilderTest
{
	
	@Test
	void previewShowsFormulaInTex() throws Exception
	{
		String tex = TexExpressionBuilder.create("a*(x+1)^2/-b+sin(k*x)").build().tex();
		assertEquals("\\frac{a\\cdot \\left(x+1.0\\right)^{2.0}}{\\minus b}+\\mathrm{sin}\\left(k\\cdot x\\right)", tex);
		// TexView renders it
		new TeXFormula("f(x)=" + tex);
		// a blank expression stays blank
		assertEquals("#", TexExpressionBuilder.create(" ").build().tex());
	}
	
}
