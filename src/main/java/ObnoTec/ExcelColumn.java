package ObnoTec;

/**
 * A column of a worksheet's table: the data type its cells take when they have none,
 * "automatic" unless set.
 */
public class ExcelColumn {

    private String dataType = "automatic";

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
