/*
 * Holds two-entry keyframe and duration constants; being abstract, it implements none of the
 * AnimationTimings getters itself.
 */
package app.timing;

public abstract class AnimationTimingDefaults implements AnimationTimings {
    public static final int[] DEFAULT_KEYFRAMES = new int[]{0, 100};
    public static final long[] DEFAULT_DURATIONS = new long[]{0, 100};
    public static final long[] SHORT_DURATIONS = new long[]{0, 70};
}
