/*
 * Sheet window record of type 0x23E: the first two payload bytes are flag bytes, and the next four
 * hold the top row and left column. Each flag accessor turns one byte into an 8-element array with
 * getBits and reads or changes one element; setters then pack the array back into the same byte,
 * so each setter changes only its own element. Byte 0 carries gridlines, zeros and right-to-left;
 * byte 1 carries outline, selected and frozen.
 */
package ObnoTec.biff;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;

public class Window2Record extends BiffRecord {
	public Window2Record(boolean bDefaults) {
  	setRecordType(0x23E);
  	recordName = "WINDOW2";
  	recordDescription = "Sheet Window Information";
  	if (bDefaults) {
  		initDefaults();
  	}
  }
	
	private void initDefaults() {
	    // The 18-element default payload has zeros at offsets 2 to 5, so top row and left column
	    // read as 0.
	    data = new short[]{182, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}
	
  public boolean isShowGridlines() {
  	boolean bShowGridLines;

  	// Reads the data field directly rather than through getData, and passes the raw short to
  	// getBits.
  	short nFlags = data[0];
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Gridlines are element 1 of byte 0.
    if (bits[1] == 1)
    	bShowGridLines = true;
    else bShowGridLines = false;

    bits = null;
    
    return bShowGridLines;
  }
  
  public void setShowGridlines(boolean bShowGridLines) {
  	short nFlags = data[0];
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bShowGridLines)
      bits[1] = 1;
    else bits[1] = 0;

    // The packed value is cast straight to short here, whereas the zeros, outline, selected and
    // frozen setters go through getBytes with a length of 1; both paths write back into the same
    // byte.
    nFlags = (short)BinaryConversion.getInteger(bits);

    data[0] = nFlags;
    
    bits = null;
  }
  
  public boolean isDisplayZeros() {
  	boolean bDisplayZeros;

  	int nFlags = ByteConversion.getInteger(new short[]{getData()[0]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Display zeros is element 3 of byte 0, sharing that byte with gridlines and right-to-left.
    if (bits[3] == 1)
    	bDisplayZeros = true;
    else bDisplayZeros = false;

    bits = null;
    
    return bDisplayZeros;
  }
  
  public void setDisplayZeros(boolean bDisplayZeros) {
  	int nFlags = ByteConversion.getInteger(new short[]{getData()[0]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bDisplayZeros)
      bits[3] = 1;
    else bits[3] = 0;

    nFlags = BinaryConversion.getInteger(bits);

    short[] nBytes = ByteConversion.getBytes(nFlags, 1);
    getData()[0] = nBytes[0];
    
    nBytes = null;
    
    bits = null;
  }  
  
  public boolean isRightToLeft() {
  	boolean bIsRightToLeft;

  	short nFlags = data[0];
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Right-to-left is element 6 of byte 0.
    if (bits[6] == 1)
    	bIsRightToLeft = true;
    else bIsRightToLeft = false;

    bits = null;
    
    return bIsRightToLeft;
  }
  
  public void setRightToLeft(boolean bIsRightToLeft) {
  	short nFlags = data[0];
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bIsRightToLeft)
      bits[6] = 1;
    else bits[6] = 0;

    nFlags = (short)BinaryConversion.getInteger(bits);

    data[0] = nFlags;
    
    bits = null;
  }
  
  public boolean isDisplayOutline() {
  	boolean bDisplayOutline;

  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Outline is element 0 of byte 1.
    if (bits[0] == 1)
    	bDisplayOutline = true;
    else bDisplayOutline = false;

    bits = null;
    
    return bDisplayOutline;
  }
  
  public void setDisplayOutline(boolean bDisplayOutline) {
  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bDisplayOutline)
      bits[0] = 1;
    else bits[0] = 0;

    nFlags = BinaryConversion.getInteger(bits);

    short[] nBytes = ByteConversion.getBytes(nFlags, 1);
    getData()[1] = nBytes[0];
    
    nBytes = null;
    
    bits = null;
  }  

  public boolean isSelected() {
  	boolean bIsSelected;
  	
  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Selected is element 1 of byte 1; byte 0 has its own bits, where element 1 means gridlines
    // instead.
    if (bits[1] == 1)
    	bIsSelected = true;
    else bIsSelected = false;

    bits = null;
    
    return bIsSelected;
  }
  
  public void setSelected(boolean bIsSelected) {
  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bIsSelected)
      bits[1] = 1;
    else bits[1] = 0;

    nFlags = BinaryConversion.getInteger(bits);

    short[] nBytes = ByteConversion.getBytes(nFlags, 1);
    getData()[1] = nBytes[0];
    
    nBytes = null;
    
    bits = null;
  }
  
  public boolean isFrozen() {
  	boolean bIsFrozen;

  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    // Frozen is element 3 of byte 1.
    if (bits[3] == 1)
    	bIsFrozen = true;
    else bIsFrozen = false;

    bits = null;
    
    return bIsFrozen;
  }
  
  public void setFrozen(boolean bIsFrozen) {
  	int nFlags = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits = BinaryConversion.getBits(nFlags, 8);

    if (bIsFrozen)
      bits[3] = 1;
    else bits[3] = 0;

    nFlags = BinaryConversion.getInteger(bits);

    short[] nBytes = ByteConversion.getBytes(nFlags, 1);
    getData()[1] = nBytes[0];
    
    nBytes = null;
    
    bits = null;
  }  
    
  public int getTopRow() {
  	// Top row and left column are 2-byte values at offsets 2 and 3 and at 4 and 5, outside the
  	// flag bytes, so writing them does not disturb the flags.
  	return ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
  }
  
  public void setTopRow(int nTopRow) {
    short[] nBytes = ByteConversion.getBytes(nTopRow, 2);
    getData()[2] = nBytes[0];
    getData()[3] = nBytes[1];
    
    nBytes = null;
  }
    
  public int getLeftColumn() {
  	return ByteConversion.getInteger(new short[]{getData()[4], getData()[5]});
  }
  
  public void setLeftColumn(int nLeftColumn) {
    short[] nBytes = ByteConversion.getBytes(nLeftColumn, 2);
    getData()[4] = nBytes[0];
    getData()[5] = nBytes[1];
    
    nBytes = null;
  }
}
