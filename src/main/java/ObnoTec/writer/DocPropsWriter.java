/*
 * Builds the core and app document-property parts as XML strings and hands each to
 * PackageExtractor.writePart under the folder. core.xml takes the title, subject, author, keywords
 * and comments of the summary information plus the category; app.xml takes the manager and
 * company. The element helper decides which tags appear, so a document with no properties still
 * gets both parts, each with just its root element.
 */
package ObnoTec.writer;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.xlsx.PackageExtractor;
import java.io.IOException;

/**
 * Writes docProps/app.xml and docProps/core.xml of a package; they are XML in XLSX and XLSB
 * alike.
 */
public class DocPropsWriter {

    /**
     * Writes the summary properties (and the category) to core.xml, the company and manager to
     * app.xml; empty properties are left out.
     */
    public void write(String folder, String separator, SummaryInformation summary, DocumentSummaryInformation info) throws IOException {
        StringBuilder core = new StringBuilder("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        element(core, "dc:title", summary.getTitle());
        element(core, "dc:subject", summary.getSubject());
        element(core, "dc:creator", summary.getAuthor());
        element(core, "cp:keywords", summary.getKeywords());
        element(core, "dc:description", summary.getComments());
        // The category comes from the document summary information, not the summary, yet it is
        // written to core.xml as cp:category.
        element(core, "cp:category", info.getCategory());
        PackageExtractor.writePart(folder, separator, "docProps/core.xml", core.append("</cp:coreProperties>").toString());

        StringBuilder app = new StringBuilder("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">");
        element(app, "Manager", info.getManager());
        element(app, "Company", info.getCompany());
        PackageExtractor.writePart(folder, separator, "docProps/app.xml", app.append("</Properties>").toString());
    }

    private static void element(StringBuilder xml, String name, String value) {
        // Null and empty values are both skipped; the value is escaped with
        // PackageExtractor.escape, while the tag name is written as given.
        if (value != null && value.length() != 0) {
            xml.append('<').append(name).append('>').append(PackageExtractor.escape(value)).append("</").append(name).append('>');
        }
    }
}
