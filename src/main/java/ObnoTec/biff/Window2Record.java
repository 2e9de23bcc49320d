package ObnoTec.biff;

import ObnoTec.Util.Conversion.BinaryConversion;
import ObnoTec.Util.Conversion.ByteConversion;

/**
 * Sheet window information. Byte 0 and byte 1 each hold eight flags read as separate 8-bit sets.
 * Top row is at bytes 2..3 and left column at 4..5.
 */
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
	    data = new short[]{182, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}
	
  public boolean isShowGridlines() {
  	boolean bShowGridLines;

  	// Gridlines, zero display and right-to-left are all in byte 0. Only that element is rewritten,
  	// so the flags in byte 1 are untouched.
  	short intValue0 = data[0];
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // Gridlines use entry 1 of byte 0.
    if (bits0[1] == 1)
    	bShowGridLines = true;
    else bShowGridLines = false;

    bits0 = null;
    
    return bShowGridLines;
  }
  
  public void setShowGridlines(boolean bShowGridLines) {
  	short intValue0 = data[0];
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bShowGridLines)
      bits0[1] = 1;
    else bits0[1] = 0;

    // Only the eight unpacked bits are packed back before the cast to short.
    intValue0 = (short)BinaryConversion.getInteger(bits0);

    data[0] = intValue0;
    
    bits0 = null;
  }
  
  public boolean isDisplayZeros() {
  	boolean bDisplayZeros;

  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[0]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // Zero display uses entry 3 of byte 0.
    if (bits0[3] == 1)
    	bDisplayZeros = true;
    else bDisplayZeros = false;

    bits0 = null;
    
    return bDisplayZeros;
  }
  
  public void setDisplayZeros(boolean bDisplayZeros) {
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[0]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bDisplayZeros)
      bits0[3] = 1;
    else bits0[3] = 0;

    intValue0 = BinaryConversion.getInteger(bits0);

    // A width of 1 yields a single byte, which replaces only data[0].
    short[] rc2 = ByteConversion.getBytes(intValue0, 1);
    getData()[0] = rc2[0];
    
    rc2 = null;
    
    bits0 = null;
  }  
  
  public boolean isRightToLeft() {
  	boolean bIsRightToLeft;

  	short intValue0 = data[0];
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // Right-to-left uses entry 6 of byte 0.
    if (bits0[6] == 1)
    	bIsRightToLeft = true;
    else bIsRightToLeft = false;

    bits0 = null;
    
    return bIsRightToLeft;
  }
  
  public void setRightToLeft(boolean bIsRightToLeft) {
  	short intValue0 = data[0];
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bIsRightToLeft)
      bits0[6] = 1;
    else bits0[6] = 0;

    intValue0 = (short)BinaryConversion.getInteger(bits0);

    data[0] = intValue0;
    
    bits0 = null;
  }
  
  public boolean isDisplayOutline() {
  	boolean bDisplayOutline;

  	// Outline, selected and frozen all live in byte 1. Their setters write back only data[1].
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // Outline display uses entry 0 of byte 1.
    if (bits0[0] == 1)
    	bDisplayOutline = true;
    else bDisplayOutline = false;

    bits0 = null;
    
    return bDisplayOutline;
  }
  
  public void setDisplayOutline(boolean bDisplayOutline) {
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bDisplayOutline)
      bits0[0] = 1;
    else bits0[0] = 0;

    intValue0 = BinaryConversion.getInteger(bits0);

    short[] rc2 = ByteConversion.getBytes(intValue0, 1);
    getData()[1] = rc2[0];
    
    rc2 = null;
    
    bits0 = null;
  }  

  public boolean isSelected() {
  	boolean bIsSelected;
  	
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // Selection uses entry 1 of byte 1.
    if (bits0[1] == 1)
    	bIsSelected = true;
    else bIsSelected = false;

    bits0 = null;
    
    return bIsSelected;
  }
  
  public void setSelected(boolean bIsSelected) {
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bIsSelected)
      bits0[1] = 1;
    else bits0[1] = 0;

    intValue0 = BinaryConversion.getInteger(bits0);

    short[] rc2 = ByteConversion.getBytes(intValue0, 1);
    getData()[1] = rc2[0];
    
    rc2 = null;
    
    bits0 = null;
  }
  
  public boolean isFrozen() {
  	boolean bIsFrozen;

  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    // The frozen state uses entry 3 of byte 1.
    if (bits0[3] == 1)
    	bIsFrozen = true;
    else bIsFrozen = false;

    bits0 = null;
    
    return bIsFrozen;
  }
  
  public void setFrozen(boolean bIsFrozen) {
  	int intValue0 = ByteConversion.getInteger(new short[]{getData()[1]});
    int[] bits0 = BinaryConversion.getBits(intValue0, 8);

    if (bIsFrozen)
      bits0[3] = 1;
    else bits0[3] = 0;

    intValue0 = BinaryConversion.getInteger(bits0);

    short[] rc2 = ByteConversion.getBytes(intValue0, 1);
    getData()[1] = rc2[0];
    
    rc2 = null;
    
    bits0 = null;
  }  
    
  public int getTopRow() {
  	return ByteConversion.getInteger(new short[]{getData()[2], getData()[3]});
  }
  
  public void setTopRow(int nTopRow) {
    // Two-byte field with no range check on the value.
    short[] rc2 = ByteConversion.getBytes(nTopRow, 2);
    getData()[2] = rc2[0];
    getData()[3] = rc2[1];
    
    rc2 = null;
  }
    
  public int getLeftColumn() {
  	return ByteConversion.getInteger(new short[]{getData()[4], getData()[5]});
  }
  
  public void setLeftColumn(int nLeftColumn) {
    // Two-byte field with no range check on the value.
    short[] rc2 = ByteConversion.getBytes(nLeftColumn, 2);
    getData()[4] = rc2[0];
    getData()[5] = rc2[1];
    
    rc2 = null;
  }
}
