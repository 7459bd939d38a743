package com.mivorio.dev516013.app688815;

/**
 * When an interstitial's pending action runs.
 */
public final class PendingActionTiming
{
    /** Before the interstitial is shown. */
    public static final int IMMEDIATELY = 0;
    /** Right after the show call. */
    public static final int AFTER_SHOW = 1;
    /** When the interstitial has finished. */
    public static final int ON_FINISHED = 2;
    /** When the interstitial is dismissed or has finished. */
    public static final int ON_DISMISSED_OR_FINISHED = 3;

    private PendingActionTiming()
    {
    }
}
