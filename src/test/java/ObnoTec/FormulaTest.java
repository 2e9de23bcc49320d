/*
 * Checks that formulas, mostly in column B, are computed on the cells' current values each time a
 * worksheet is read as a list, a result set or XML through the easy_ReadExcelWorksheet_As* calls.
 * Values are set through Jobs.set and formulas through the helper, and value changes between reads
 * show up in the next read. The tests cover operators, functions, cross-sheet references, error
 * values, functions that are not computed, and circular references.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.io.biff.NumberFormulaResult;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Formulas are computed on the current cell values when a worksheet is read in memory.
 */
class FormulaTest {

    /**
     * Puts the formulas into column B from B1.
     */
    private static void formulas(ExcelDocument doc, String... formulas) {
        // Formula i goes to row i, column 1, so the first lands in B1.
        for (int i = 0; i < formulas.length; i++) {
            Jobs.table(doc, 0).easy_getCell(i, 1).setFormula(formulas[i]);
        }
    }

    @Test
    void readsComputeTheFormulasOnTheCurrentValues() throws Exception {
        ExcelDocument doc = new ExcelDocument(2);
        Jobs.set(doc, 0, 0, 0, "2", "numeric");
        Jobs.set(doc, 0, 1, 0, "3", "numeric");
        Jobs.set(doc, 1, 0, 0, "10", "numeric");
        // With A1=2 and A2=3, B2=A1*2=4, B3=SUM(A1:A2)=5 even without "=", and B1=B2+B3=9.
        // Sheet2!A1=10 gives 11, and the unfinished "=SUM(" reads as #NAME? with its row named in
        // the error.
        formulas(doc, "=B2+B3", "=A1*2", "SUM(A1:A2)", "=IF(A2>A1,\"up\",\"down\")", "=A1&\" items\"", "=A1/0",
                "=Sheet2!A1+1", "=SUM(");
        assertEquals("[[9], [4], [5], [up], [2 items], [#DIV/0!], [11], [#NAME?]]",
                doc.easy_ReadExcelWorksheet_AsList("Sheet1", "B1:B8").toString());
        assertTrue(doc.easy_getError().contains("row 8"), doc.easy_getError());

        // With A1 now 5, B2=10, B3=8 and B1=18, and A2>A1 no longer holds, so B4 is "down".
        Jobs.set(doc, 0, 0, 0, "5", "numeric");
        assertEquals("[[18], [10], [8], [down], [5 items], [#DIV/0!], [11]]",
                Jobs.rows(doc.easy_ReadExcelWorksheet_AsResultSet("Sheet1", "B1:B7")).toString());
        // With A2 now 1, B3=6 and B1=10+6=16, which the XML output must contain.
        Jobs.set(doc, 0, 1, 0, "1", "numeric");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        doc.easy_ReadExcelWorksheet_AsXML(xml, "Sheet1");
        assertTrue(xml.toString().contains("<Data>16</Data>"), xml.toString());
    }

    @Test
    void aFormulaWithAFunctionNotComputedKeepsTheValueItsCellHolds() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        Jobs.set(doc, 0, 0, 0, "20", "numeric");
        // A function that is not computed leaves the cell's own value. A1 keeps 20 under VLOOKUP
        // and A2 keeps "x" under =TRUE(), while B3, which holds no value, shows #NAME? for
        // =FALSE(), and no error is reported.
        Jobs.table(doc, 0).easy_getCell(0, 0).setFormula("=VLOOKUP(\"b\",C1:D2,2,FALSE())");
        Jobs.table(doc, 0).easy_getCell(0, 0).setFormulaResult(new NumberFormulaResult(20));
        Jobs.set(doc, 0, 1, 0, "x", "string");
        Jobs.table(doc, 0).easy_getCell(1, 0).setFormula("=TRUE()");
        formulas(doc, "=A1*2", "=A2&A3", "=FALSE()");
        assertEquals("[[20, 40], [x, x], [null, #NAME?]]", doc.easy_ReadExcelWorksheet_AsList("Sheet1").toString());
        assertEquals("", doc.easy_getError());
    }

    @Test
    void operatorsFunctionsErrorsAndCircularReferencesFollowTheSpreadsheetRules() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        doc.easy_getSheetAt(0).setSheetName("My sheet");
        Jobs.set(doc, 0, 0, 0, "2", "numeric");
        Jobs.set(doc, 0, 1, 0, "x", "string");
        Jobs.set(doc, 0, 2, 0, "true", "boolean");
        // Each formula is followed by its expected text. For example, -2^2 is 4 because negation
        // binds before ^, and 1&2+3 is "15" because & binds after +.
        String[] cases = {"=-2^2", "4", "=1+2*3^2-8/4", "17", "=(1+2)*50%", "1.5", "=1&2+3", "15",
                "=AND(\"abc\"=\"ABC\",A4=0,A4=\"\",1<\"a\",\"a\"<TRUE,A1<>A2)", "true", "=SUM(A1:A4,1)", "3",
                "=COUNT(A1:A4,\"3\",\"x\")", "2", "=AVERAGE(A1:A4,4)", "3", "=MAX(A1:A4,-1)-MIN(A1:A4,-1)", "3",
                "=OR(NOT(A1),A3)", "true", "=ROUND(-2.345,2)+ABS(-1)", "-1.35", "=CONCATENATE(\"a\",A1,TRUE)", "a2TRUE",
                "=LEN($A$2&\"yz\")", "3", "='My sheet'!A1+'My sheet'!$A$1", "4", "=IF(A1>5,1)", "false",
                "=A2+1", "#VALUE!", "=Other!A1", "#REF!", "=FOO(1)", "#NAME?", "=SUM(A1,1/0)", "#DIV/0!"};
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < cases.length; i += 2) {
            // Case i/2 goes to row i/2 of column B, and its expected value is appended in the
            // list's "[[..], [..]]" form.
            Jobs.table(doc, 0).easy_getCell(i / 2, 1).setFormula(cases[i]);
            expected.append(i == 0 ? "[" : ", ").append('[').append(cases[i + 1]).append(']');
        }
        // cases.length / 2 is the number of formulas, so the range ends at the last one.
        assertEquals(expected + "]", doc.easy_ReadExcelWorksheet_AsList("My sheet", "B1:B" + cases.length / 2).toString());
        assertEquals("", doc.easy_getError());

        // C1 and D1 refer to each other. After a full read, both show #REF! and only C1 is listed
        // as a circular reference.
        Jobs.table(doc, 0).easy_getCell(0, 2).setFormula("=D1");
        Jobs.table(doc, 0).easy_getCell(0, 3).setFormula("=C1+1");
        doc.easy_ReadExcelWorksheet_AsList("My sheet");
        assertEquals("[[#REF!, #REF!]]", doc.easy_ReadExcelWorksheet_AsList("My sheet", "C1:D1").toString());
        assertEquals("[My sheet!C1]", doc.getCircularReferences().toString());
    }
}
