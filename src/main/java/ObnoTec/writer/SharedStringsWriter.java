package ObnoTec.writer;

import ObnoTec.xlsb.BinaryPartConverter;
import ObnoTec.xlsx.PackageExtractor;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes the shared strings part of a package.
 */
public class SharedStringsWriter {

    /**
     * Writes xl/sharedStrings.xml from the strings the sheet writer gathered in shared; the VBA
     * project (macros) changes nothing in this part. For XLSB (binary), the last of the part
     * writers, it then turns the package's parts into binary ones with their content types.
     */
    public void write(String folder, String separator, SharedFormulaWriter shared, boolean macros, boolean binary) throws IOException {
        try (Writer out = PackageExtractor.openPart(folder, separator, "xl/sharedStrings.xml")) {
            out.write("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\"" + shared.getCount()
                    + "\" uniqueCount=\"" + shared.getStrings().size() + "\">");
            for (String text : shared.getStrings()) {
                out.write("<si><t xml:space=\"preserve\">" + PackageExtractor.escape(text) + "</t></si>");
            }
            out.write("</sst>");
        }
        if (binary) {
            new BinaryPartConverter().toBinary(folder);
        }
    }
}
