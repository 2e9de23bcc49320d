package ObnoTec.Util.Conversion;

/**
 * Little-endian conversions between numbers, strings and record bytes. Record data holds one byte
 * per short, each in the range 0..255.
 */
public class ByteConversion {

    /**
     * Reads up to four bytes, least significant first, as an int.
     */
    public static int getInteger(short[] bytes) {
        return (int) getLong(bytes);
    }

    /**
     * Reads up to four bytes, least significant first, as an int.
     */
    public static int getInteger(byte[] bytes) {
        short[] values = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = (short) (bytes[i] & 0xFF);
        }
        return getInteger(values);
    }

    /**
     * Reads up to eight bytes, least significant first, as an unsigned long.
     */
    public static long getLong(short[] bytes) {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * Splits a value into n bytes, least significant first.
     */
    public static short[] getBytes(long value, int n) {
        short[] result = new short[n];
        for (int i = 0; i < n; i++) {
            result[i] = (short) ((value >> (8 * i)) & 0xFF);
        }
        return result;
    }

    /**
     * Reads a BIFF8 string at offset: the character count (one byte if oneByteLength, else two),
     * an option byte whose bit 0 means 16-bit characters, then the characters.
     */
    public static String get_cch_rgch_string(int offset, short[] data, boolean oneByteLength) {
        int count = oneByteLength ? data[offset] : getInteger(new short[]{data[offset], data[offset + 1]});
        int pos = offset + (oneByteLength ? 1 : 2);
        boolean wide = (data[pos] & 1) == 1;
        pos++;
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            if (wide) {
                sb.append((char) (data[pos] | (data[pos + 1] << 8)));
                pos += 2;
            } else {
                sb.append((char) data[pos++]);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a BIFF7 string at offset: the character count (one or two bytes), then one byte per
     * character.
     */
    public static String get_cch_rgch_stringBIFF7(int offset, short[] data, boolean oneByteLength) {
        int count = oneByteLength ? data[offset] : getInteger(new short[]{data[offset], data[offset + 1]});
        int pos = offset + (oneByteLength ? 1 : 2);
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append((char) data[pos + i]);
        }
        return sb.toString();
    }

    /**
     * Writes value as a BIFF8 string at offset and returns the new array: the bytes before offset
     * are kept, the string ends the data. Characters above 255 make it a 16-bit string.
     */
    public static short[] set_cch_rgch_string(int offset, short[] data, String value, boolean oneByteLength) {
        boolean wide = false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 255) {
                wide = true;
            }
        }
        int lengthBytes = oneByteLength ? 1 : 2;
        short[] result = new short[offset + lengthBytes + 1 + value.length() * (wide ? 2 : 1)];
        System.arraycopy(data, 0, result, 0, Math.min(offset, data.length));
        short[] count = getBytes(value.length(), lengthBytes);
        System.arraycopy(count, 0, result, offset, lengthBytes);
        int pos = offset + lengthBytes;
        result[pos++] = (short) (wide ? 1 : 0);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            result[pos++] = (short) (c & 0xFF);
            if (wide) {
                result[pos++] = (short) (c >> 8);
            }
        }
        return result;
    }

    /**
     * Writes value as a BIFF7 string at offset and returns the new array: the bytes before offset
     * are kept, the character count (one byte if oneByteLength, else two) and one byte per
     * character end the data.
     */
    public static short[] set_cch_rgch_stringBIFF7(int offset, short[] data, String value, boolean oneByteLength) {
        int lengthBytes = oneByteLength ? 1 : 2;
        short[] result = new short[offset + lengthBytes + value.length()];
        System.arraycopy(data, 0, result, 0, Math.min(offset, data.length));
        System.arraycopy(getBytes(value.length(), lengthBytes), 0, result, offset, lengthBytes);
        for (int i = 0; i < value.length(); i++) {
            result[offset + lengthBytes + i] = (short) (value.charAt(i) & 0xFF);
        }
        return result;
    }
}
