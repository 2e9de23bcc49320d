package ObnoTec.ole.encryption;

import ObnoTec.Util.crypto.KeyDerivation;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.IntFunction;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * The ciphers of encrypted documents ([MS-OFFCRYPTO]): ECMA-376 Standard and Agile encrypted
 * packages, and the RC4 and RC4 CryptoAPI encryption of an XLS workbook stream (FILEPASS).
 */
public final class DocumentCipher {

    /**
     * The message of a password that does not match the document's verifier.
     */
    public static final String WRONG_PASSWORD = "The password to open is wrong!";

    private static final long BLOCK_VERIFIER_INPUT = 0xfea7d2763b4b9e79L;
    private static final long BLOCK_VERIFIER_HASH = 0xd7aa0f6d3061344eL;
    private static final long BLOCK_KEY_VALUE = 0x146e0be7abacd0d6L;

    private DocumentCipher() {
    }

    /**
     * Decrypts an EncryptedPackage stream with its EncryptionInfo stream (Standard or Agile) into
     * the package; throws with {@link #WRONG_PASSWORD} when the password does not match.
     */
    public static byte[] decryptPackage(byte[] info, byte[] encryptedPackage, String password) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
        int major = in.getShort(0);
        int minor = in.getShort(2);
        long size = ByteBuffer.wrap(encryptedPackage).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
        byte[] data;
        if (major == 4 && minor == 4) {
            data = decryptAgile(info, encryptedPackage, password);
        } else if (minor == 2 && major >= 2 && major <= 4 && (in.getInt(4) & 0x24) == 0x24) {
            int verifierOffset = 12 + in.getInt(8);
            int keyBits = in.getInt(12 + 16);
            byte[] salt = Arrays.copyOfRange(info, verifierOffset + 4, verifierOffset + 4 + in.getInt(verifierOffset));
            int pos = verifierOffset + 4 + salt.length;
            byte[] key = KeyDerivation.deriveKey("SHA1", password, salt, keyBits, 50000);
            byte[] plain = aesEcb(false, key, Arrays.copyOfRange(info, pos, pos + 16));
            byte[] hash = aesEcb(false, key, Arrays.copyOfRange(info, pos + 20, pos + 52));
            if (!Arrays.equals(digest("SHA-1").digest(plain), Arrays.copyOf(hash, in.getInt(pos + 16)))) {
                throw new GeneralSecurityException(WRONG_PASSWORD);
            }
            data = aesEcb(false, key, Arrays.copyOfRange(encryptedPackage, 8, 8 + (encryptedPackage.length - 8) / 16 * 16));
        } else {
            throw new GeneralSecurityException("The encryption of the package is not supported!");
        }
        return Arrays.copyOf(data, (int) Math.min(size, data.length));
    }

    /**
     * The EncryptedPackage stream of a Standard encrypted package, length bytes long: the package
     * size in 8 bytes, then the package padded with zeros and encrypted with AES-ECB; length - 8
     * is a multiple of 16 and at least the package length.
     */
    public static byte[] encryptPackage(byte[] zip, byte[] key, int length) throws GeneralSecurityException {
        ByteBuffer out = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        return out.putLong(zip.length).put(aesEcb(true, key, Arrays.copyOf(zip, length - 8))).array();
    }

    /**
     * A new FILEPASS record body, one byte per short, for RC4 CryptoAPI encryption (128 bits)
     * with the password.
     */
    public static short[] createFilePass(String password) {
        byte[] salt = new byte[16];
        byte[] verifier = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(verifier);
        Cipher rc4 = rc4(cryptoApiKeys(salt, password, 128).apply(0));
        byte[] encryptedVerifier = rc4.update(verifier);
        byte[] encryptedHash = rc4.update(digest("SHA-1").digest(verifier));
        byte[] info = cryptoApiInfo(4, 0x0C, 0x6801, 128, 0x01, "Microsoft Enhanced Cryptographic Provider v1.0", salt, encryptedVerifier, encryptedHash);
        short[] body = new short[2 + info.length];
        body[0] = 1;
        for (int i = 0; i < info.length; i++) {
            body[2 + i] = (short) (info[i] & 0xFF);
        }
        return body;
    }

    /**
     * Encrypts or decrypts in place the records of a workbook stream that a FILEPASS record with
     * body filePass (one byte per short) covers, RC4 or RC4 CryptoAPI, with the password or, when
     * that does not match, the default password. Record headers, the bodies of BOF, FILEPASS,
     * InterfaceHdr, UsrExcl, FileLock, RRDInfo and RRDHead, and the stream positions of
     * BOUNDSHEET stay plain. False, with the stream unchanged, when no password matches or the
     * encryption is not RC4.
     */
    public static boolean cryptWorkbookStream(byte[] stream, short[] filePass, String password) {
        byte[] body = new byte[filePass.length];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) filePass[i];
        }
        IntFunction<byte[]> keys = rc4Keys(body, password);
        if (keys == null && !password.isEmpty()) {
            keys = rc4Keys(body, "");
        }
        if (keys == null) {
            return false;
        }
        byte[] keyStream = null;
        int block = -1;
        for (int pos = 0; pos + 4 <= stream.length; ) {
            int type = (stream[pos] & 0xFF) | (stream[pos + 1] & 0xFF) << 8;
            int start = pos + 4;
            pos = start + ((stream[pos + 2] & 0xFF) | (stream[pos + 3] & 0xFF) << 8);
            if (type == 0x0809 || type == 0x002F || type == 0x00E1 || type == 0x0194 || type == 0x0195 || type == 0x0196 || type == 0x0138) {
                continue;
            }
            for (int i = type == 0x0085 ? start + 4 : start; i < Math.min(pos, stream.length); i++) {
                if (i >> 10 != block) {
                    block = i >> 10;
                    keyStream = rc4(keys.apply(block)).update(new byte[1024]);
                }
                stream[i] ^= keyStream[i & 1023];
            }
        }
        return true;
    }

    /**
     * The RC4 key of each 1024-byte block for a FILEPASS body, RC4 ([MS-OFFCRYPTO] 2.3.6.2) or
     * RC4 CryptoAPI (2.3.5.2); null when the password does not match its verifier or the
     * encryption is another.
     */
    private static IntFunction<byte[]> rc4Keys(byte[] filePass, String password) {
        ByteBuffer in = ByteBuffer.wrap(filePass).order(ByteOrder.LITTLE_ENDIAN);
        if (filePass.length < 6 || in.getShort(0) != 1) {
            return null;
        }
        int major = in.getShort(2);
        int minor = in.getShort(4);
        IntFunction<byte[]> keys;
        MessageDigest md;
        byte[] encryptedVerifier;
        byte[] encryptedHash;
        if (major == 1 && minor == 1) {
            byte[] salt = Arrays.copyOfRange(filePass, 6, 22);
            encryptedVerifier = Arrays.copyOfRange(filePass, 22, 38);
            encryptedHash = Arrays.copyOfRange(filePass, 38, 54);
            md = digest("MD5");
            byte[] hash = md.digest(KeyDerivation.passwordBytes(password));
            for (int i = 0; i < 16; i++) {
                md.update(hash, 0, 5);
                md.update(salt);
            }
            byte[] truncated = Arrays.copyOf(md.digest(), 5);
            keys = block -> {
                md.update(truncated);
                return md.digest(KeyDerivation.intBytes(block));
            };
        } else if (minor == 2 && major >= 2 && major <= 4) {
            int verifierOffset = 14 + in.getInt(10);
            byte[] salt = Arrays.copyOfRange(filePass, verifierOffset + 4, verifierOffset + 4 + in.getInt(verifierOffset));
            int pos = verifierOffset + 4 + salt.length;
            encryptedVerifier = Arrays.copyOfRange(filePass, pos, pos + 16);
            encryptedHash = Arrays.copyOfRange(filePass, pos + 20, pos + 20 + in.getInt(pos + 16));
            keys = cryptoApiKeys(salt, password, in.getInt(14 + 16));
            md = digest("SHA-1");
        } else {
            return null;
        }
        Cipher rc4 = rc4(keys.apply(0));
        byte[] plain = rc4.update(encryptedVerifier);
        return Arrays.equals(md.digest(plain), rc4.update(encryptedHash)) ? keys : null;
    }

    /**
     * An encryption info with a CryptoAPI header and verifier ([MS-OFFCRYPTO] 2.3.2, 2.3.3):
     * version major.2, flags, header size, header, then salt and the encrypted verifier and hash.
     */
    static byte[] cryptoApiInfo(int major, int flags, int algId, int keyBits, int providerType, String provider, byte[] salt, byte[] encryptedVerifier, byte[] encryptedHash) {
        byte[] name = (provider + "\0").getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer out = ByteBuffer.allocate(12 + 32 + name.length + 8 + salt.length + encryptedVerifier.length + encryptedHash.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) major).putShort((short) 2).putInt(flags).putInt(32 + name.length);
        out.putInt(flags).putInt(0).putInt(algId).putInt(0x8004).putInt(keyBits).putInt(providerType).putInt(0).putInt(0).put(name);
        out.putInt(salt.length).put(salt).put(encryptedVerifier).putInt(20).put(encryptedHash);
        return out.array();
    }

    /**
     * AES-ECB without padding.
     */
    static byte[] aesEcb(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] decryptAgile(byte[] info, byte[] encryptedPackage, String password) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        org.w3c.dom.Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(info, 8, info.length - 8));
        Element keyData = (Element) xml.getElementsByTagNameNS("*", "keyData").item(0);
        Element key = (Element) xml.getElementsByTagNameNS("*", "encryptedKey").item(0);
        if (keyData == null || key == null || !"AES".equals(keyData.getAttribute("cipherAlgorithm"))) {
            throw new GeneralSecurityException("The encryption of the package is not supported!");
        }
        String hashAlgorithm = key.getAttribute("hashAlgorithm");
        byte[] salt = base64(key, "saltValue");
        byte[] iv = fit(salt, number(key, "blockSize"));
        byte[] hash = KeyDerivation.hashPassword(hashAlgorithm, password, salt, number(key, "spinCount"));
        int keyLength = number(key, "keyBits") / 8;
        byte[] input = aesCbc(agileKey(hashAlgorithm, hash, BLOCK_VERIFIER_INPUT, keyLength), iv, base64(key, "encryptedVerifierHashInput"), 0, -1);
        byte[] expected = KeyDerivation.digest(hashAlgorithm).digest(Arrays.copyOf(input, salt.length));
        byte[] actual = aesCbc(agileKey(hashAlgorithm, hash, BLOCK_VERIFIER_HASH, keyLength), iv, base64(key, "encryptedVerifierHashValue"), 0, -1);
        if (!Arrays.equals(expected, Arrays.copyOf(actual, expected.length))) {
            throw new GeneralSecurityException(WRONG_PASSWORD);
        }
        byte[] secret = Arrays.copyOf(aesCbc(agileKey(hashAlgorithm, hash, BLOCK_KEY_VALUE, keyLength), iv, base64(key, "encryptedKeyValue"), 0, -1),
                number(keyData, "keyBits") / 8);
        MessageDigest md = KeyDerivation.digest(keyData.getAttribute("hashAlgorithm"));
        byte[] keySalt = base64(keyData, "saltValue");
        ByteArrayOutputStream out = new ByteArrayOutputStream(encryptedPackage.length);
        for (int pos = 8, segment = 0; pos < encryptedPackage.length; pos += 4096, segment++) {
            md.update(keySalt);
            byte[] segmentIv = fit(md.digest(KeyDerivation.intBytes(segment)), number(keyData, "blockSize"));
            out.write(aesCbc(secret, segmentIv, encryptedPackage, pos, Math.min(4096, encryptedPackage.length - pos) / 16 * 16));
        }
        return out.toByteArray();
    }

    private static byte[] agileKey(String hashAlgorithm, byte[] hash, long block, int length) throws GeneralSecurityException {
        MessageDigest md = KeyDerivation.digest(hashAlgorithm);
        md.update(hash);
        return fit(md.digest(ByteBuffer.allocate(8).putLong(block).array()), length);
    }

    /**
     * AES-CBC decryption without padding of length bytes from offset, or of all of data when
     * length is negative.
     */
    private static byte[] aesCbc(byte[] key, byte[] iv, byte[] data, int offset, int length) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data, offset, length < 0 ? data.length : length);
    }

    /**
     * The value cut to length bytes, or padded with 0x36.
     */
    private static byte[] fit(byte[] value, int length) {
        byte[] result = Arrays.copyOf(value, length);
        if (value.length < length) {
            Arrays.fill(result, value.length, length, (byte) 0x36);
        }
        return result;
    }

    private static IntFunction<byte[]> cryptoApiKeys(byte[] salt, String password, int keyBits) {
        MessageDigest md = digest("SHA-1");
        md.update(salt);
        byte[] hash = md.digest(KeyDerivation.passwordBytes(password));
        return block -> {
            md.update(hash);
            byte[] key = Arrays.copyOf(md.digest(KeyDerivation.intBytes(block)), keyBits / 8);
            return keyBits == 40 ? Arrays.copyOf(key, 16) : key;
        };
    }

    /**
     * A JDK digest that every runtime has (MD5, SHA-1).
     */
    private static MessageDigest digest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Cipher rc4(byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] base64(Element element, String name) {
        return Base64.getDecoder().decode(element.getAttribute(name).trim());
    }

    private static int number(Element element, String name) {
        return Integer.parseInt(element.getAttribute(name));
    }
}
