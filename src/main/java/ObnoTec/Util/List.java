package ObnoTec.Util;

import java.util.Vector;

/**
 * The library's growable list of objects.
 */
public class List extends Vector<Object> {

    public List() {
    }

    public List(int initialCapacity) {
        super(Math.max(initialCapacity, 0));
    }
}
