import ObnoTec.ExcelDocument;
import ObnoTec.ExcelTable;
import ObnoTec.ExcelWorksheet;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Builds a document with two worksheets and a chart sheet, fills some cells, protects the
 * workbook, prints the sheets, then tries to write an XLS file. Without a licence the write is
 * refused, and the refusal is printed.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ExcelDocument doc = new ExcelDocument(2, 1);
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        table.easy_getCell(0, 0).setValue("Item");
        table.easy_getCell(0, 1).setValue("Price");
        table.easy_getCell(1, 0).setValue("Tea");
        table.easy_getCell(1, 1).setValue("3.5");
        table.easy_getCell(1, 1).setDataType("numeric");
        doc.setWorkbookProtection(true, false, "secret");

        for (int i = 0; i < doc.SheetCount(); i++) {
            System.out.println("Sheet " + i + ": " + doc.easy_getSheetAt(i).getSheetName());
        }
        System.out.println("Structure protected: " + doc.IsStructureProtected());

        File file = new File("example.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            doc.easy_WriteXLSFile(out);
            System.out.println("Written: " + file);
        } catch (Exception ex) {
            System.out.println("Write refused: " + doc.easy_getError().trim());
        }
        if (file.length() == 0) {
            file.delete();
        }
    }
}
