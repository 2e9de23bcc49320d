package ObnoTec.Themes;

/**
 * The theme of a document, by name.
 */
public class ExcelTheme {

    private String name;

    public ExcelTheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
