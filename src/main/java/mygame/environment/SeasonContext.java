package mygame.environment;

import java.util.function.IntSupplier;

/**
 * Global hook holding a supplier of the current day count, used to answer
 * "what season is it now". Unset means the summer default.
 */
public final class SeasonContext {

    /**
     * volatile so a supplier set on one thread is seen by readers on others.
     */
    private static volatile IntSupplier daySupplier;

    private SeasonContext() {
    }

    public static void setDaySupplier(IntSupplier supplier) {
        daySupplier = supplier;
    }

    public static void clear() {
        daySupplier = null;
    }

    /** Season of the current day, or summer when no supplier is set. */
    public static SeasonCurve.Season season() {
        // Read once into a local so a concurrent clear() cannot null it between the check and the
        // call.
        IntSupplier s = daySupplier;
        return s == null ? SeasonCurve.Season.SUMMER : SeasonCurve.seasonOf(s.getAsInt());
    }
}
