/*
 * Loads HTML through Jobs.loadHtml and writes it through Jobs.writeHtml or
 * HtmlConverter.exportHtml, then compares sheets with Jobs.cells. Each table in a page becomes a
 * worksheet. Text in the head, styles, scripts and comments gives no cells, and spans, entities
 * and whitespace are resolved. Writing and loading back must give the same cells, both with the
 * default charset and in US-ASCII with character references.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.loader.HtmlConverter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * HTML files: load and write.
 */
class HtmlFileTest {

    /**
     * Decodes with the platform default charset.
     */
    private static InputStreamReader reader(byte[] bytes) {
        return new InputStreamReader(new ByteArrayInputStream(bytes));
    }

    @Test
    void tablesLoadAsWorksheetsWithSpansAndEntities() throws Exception {
        String page = "<!DOCTYPE html><html><head><title>t &amp; u</title>"
                + "<style>td { color: red } <td>no</td></style><script>if (a < b) document.write('<table>')</script></head>"
                + "<body><p>before</p><TABLE border=1><!-- <td>not a cell</td> -->"
                + "<tr><th colspan=\"2\">A &amp; B</th><td rowspan='2'>R</td><td>x</td></tr>"
                + "<tr><td>1 &lt; 2</td><td>&#x41;&#66;&nbsp;&eacute;&euro;&bogus;</td><td>y</tr>"
                + "<tr><td>  many \n  spaces<br/>next line </td></tr>"
                + "</table><table><tr><td>only</td></tr></table></body></html>";
        ExcelDocument doc = new ExcelDocument(1);
        // A null result means the load succeeded.
        assertNull(Jobs.loadHtml(doc, reader(page.getBytes(StandardCharsets.ISO_8859_1))));

        assertEquals(2, doc.SheetCount());
        assertEquals("Sheet2", doc.easy_getSheetAt(1).getSheetName());
        // In the expected text, | ends a cell and / ends a row. Colspan 2 leaves an empty cell
        // after "A & B", rowspan 2 leaves the cell under R empty, the unknown &bogus; stays as
        // written, and whitespace runs fold to one space while <br/> gives a newline.
        assertEquals("A & B||R|x|/1 < 2|AB\u00a0\u00e9\u20ac&bogus;||y|/many spaces\nnext line||||/", Jobs.cells(Jobs.table(doc, 0)));
        assertEquals("only|/", Jobs.cells(Jobs.table(doc, 1)));

        // The converter logs "No table found!", which the load does not pass on
        assertNull(Jobs.loadHtml(doc, reader("<p>no table</p>".getBytes())));
        assertEquals("", doc.easy_getError());
        // A page without a table leaves the document with no sheets.
        assertEquals(0, doc.SheetCount());
    }

    @Test
    void writtenSheetLoadsBackEqual() throws Exception {
        ExcelDocument doc = new ExcelDocument(1);
        // The sheet name and cells carry markup characters, non-Latin text and a line break, so
        // escaping is exercised on both the title and the cells.
        doc.easy_getSheetAt(0).setSheetName("Prices <&>");
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        table.easy_getCell(0, 0).setValue("a < b & c > \"d\"");
        table.easy_getCell(0, 2).setValue("Grüße € \u4e2d");
        table.easy_getCell(1, 1).setValue("two\nlines");

        ByteArrayOutputStream html = new ByteArrayOutputStream();
        Jobs.writeHtml(doc, html, "prices <&>");
        String text = html.toString();
        // The title holds the escaped sheet name "Prices <&>", not the lower-case text passed to
        // writeHtml.
        assertTrue(text.startsWith("<!DOCTYPE html>") && text.contains("<title>Prices &lt;&amp;&gt;</title>"));

        ExcelDocument back = new ExcelDocument();
        Jobs.loadHtml(back, reader(html.toByteArray()));
        assertEquals(1, back.SheetCount());
        assertEquals(Jobs.cells(Jobs.table(doc, 0)), Jobs.cells(Jobs.table(back, 0)));

        // The notice stands above the table; what the charset cannot hold is written as a reference
        ByteArrayOutputStream ascii = new ByteArrayOutputStream();
        new HtmlConverter().exportHtml(new OutputStreamWriter(ascii, StandardCharsets.US_ASCII), doc, "", "/",
                (ExcelWorksheet) doc.easy_getSheetAt(0), new String[] {"Title", "Text & more"});
        text = ascii.toString(StandardCharsets.US_ASCII);
        // Characters outside US-ASCII become decimal references, for example ü as &#252; and € as
        // &#8364;.
        assertTrue(text.contains("<h1>Title</h1>\r\n<p>Text &amp; more</p>") && text.contains("Gr&#252;&#223;e &#8364; &#20013;"));
        // Loading into back again replaces its sheet, and the references decode to the same cells.
        Jobs.loadHtml(back, new InputStreamReader(new ByteArrayInputStream(ascii.toByteArray()), StandardCharsets.US_ASCII));
        assertEquals(Jobs.cells(Jobs.table(doc, 0)), Jobs.cells(Jobs.table(back, 0)));
    }
}
