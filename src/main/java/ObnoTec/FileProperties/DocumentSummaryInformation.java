/*
 * Holds three text properties, category, manager and company, as plain fields that start as empty
 * strings; the setters store whatever they get, null included, with no check.
 */
package ObnoTec.FileProperties;

/**
 * The document summary properties of a document: category, manager and company.
 */
public class DocumentSummaryInformation {

    private String category = "";

    private String manager = "";

    private String company = "";

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
