package ObnoTec;

/**
 * A column of a worksheet's table: the data type its cells take when they have none.
 */
public class ExcelColumn {

    private String dataType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
