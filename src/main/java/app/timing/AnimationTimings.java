/*
 * Declares getters for keyframe positions and for long and short duration arrays.
 */
package app.timing;

public interface AnimationTimings {
    int[] getKeyframes();

    long[] getLongDurations();

    long[] getShortDurations();
}
