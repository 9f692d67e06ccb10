/*
 * Holds a parsed TeX formula with its width, height and source string, all set once in the
 * constructor and readable through getters or the public fields.
 */
package app.latex;

import org.scilab.forge.jlatexmath.core.TeXFormula;

public class FormulaInfo {
    public int width;
    public TeXFormula formula;
    public int height;
    public String source;

    public FormulaInfo(TeXFormula formula, int width, int height, String source) {
        this.width = width;
        this.formula = formula;
        this.height = height;
        this.source = source;
    }

    public int getHeight() {
        return this.height;
    }

    public String getSource() {
        return this.source;
    }

    public int getWidth() {
        return this.width;
    }

    public TeXFormula getFormula() {
        return this.formula;
    }
}
