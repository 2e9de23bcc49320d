/*
 * Holds one worksheet cell's state as plain fields: the value kept as text, a type string, a
 * number format, an optional formula with its computed result, and font flags. ExcelRow creates
 * cells on demand and copies them with Clone when a table is cloned. Readers such as the chart
 * code fall back to the column's type when the cell's type is null or "automatic".
 */
package ObnoTec;

import ObnoTec.io.biff.FormulaResult;

/**
 * A cell: its value as text, its data type ("string", "numeric", "date", "boolean" or
 * "automatic"), its number format, an optional formula with its result, and its font flags.
 */
public class ExcelCell {

    private String value = "";
    /**
     * Null until set; a null or "automatic" type makes ExcelChartSheet.isNumeric use the column's
     * type instead.
     */
    private String dataType;
    private String format = "";
    private String formula;
    private FormulaResult formulaResult;
    private int fontSize;
    private boolean bold;
    private boolean italic;
    private boolean wrap;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * A null formula and an empty one both count as no formula.
     */
    public boolean containsFormula() {
        return formula != null && formula.length() != 0;
    }

    public FormulaResult getFormulaResult() {
        return formulaResult;
    }

    public void setFormulaResult(FormulaResult formulaResult) {
        this.formulaResult = formulaResult;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * Copies every field; the strings are immutable, but both cells share the same FormulaResult
     * object rather than each holding a duplicate.
     */
    ExcelCell Clone() {
        ExcelCell copy = new ExcelCell();
        copy.value = value;
        copy.dataType = dataType;
        copy.format = format;
        copy.formula = formula;
        copy.formulaResult = formulaResult;
        copy.fontSize = fontSize;
        copy.bold = bold;
        copy.italic = italic;
        copy.wrap = wrap;
        return copy;
    }
}
