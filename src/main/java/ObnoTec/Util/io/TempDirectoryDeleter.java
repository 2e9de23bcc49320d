package ObnoTec.Util.io;

import java.io.File;

/**
 * Deletes a temporary folder with everything in it.
 */
public class TempDirectoryDeleter {

    private String error = "";

    /**
     * Deletes the file or folder, the folder's contents first. Returns false, with the reason in
     * getError, when something could not be deleted; a missing file counts as deleted.
     */
    public boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean result = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                result &= delete(child);
            }
        }
        if (!file.delete()) {
            error += "Cannot delete " + file.getPath();
            result = false;
        }
        return result;
    }

    public String getError() {
        return error;
    }
}
