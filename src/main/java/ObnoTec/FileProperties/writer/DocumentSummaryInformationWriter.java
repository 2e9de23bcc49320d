package ObnoTec.FileProperties.writer;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.FileProperties.SummaryInformation;
import ObnoTec.Util.io.CompoundFileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes the summary property-set streams ([MS-OLEPS]) of an XLS file, each STREAM_SIZE bytes
 * long so that the directory can be laid out before they are written.
 */
public class DocumentSummaryInformationWriter {

    /**
     * The length of each stream: its property set, then zeros.
     */
    public static final int STREAM_SIZE = 4096;

    private static final int[] SUMMARY_FMTID = {0xF29F85E0, 0x10684FF9, 0x000891AB, 0xD9B3272B};
    private static final int[] DOCUMENT_SUMMARY_FMTID = {0xD5CDD502, 0x101B2E9C, 0x00089793, 0xAEF92C2B};

    /**
     * Writes the SummaryInformation stream: title (2), subject (3), author (4), keywords (5) and
     * comments (6).
     */
    public void writeSummaryInformation(CompoundFileWriter writer, SummaryInformation info, int sectorSize, long miniStreamCutoff) throws IOException {
        write(writer, SUMMARY_FMTID, new int[]{2, 3, 4, 5, 6},
                new String[]{info.getTitle(), info.getSubject(), info.getAuthor(), info.getKeywords(), info.getComments()});
    }

    /**
     * Writes the DocumentSummaryInformation stream: category (2), manager (14) and company (15).
     */
    public void writeDocumentSummaryInformation(CompoundFileWriter writer, DocumentSummaryInformation info, int sectorSize, long miniStreamCutoff) throws IOException {
        write(writer, DOCUMENT_SUMMARY_FMTID, new int[]{2, 14, 15},
                new String[]{info.getCategory(), info.getManager(), info.getCompany()});
    }

    /**
     * Writes a property set stream with one section: the code page (1252 when every value has
     * its characters, else 1200, UTF-16LE), then each non-empty value, cut to 255 characters, as
     * a string in that code page.
     */
    private static void write(CompoundFileWriter writer, int[] fmtid, int[] ids, String[] values) throws IOException {
        boolean ansi = true;
        for (String value : values) {
            ansi &= value == null || Charset.forName("windows-1252").newEncoder().canEncode(value);
        }
        Charset charset = ansi ? Charset.forName("windows-1252") : StandardCharsets.UTF_16LE;
        int count = 1;
        for (String value : values) {
            count += value == null || value.isEmpty() ? 0 : 1;
        }
        ByteBuffer stream = ByteBuffer.allocate(STREAM_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        stream.putShort((short) 0xFFFE).putShort((short) 0).putInt(0x00020006).put(new byte[16]).putInt(1);
        for (int part : fmtid) {
            stream.putInt(part);
        }
        stream.putInt(48);
        int offset = 8 + 8 * count;
        stream.position(48 + offset);
        stream.putInt(48 + 8, 1).putInt(48 + 12, offset);
        stream.putInt(2).putShort((short) (ansi ? 1252 : 1200)).putShort((short) 0);
        int property = 1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].isEmpty()) {
                continue;
            }
            byte[] text = values[i].substring(0, Math.min(values[i].length(), 255)).getBytes(charset);
            int size = text.length + (ansi ? 1 : 2);
            stream.putInt(48 + 8 + 8 * property, ids[i]).putInt(48 + 12 + 8 * property, stream.position() - 48);
            stream.putInt(30).putInt(size).put(text).position(stream.position() + size - text.length + (4 - size % 4) % 4);
            property++;
        }
        stream.putInt(48, stream.position() - 48).putInt(48 + 4, count);
        writer.write(stream.array());
    }
}
