/*
 * Checks, through a subclass that hands back the default tables unchanged, that both duration
 * tables have one entry per keyframe and that the short table's last entry is below the long
 * one's.
 */
package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationTimingDefaultsTest {

    /** A caller's timings, as the README shows them. */
    static class FadeTimings extends AnimationTimingDefaults {
        @Override public int[] getKeyframes() { return DEFAULT_KEYFRAMES; }
        @Override public long[] getLongDurations() { return DEFAULT_DURATIONS; }
        @Override public long[] getShortDurations() { return SHORT_DURATIONS; }
    }

    @Test
    public void theDefaultTablesAreParallelAndTheShortOneEndsSooner() {
        AnimationTimings timings = new FadeTimings();
        // The index of the final keyframe, used to compare the two tables' last entries.
        int last = timings.getKeyframes().length - 1;

        assertEquals(timings.getKeyframes().length, timings.getLongDurations().length);
        assertEquals(timings.getKeyframes().length, timings.getShortDurations().length);
        // Only the final entries are compared.
        assertTrue(timings.getShortDurations()[last] < timings.getLongDurations()[last]);
    }
}
