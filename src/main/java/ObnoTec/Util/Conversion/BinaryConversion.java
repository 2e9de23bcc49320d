package ObnoTec.Util.Conversion;

/**
 * Conversions between an integer and its bits. Entry i of a bit array is bit i, least significant
 * first, and holds 0 or 1.
 */
public class BinaryConversion {

    /**
     * Returns the lowest width bits of value.
     */
    public static int[] getBits(int value, int width) {
        int[] bits = new int[width];
        for (int i = 0; i < width; i++) {
            bits[i] = (value >> i) & 1;
        }
        return bits;
    }

    /**
     * Returns the integer whose bits getBits would give.
     */
    public static int getInteger(int[] bits) {
        int value = 0;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i] == 1) {
                value |= 1 << i;
            }
        }
        return value;
    }
}
