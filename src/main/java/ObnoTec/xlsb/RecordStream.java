package ObnoTec.xlsb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The records of one BIFF12 part ([MS-XLSB] 2.1.4): a record type of one or two bytes and a size
 * of one to four bytes, seven bits in each byte, the high bit set while more bytes follow, then
 * the body. Made from a part's bytes it reads them record by record; made empty it writes them.
 * Numbers are little-endian; strings are XLWideString (a 4-byte count, then UTF-16LE).
 */
public class RecordStream {

    private final byte[] data;
    private int position;
    private int end;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream body;
    private int type;

    /**
     * Reads the records of a part.
     */
    public RecordStream(byte[] part) {
        data = part;
    }

    /**
     * Writes records; toByteArray gives the part.
     */
    public RecordStream() {
        data = new byte[0];
    }

    /**
     * Moves to the next record and returns its type, or -1 after the last one.
     */
    public int next() {
        position = end;
        if (position >= data.length) {
            return -1;
        }
        int recordType = varint(2);
        int size = varint(4);
        end = Math.min(position + size, data.length);
        return recordType;
    }

    private int varint(int maxBytes) {
        int value = 0;
        for (int i = 0; i < maxBytes; i++) {
            int b = data[position++] & 0xFF;
            value |= (b & 0x7F) << (7 * i);
            if (b < 0x80) {
                break;
            }
        }
        return value;
    }

    /**
     * The bytes of the current record's body not read yet.
     */
    public int remaining() {
        return end - position;
    }

    /**
     * Skips bytes of the current record's body.
     */
    public void skip(int count) {
        position += count;
    }

    /**
     * Reads an unsigned byte; readShort, readInt and readDouble read 2, 4 and 8 bytes.
     */
    public int readByte() {
        return data[position++] & 0xFF;
    }

    public int readShort() {
        return readByte() | readByte() << 8;
    }

    public int readInt() {
        return readShort() | readShort() << 16;
    }

    public double readDouble() {
        return Double.longBitsToDouble((readInt() & 0xFFFFFFFFL) | (long) readInt() << 32);
    }

    /**
     * An XLWideString, or null for the count 0xFFFFFFFF of an XLNullableWideString.
     */
    public String readString() {
        int count = readInt();
        if (count < 0 || count * 2 > remaining()) {
            return null;
        }
        String text = new String(data, position, count * 2, StandardCharsets.UTF_16LE);
        position += count * 2;
        return text;
    }

    /**
     * Ends the record being written, if any, and begins one of the given type.
     */
    public RecordStream record(int recordType) {
        flush();
        type = recordType;
        body = new ByteArrayOutputStream();
        return this;
    }

    /**
     * Writes the low byte; putShort, putInt and putDouble write 2, 4 and 8 bytes.
     */
    public RecordStream putByte(int value) {
        body.write(value);
        return this;
    }

    public RecordStream putShort(int value) {
        return putByte(value).putByte(value >> 8);
    }

    public RecordStream putInt(int value) {
        return putShort(value).putShort(value >> 16);
    }

    public RecordStream putDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        return putInt((int) bits).putInt((int) (bits >>> 32));
    }

    /**
     * An XLWideString; null writes the count 0xFFFFFFFF of an XLNullableWideString.
     */
    public RecordStream putString(String text) {
        if (text == null) {
            return putInt(-1);
        }
        putInt(text.length());
        body.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
        return this;
    }

    private void flush() {
        if (body == null) {
            return;
        }
        writeVarint(type, 2);
        writeVarint(body.size(), 4);
        out.writeBytes(body.toByteArray());
        body = null;
    }

    private void writeVarint(int value, int maxBytes) {
        for (int i = 0; i < maxBytes; i++) {
            int b = value & 0x7F;
            value >>>= 7;
            out.write(value != 0 && i < maxBytes - 1 ? b | 0x80 : b);
            if (value == 0) {
                break;
            }
        }
    }

    /**
     * The part written so far, the last record included.
     */
    public byte[] toByteArray() {
        flush();
        return out.toByteArray();
    }
}
