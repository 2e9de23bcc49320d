package ObnoTec.writer;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The state that the sheet writer and the shared strings writer share while a package is
 * written: the shared strings in the order of their indexes, and how often cells refer to them.
 */
public class SharedFormulaWriter {

    private final LinkedHashMap<String, Integer> strings = new LinkedHashMap<>();
    private int count;

    /**
     * Returns the index of the string in the table, adding it when it is new, and counts the
     * reference.
     */
    public int addString(String text) {
        count++;
        Integer index = strings.putIfAbsent(text, strings.size());
        return index == null ? strings.size() - 1 : index;
    }

    /**
     * The distinct strings, in index order.
     */
    public Set<String> getStrings() {
        return strings.keySet();
    }

    /**
     * The number of cell references to the strings.
     */
    public int getCount() {
        return count;
    }

    /**
     * Drops the strings once the package is written.
     */
    public void finish() {
        strings.clear();
        count = 0;
    }
}
