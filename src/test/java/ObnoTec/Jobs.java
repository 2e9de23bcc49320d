package ObnoTec;

/**
 * The sequences that ExcelDocument's load, read and write methods run right behind their licence
 * check (relay), made with the same calls and arguments on the document's own fields. Tests
 * start their jobs here, since no licence is shipped; each job's sequence stands here once.
 */
final class Jobs {

    private Jobs() {
    }

    // --- TXT, CSV (issue 5) ---

    // --- HTML (issue 6) ---

    // --- XML Spreadsheet 2003 (issue 7) ---

    // --- XLS reading (issue 8) ---

    // --- XLS writing (issue 9) ---

    // --- XLSX reading (issue 10) ---

    // --- XLSX writing (issue 11) ---

    // --- XLSB (issue 12) ---

    // --- Encryption (issue 13) ---

    // --- Chart sheets (issue 14) ---
}
