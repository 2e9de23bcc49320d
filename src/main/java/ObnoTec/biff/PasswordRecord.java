/*
 * Keeps the two-byte PASSWORD body, reading it back as an integer and rewriting it from a password
 * through a rotate-and-xor hash.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.ByteConversion;

/**
 * PASSWORD (19): the 16-bit hash of the workbook protection password, 0 for none.
 */
public class PasswordRecord extends BiffRecord {

    public PasswordRecord(boolean bDefaults) {
        setRecordType(19);
        recordName = "PASSWORD";
        recordDescription = "Protection Password";
        if (bDefaults) {
            data = new short[]{0, 0};
        }
    }

    public int getPasswordHash() {
        return ByteConversion.getInteger(new short[]{data[0], data[1]});
    }

    /**
     * Stores the BIFF8 hash of the password; "" clears it.
     */
    public void setPassword(String password) {
        int hash = 0;
        // An empty password leaves the hash at 0, the no-password value.
        if (password.length() > 0) {
            for (int i = password.length() - 1; i >= 0; i--) {
                // Each step rotates a 15-bit value left by one, bit 14 wrapping to bit 0; for "a"
                // the hash ends 0xCE88.
                hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7FFF);
                hash ^= password.charAt(i);
            }
            hash = ((hash >> 14) & 1) | ((hash << 1) & 0x7FFF);
            hash ^= password.length() ^ 0xCE4B;
        }
        short[] bytes = ByteConversion.getBytes(hash, 2);
        // Writes into the existing data, so the record needs a body of at least two bytes first.
        data[0] = bytes[0];
        data[1] = bytes[1];
    }
}
