package mygame.fire;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Picks which fire lights get a share of a limited light budget.
 *
 * Candidates are ranked by distance relative to their light radius, active fires favoured; the
 * best {@code limit} keys are kept.
 */
public final class FireLightBudget {

    /**
     * One fire light competing for a share of the budget.
     *
     * @param distanceSquared from the viewer to the light
     * @param radius          the light's reach; larger lights rank as nearer
     * @param active          an active fire's score is weighted by 0.8
     */
    public record Candidate(long key, float distanceSquared, float radius, boolean active) {
        /** Lower is more worth a light. */
        double score() {
            // Example: distance squared 100 and radius 5 give 4, or 3.2 if active. Radii below 1
            // count as 1, and negative distances count as 0.
            double nearness = Math.max(0f, distanceSquared) / Math.max(1f, radius * radius);
            return nearness * (active ? 0.8 : 1.0);
        }
    }

    /**
     * The up to {@code limit} keys worth spending a light on, ties broken by key. Candidates with a
     * non-finite distance are skipped.
     */
    public static Set<Long> select(List<Candidate> candidates, int limit) {
        // NaN and infinite distances are dropped. The key tie-break makes the choice repeatable. A
        // negative limit gives an empty set, and duplicate keys collapse, so there may be fewer
        // than limit.
        return candidates.stream()
                .filter(c -> Float.isFinite(c.distanceSquared()))
                .sorted(Comparator.comparingDouble(Candidate::score)
                                  .thenComparingLong(Candidate::key))
                .limit(Math.max(0, limit))
                .map(Candidate::key)
                .collect(Collectors.toSet());
    }

    private FireLightBudget() {}
}
