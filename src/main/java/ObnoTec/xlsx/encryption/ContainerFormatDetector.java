package ObnoTec.xlsx.encryption;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unpacks and packs the zip of a package.
 */
public class ContainerFormatDetector {
    /**
     * Unzips a package into the folder; false, having read at most 2048 bytes, when the input is not a zip.
     */
    public boolean extract(String folder, InputStream in) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Zips the folder's contents, entry names relative to it.
     */
    public void zipFolder(String folder, OutputStream out) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
