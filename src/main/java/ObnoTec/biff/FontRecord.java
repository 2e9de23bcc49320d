/*
 * Font record of type 0x31 with fixed-offset accessors for height, colour, option bits, weight and
 * underline, plus a name read from offset 14 through the string helper that matches getBiff7. The
 * option word at offsets 2 and 3 is split into a 16-element bit array; one element is changed and
 * the array is packed back, so the italic and strike-out setters leave the other elements as
 * getBits returned them. Colour index and font flags read and write the same two bytes, so setting
 * one overwrites the other.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;

/**
 * Font description. Height is at bytes 0..1, the option word at 2..3, the colour index at 4..5
 * (also read as the font flags), weight at 6..7, escapement at 8..9, underline at byte 10, and the
 * name from offset 14.
 */
public class FontRecord extends BiffRecord {
    public FontRecord(boolean bDefaults) {
        setRecordType(0x31);
        recordName = "FONT";
        recordDescription = "Font Description";
        if (bDefaults) {
            initDefaults();
        }
    }

    private void initDefaults() {
        data = new short[]{200, 0, 0, 0, 255, 127, 144, 1, 0, 0, 0, 0, 0, 204, 5, 1, 65, 0, 114, 0, 105, 0, 97, 0, 108, 0};
    }

    public int getHeightPoints() {
        int nHeight = ByteConversion.getInteger(new short[]{getData()[0], getData()[1]});
        // The stored height is divided by 20 and rounded to the nearest whole point, with halves
        // rounding up: a stored 210 gives Math.round(10.5) = 11.
        nHeight = (int) Math.round(nHeight / 20.0);

        return nHeight;
    }

    public void setHeightPoints(int nHeight) {
        // Only whole points can be written, so a stored 210 that reads as 11 is written back as
        // 220.
        nHeight = nHeight * 20;

        short[] nBytes = ByteConversion.getBytes(nHeight, 2);
        getData()[0] = nBytes[0];
        getData()[1] = nBytes[1];

        nBytes = null;
    }

    public int getColorIndex() {
        return ByteConversion.getInteger(new short[]{getData()[4], getData()[5]});
    }

    public void setColorIndex(int nColorIndex) {
        short[] nBytes = ByteConversion.getBytes(nColorIndex, 2);
        getData()[4] = nBytes[0];
        getData()[5] = nBytes[1];

        nBytes = null;
    }

    public boolean isStrikeOut() {
        boolean bIsStrikeOut;

        int nOptions = ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
        int[] bits = BinaryConversion.getBits(nOptions, 16);

        // Strike-out is element 3 of the 16-element array from getBits.
        if (bits[3] == 1)
            bIsStrikeOut = true;
        else bIsStrikeOut = false;

        bits = null;

        return bIsStrikeOut;
    }

    public void setStrikeOut(boolean bStrikeOut) {
        int nOptions = ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
        int[] bits = BinaryConversion.getBits(nOptions, 16);

        if (bStrikeOut)
            bits[3] = 1;
        else bits[3] = 0;

        // Packing the bit array back into an int keeps the other 15 elements as they were read.
        nOptions = BinaryConversion.getInteger(bits);

        short[] nBytes = ByteConversion.getBytes(nOptions, 2);
        getData()[2] = nBytes[0];
        getData()[3] = nBytes[1];

        nBytes = null;
        bits = null;
    }

    public boolean isItalic() {
        boolean bIsItalic;

        int nOptions = ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
        int[] bits = BinaryConversion.getBits(nOptions, 16);

        // Italic is element 1 of the same option-word bit array.
        if (bits[1] == 1)
            bIsItalic = true;
        else bIsItalic = false;

        bits = null;

        return bIsItalic;
    }

    public void setItalic(boolean bItalic) {
        int nOptions = ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
        int[] bits = BinaryConversion.getBits(nOptions, 16);

        if (bItalic)
            bits[1] = 1;
        else bits[1] = 0;

        nOptions = BinaryConversion.getInteger(bits);

        short[] nBytes = ByteConversion.getBytes(nOptions, 2);
        getData()[2] = nBytes[0];
        getData()[3] = nBytes[1];

        nBytes = null;
        bits = null;
    }

    public int getFontFlags() {
        return ByteConversion.getInteger(new short[]{getData()[4], getData()[5]});
    }

    public void setFontFlags(int nFontFlags) {
        short[] nBytes = ByteConversion.getBytes(nFontFlags, 2);
        getData()[4] = nBytes[0];
        getData()[5] = nBytes[1];

        nBytes = null;
    }

    public int getUnderlineType() {
        // Returns the single element at offset 10 as it is, without combining a second byte.
        return getData()[10];
    }

    public void setUnderlineType(int nUnderlineType) {
        // Cast to short with no range check.
        getData()[10] = (short) nUnderlineType;
    }

    public boolean isBold() {
    	int nBold = ByteConversion.getInteger(new short[] {getData()[6], getData()[7]});
    	// Any weight above 400 counts as bold, so a stored 550 reads as bold and 400 or less reads
    	// as not bold.
    	if (nBold > 400)
    		return true;
    	else
    		return false;
    }

    public void setBold(boolean bBold) {
    	short[] nBytes = null;
    	// Only the two weights 700 and 400 are ever written, so reading a stored 550 as bold and
    	// writing it back stores 700.
    	if (bBold == true)
    		nBytes = ByteConversion.getBytes(700, 2);
    	else
    		nBytes = ByteConversion.getBytes(400, 2);
    	getData()[6] = nBytes[0];
    	getData()[7] = nBytes[1];
    	
    	nBytes = null;
    }
    
    public String getFontName() {
        String result;
        if (!getBiff7()) {
            result = ByteConversion.get_cch_rgch_string(14, getData(), true);
        } else {
            result = ByteConversion.get_cch_rgch_stringBIFF7(14, getData(), true);
        }

        return result;
    }

    public void setFontName(String szFontName) {
        // The setter writes the string layout that getFontName reads. It replaces the data array,
        // so an array obtained earlier from getData no longer reflects the record.
        if (!getBiff7()) {
            setData(ByteConversion.set_cch_rgch_string(14, getData(), szFontName, true));
        } else {
            setData(ByteConversion.set_cch_rgch_stringBIFF7(14, getData(), szFontName, true));
        }
    }
}
