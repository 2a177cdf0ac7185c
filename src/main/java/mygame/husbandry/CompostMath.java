package mygame.husbandry;

/**
 * Compost bin arithmetic. Each batch draws 6 MATTER + 2 MUCK + 1 ASH
 * and yields one compost after DAYS_PER_BATCH in-game days, as long
 * as the bin is below COMPOST_CAP.
 *
 * "rot" below is a PROGRESS fraction of the 3-day clock, not a
 * probability.
 */
public final class CompostMath {

    public static final int   MATTER_PER_BATCH = 6;
    public static final int   MUCK_PER_BATCH = 2;
    public static final int   ASH_PER_BATCH = 1;
    public static final int   MATTER_CAP = 24;
    public static final int   MUCK_CAP = 8;
    public static final int   ASH_CAP = 4;
    public static final int   COMPOST_CAP = 8;

    public static final double DAY_SECONDS = 400.0;

    /** In-game days one batch takes. */
    public static final double DAYS_PER_BATCH = 3.0;

    private CompostMath() {}

    public static boolean hasBatch(CompostRecord r) {
        return r != null
            && r.matter >= MATTER_PER_BATCH
            && r.muck >= MUCK_PER_BATCH
            && r.ash >= ASH_PER_BATCH;
    }

    /**
     * Advance the bin's rot clock to nowSeconds. An unset or future
     * resolvedAt is just moved to nowSeconds.
     * @return batches finished this call.
     */
    public static int resolve(CompostRecord r, double nowSeconds) {
        if (r == null) return 0;
        // An unset or future timestamp only restarts the clock and credits no time, so the first
        // call after placement makes nothing.
        if (r.resolvedAt <= 0 || r.resolvedAt > nowSeconds) {
            r.resolvedAt = nowSeconds;
            return 0;
        }
        // Elapsed in-game days. For example, 1200 s / 400 = 3 days, which is one whole batch from
        // rot 0.
        double days = (nowSeconds - r.resolvedAt) / DAY_SECONDS;
        r.resolvedAt = nowSeconds;
        if (days <= 0) return 0;

        int made = 0;
        // Days left over when the inputs run out or the bin is full are dropped, since resolvedAt
        // already stands at now.
        while (hasBatch(r) && r.compost < COMPOST_CAP
                && days > 0) {
            // Days left on the current batch. For example, rot 0.5 leaves 1.5 days.
            double remainingDays =
                DAYS_PER_BATCH - r.rot * DAYS_PER_BATCH;
            if (days < remainingDays) {
                r.rot += (float)(days / DAYS_PER_BATCH);
                break;
            }
            days -= remainingDays;
            r.matter -= MATTER_PER_BATCH;
            r.muck -= MUCK_PER_BATCH;
            r.ash -= ASH_PER_BATCH;
            r.compost++;
            r.rot = 0f;
            made++;
        }
        if (!hasBatch(r)) r.rot = 0f;   // no half-clocks idling
        return made;
    }
}
