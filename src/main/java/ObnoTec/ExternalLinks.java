package ObnoTec;

/**
 * The links of a document to other workbooks; a new document has none.
 */
public class ExternalLinks {
}
