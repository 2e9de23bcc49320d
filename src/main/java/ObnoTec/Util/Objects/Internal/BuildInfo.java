package ObnoTec.Util.Objects.Internal;

import java.time.Year;

/**
 * Facts about this build of the library.
 */
public class BuildInfo {

    private static final BuildInfo INSTANCE = new BuildInfo();

    public static BuildInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The year of the copyright notice: the current year.
     */
    public int getYear() {
        return Year.now().getValue();
    }
}
