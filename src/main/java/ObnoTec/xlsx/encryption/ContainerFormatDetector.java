package ObnoTec.xlsx.encryption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks and packs the zip of a package.
 */
public class ContainerFormatDetector {
    /**
     * Unzips a package into the folder and returns true; returns false, having read only the
     * four bytes of the zip signature, when the input is not a zip. The stream is not closed.
     */
    public boolean extract(String folder, InputStream in) throws IOException {
        byte[] signature = in.readNBytes(4);
        if (!Arrays.equals(signature, new byte[]{'P', 'K', 3, 4})) {
            return false;
        }
        File root = new File(folder).getCanonicalFile();
        ZipInputStream zip = new ZipInputStream(new SequenceInputStream(new ByteArrayInputStream(signature), in));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File file = new File(root, entry.getName()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath())) {
                throw new IOException("Invalid entry name in the package: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                zip.transferTo(out);
            }
        }
        return true;
    }

    /**
     * Zips the folder's contents into the stream, entry names relative to the folder with "/",
     * [Content_Types].xml first. The zip is finished; the stream is left open.
     */
    public void zipFolder(String folder, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        File root = new File(folder);
        File types = new File(root, "[Content_Types].xml");
        if (types.isFile()) {
            add(zip, types, "");
        }
        for (File file : list(root)) {
            if (!file.equals(types)) {
                add(zip, file, "");
            }
        }
        zip.finish();
        out.flush();
    }

    private void add(ZipOutputStream zip, File file, String prefix) throws IOException {
        String name = prefix + file.getName();
        if (file.isDirectory()) {
            for (File child : list(file)) {
                add(zip, child, name + "/");
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }
}
