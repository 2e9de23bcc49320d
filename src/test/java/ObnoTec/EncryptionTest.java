/*
 * Round-trips encrypted workbooks between ExcelDocument, driven through Jobs, and Apache POI,
 * which acts as the independent encryptor and decryptor. POI builds plain XLSX bytes and wraps
 * them in an ECMA-376 container with Standard or Agile encryption, or writes HSSF workbooks under
 * a user password. The document reads these with a password set by setEncryptionOptions(0, ...).
 * In the other direction, a document set up by setEncryptionOptions(1, ...) writes XLSX, XLSB or
 * XLS that POI must open. The last test builds an RC4 FILEPASS record by hand and checks
 * DocumentCipher.cryptWorkbookStream against POI's HSSF reader.
 */
package ObnoTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoTec.ole.encryption.DocumentCipher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encrypted files: XLSX and XLSB packages in ECMA-376 Standard or Agile encrypted containers,
 * and XLS workbook streams with RC4 and RC4 CryptoAPI (FILEPASS), read and written against POI.
 */
class EncryptionTest {

    /**
     * JUnit supplies a fresh directory, and paths under it are passed to the Jobs load and write
     * calls.
     */
    @TempDir
    Path temp;

    /**
     * A document with "secret" in A1 and 42 in B1 and the password to open.
     */
    private static ExcelDocument document(String password) {
        ExcelDocument doc = new ExcelDocument(1);
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        table.easy_getCell(0, 0).setValue("secret");
        table.easy_getCell(0, 1).setValue("42");
        // Marking B1 numeric lets POI read it as the number 42 rather than as text.
        table.easy_getCell(0, 1).setDataType("numeric");
        // Encryption type 1 makes the written file carry this password to open.
        doc.easy_getOptions().setEncryptionOptions(1, password);
        return doc;
    }

    /**
     * An empty document that opens files with the password.
     */
    private static ExcelDocument reader(String password) {
        ExcelDocument doc = new ExcelDocument();
        // Type 0 still keeps the password, which the loads use to decrypt.
        doc.easy_getOptions().setEncryptionOptions(0, password);
        return doc;
    }

    private static void assertCells(ExcelDocument doc) {
        ExcelTable table = ((ExcelWorksheet) doc.easy_getSheetAt(0)).easy_getExcelTable();
        assertEquals("secret", table.easy_getCell(0, 0).getValue());
        assertEquals("42", table.easy_getCell(0, 1).getValue());
    }

    private static void assertCells(Workbook wb) {
        Sheet sheet = wb.getSheetAt(0);
        assertEquals("secret", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(42, sheet.getRow(0).getCell(1).getNumericCellValue());
    }

    private static byte[] bytes(Workbook wb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook passed in is empty. The sheet and its two cells are added here, then the
        // workbook is written and closed, so each instance serves one call.
        wb.createSheet("Sheet1");
        wb.getSheetAt(0).createRow(0).createCell(0).setCellValue("secret");
        wb.getSheetAt(0).getRow(0).createCell(1).setCellValue(42);
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    private static byte[] poiEncrypted(EncryptionMode mode, String password) throws Exception {
        // The plain package goes into the encryptor's data stream on a new file system, and
        // closing that stream in the try block completes the encrypted content before the file
        // system is serialized.
        byte[] zip = bytes(new XSSFWorkbook());
        POIFSFileSystem fs = new POIFSFileSystem();
        Encryptor encryptor = new EncryptionInfo(mode).getEncryptor();
        encryptor.confirmPassword(password);
        try (OutputStream out = encryptor.getDataStream(fs)) {
            out.write(zip);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        fs.writeFilesystem(file);
        return file.toByteArray();
    }

    @Test
    void loadsPackagesThatPoiEncryptedAgileAndStandard() throws Exception {
        for (EncryptionMode mode : new EncryptionMode[]{EncryptionMode.agile, EncryptionMode.standard}) {
            byte[] file = poiEncrypted(mode, "pass");
            ExcelDocument doc = reader("pass");
            // With the right password the load returns null, meaning no error, and the mode name
            // labels any failure.
            assertNull(Jobs.loadXlsx(doc, new ByteArrayInputStream(file), temp + "/in"), mode.toString());
            assertCells(doc);
            // A wrong password yields the cipher's WRONG_PASSWORD text followed by "\n\r".
            String errors = Jobs.loadXlsx(reader("wrong"), new ByteArrayInputStream(file), temp + "/in");
            assertEquals(DocumentCipher.WRONG_PASSWORD + "\n\r", errors, mode.toString());
        }
    }

    /**
     * The package Decryptor opens from a file written with a password to open.
     */
    private static byte[] poiDecrypted(byte[] file, String password) throws Exception {
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file))) {
            // EncryptionInfo read from the file selects the decryptor for however it was
            // encrypted, and verifyPassword must succeed before the data stream is read.
            Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
            assertTrue(decryptor.verifyPassword(password));
            return decryptor.getDataStream(fs).readAllBytes();
        }
    }

    @Test
    void writesXlsxAndXlsbThatPoiDecrypts() throws Exception {
        for (boolean xlsb : new boolean[]{false, true}) {
            ExcelDocument doc = document("pass");
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // the encryption type sends the zipped package into the encrypted container
            assertEquals("", xlsb ? Jobs.writeXlsb(doc, file, temp + "/out") : Jobs.writeXlsx(doc, file, temp + "/out"));

            byte[] decrypted = poiDecrypted(file.toByteArray(), "pass");
            // The decrypted bytes must start with the zip signature "PK", for XLSB as well as
            // XLSX.
            assertEquals("PK", new String(decrypted, 0, 2, "ISO-8859-1"));
            // Only XLSX is opened with XSSFWorkbook. The XLSB package is checked only by loading
            // it back into a document.
            if (!xlsb) {
                assertCells(new XSSFWorkbook(new ByteArrayInputStream(decrypted)));
            }
            ExcelDocument back = reader("pass");
            ByteArrayInputStream in = new ByteArrayInputStream(file.toByteArray());
            assertNull(xlsb ? Jobs.loadXlsb(back, in, temp + "/in") : Jobs.loadXlsx(back, in, temp + "/in"));
            assertCells(back);
        }
    }

    @Test
    void emptyPasswordToOpenIsTheDefaultPassword() throws Exception {
        ExcelDocument doc = document("");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Jobs.writeXlsx(doc, file, temp + "/out");
        // A document written with an empty password to open is decrypted by POI with
        // Decryptor.DEFAULT_PASSWORD, and a file POI encrypted with that default opens here with
        // an empty password.
        poiDecrypted(file.toByteArray(), Decryptor.DEFAULT_PASSWORD);

        ExcelDocument back = reader("");
        assertNull(Jobs.loadXlsx(back, new ByteArrayInputStream(poiEncrypted(EncryptionMode.agile, Decryptor.DEFAULT_PASSWORD)), temp + "/in"));
        assertCells(back);
    }

    private static byte[] hssf(String password) throws Exception {
        // The password sits in POI's static key holder, so finally clears it to keep it from
        // reaching later HSSF reads and writes.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try {
            return bytes(new HSSFWorkbook());
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }

    @Test
    void loadsXlsThatPoiEncrypted() throws Exception {
        byte[] file = hssf("pass");
        ExcelDocument doc = reader("pass");
        assertNull(Jobs.loadXls(doc, new ByteArrayInputStream(file)));
        assertCells(doc);
        // After decryption, no FILEPASS (type 47) record is left in the record list.
        assertNull(doc.workbook.biffList().findRecord(47));
        String errors = Jobs.loadXls(reader("wrong"), new ByteArrayInputStream(file));
        assertTrue(errors.contains("could not decrypt"), errors);
    }

    @Test
    void protectedWorkbookIsWrittenEncryptedWithTheDefaultPassword() throws Exception {
        ExcelDocument doc = document("");
        doc.easy_getOptions().setEncryptionOptions(0, "");
        // Adding workbook protection under type 0 raises the encryption type to 2.
        doc.setWorkbookProtection(true, false, "pw");
        assertEquals(2, doc.easy_getOptions().getEncryptionType());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        assertEquals("", Jobs.writeXls(doc, file));

        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file.toByteArray()))) {
            byte[] stream = fs.getRoot().createDocumentInputStream("Workbook").readAllBytes();
            // stream[2] is the low byte of the BOF record's length, so 4 + stream[2] is the offset
            // of the next record's type, which must be FILEPASS. This assumes the BOF body length
            // fits in one byte.
            assertEquals(47, stream[4 + stream[2]]);
        }
        // POI opens the file with no password set, which shows the default password was used.
        assertCells(new HSSFWorkbook(new ByteArrayInputStream(file.toByteArray())));
        ExcelDocument back = reader("");
        assertNull(Jobs.loadXls(back, new ByteArrayInputStream(file.toByteArray())));
        assertCells(back);
    }

    /**
     * RC4 (not CryptoAPI): a workbook stream that POI wrote, given a FILEPASS from POI's RC4
     * encryptor and encrypted here, opens in POI with the password.
     */
    @Test
    void encryptsAndChecksRc4FilePass() throws Exception {
        byte[] plain;
        // hssf(null) writes an unencrypted workbook, whose Workbook stream is the plaintext.
        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(hssf(null)))) {
            plain = fs.getRoot().createDocumentInputStream("Workbook").readAllBytes();
        }
        EncryptionInfo info = new EncryptionInfo(EncryptionMode.binaryRC4);
        info.getEncryptor().confirmPassword("pass");
        // The 54-byte FILEPASS body holds three little-endian shorts set to 1, the first marking
        // RC4 encryption, then POI's salt, encrypted verifier and encrypted verifier hash of 16
        // bytes each: 6 + 3 × 16 = 54.
        ByteBuffer body = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 1).putShort((short) 1)
                .put(info.getVerifier().getSalt()).put(info.getVerifier().getEncryptedVerifier()).put(info.getVerifier().getEncryptedVerifierHash());
        // cryptWorkbookStream takes the body as one short per byte, each holding an unsigned value
        // from 0 to 255.
        short[] filePass = new short[54];
        for (int i = 0; i < filePass.length; i++) {
            filePass[i] = (short) (body.array()[i] & 0xFF);
        }
        // This is the offset just past the BOF record: 4 header bytes plus its body length.
        int bof = 4 + plain[2];
        // The stream grows by 58 bytes, a 4-byte header (type 47, length 54) plus the 54-byte
        // body, inserted right after BOF.
        ByteBuffer stream = ByteBuffer.allocate(plain.length + 58).order(ByteOrder.LITTLE_ENDIAN);
        stream.put(plain, 0, bof).putShort((short) 47).putShort((short) 54).put(body.array()).put(plain, bof, plain.length - bof);
        // Walks the records by their 4-byte header and length. Each BOUNDSHEET (133) holds the
        // stream offset of its sheet in its first 4 body bytes, and that offset moves 58 bytes
        // later after the insert.
        for (int pos = 0; pos < stream.limit(); pos += 4 + stream.getShort(pos + 2)) {
            if (stream.getShort(pos) == 133) {
                stream.putInt(pos + 4, stream.getInt(pos + 4) + 58);
            }
        }
        // A clone is passed for the wrong password, which returns false. The right password
        // returns true and encrypts the array in place, and that array is then stored as the
        // Workbook stream.
        assertFalse(DocumentCipher.cryptWorkbookStream(stream.array().clone(), filePass, "wrong"));
        assertTrue(DocumentCipher.cryptWorkbookStream(stream.array(), filePass, "pass"));

        POIFSFileSystem fs = new POIFSFileSystem();
        fs.createDocument(new ByteArrayInputStream(stream.array()), "Workbook");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        fs.writeFilesystem(file);
        // POI reads the hand-built file with the password set, and finally clears it as in hssf.
        Biff8EncryptionKey.setCurrentUserPassword("pass");
        try {
            assertCells(new HSSFWorkbook(new ByteArrayInputStream(file.toByteArray())));
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }
}
