package ObnoTec.xlsx;

import java.io.OutputStream;
import java.sql.ResultSet;

/**
 * Writes a result set as XML.
 */
public class ResultSetXmlWriter {
    public ResultSetXmlWriter(String encoding) {
    }

    public boolean write(OutputStream out, ResultSet rs) {
        throw new UnsupportedOperationException("not written yet");
    }
}
