/*
 * Record of type 235 that keeps a separate drawing array beside its payload; clearData runs the
 * inherited clearing and then drops that array.
 */
package ObnoTec.biff;

import ObnoTec.biff.base.ExtendedRecord;

public class MsoDrawingGroupRecord extends ExtendedRecord {
    private short[] drawingData;
    
    public MsoDrawingGroupRecord() {
    	setRecordType(235);
        recordName = "MSODRAWINGGROUP";
        recordDescription = "Microsoft Office Drawing Group";
    }
    
	public short[] getDrawingData()
	{
		return drawingData;
	}

	public void setDrawingData(short[] drawingData)
	{
		this.drawingData = drawingData;
	}
	
	@Override
	public void clearData()
	{
		super.clearData();
		drawingData = null;
	}	
}
