/*
 * Base class for interstitial ad helpers that decides when a caller's pending action runs around
 * an ad. Subclasses report a timing mode through getState, and show runs the action before the
 * show, right after it, on failure, or later from onFinished or onDismissed. Each path reports to
 * AdHelper.onInterstitialDone. A static broadcast receiver, shared by all helpers, listens for
 * playback state changes. When a paused state arrives while awaitingCurrentItem is set, it stores
 * the broadcast's current item in the shared static fields.
 */
package com.mivorio.dev516013.app688815;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    protected abstract int getState();

    static void registerStateReceiver(Context context) {
        // The null check makes repeated calls register only one receiver until
        // unregisterStateReceiver clears it.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    static Context appContext;

    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    static boolean interstitialShown;

    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    boolean enabled = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent == null) || (!"com.mivorio.dev516013.app688815.broadcast.STATE_CHANGED".equals(intent.getAction()))) {
                return;
            }

            final
            String state = intent.getStringExtra("com.mivorio.dev516013.app688815.extra.STATE");
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // The flag is cleared after one capture, so later paused broadcasts leave
                    // currentItem unchanged until a caller sets the flag again.
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev516013.app688815.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    protected abstract boolean canShow(Activity activity);

    /**
     * Clearing after running makes the action one-shot, so the several call sites in show,
     * onFinished and onDismissed cannot run it twice.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // In this mode the action runs and AdHelper is told the interstitial is done even before
        // tryShow is attempted.
        if (getState() == PendingActionTiming.IMMEDIATELY) {
            // The action runs before the interstitial is shown
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        boolean result = tryShow(activity);
        // In IMMEDIATELY mode with a failed show, the action is already cleared, so this branch
        // only calls onInterstitialDone a second time. In the ON_FINISHED modes a successful show
        // leaves the action pending for the callbacks below.
        if (!result || (getState() == PendingActionTiming.AFTER_SHOW)) {
            // Failed to show, or the action runs right after the show call
            runPendingAction();
            AdHelper.onInterstitialDone();
        }
        return result;
    }

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Always reports completion to AdHelper, but runs the pending action only in the two
     * finish-based modes.
     */
    protected final void onFinished() {
        if ((getState() == PendingActionTiming.ON_FINISHED) || (getState() == PendingActionTiming.ON_DISMISSED_OR_FINISHED)) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    protected void onActivityReady(Activity activity) {
    }

    protected final void onDismissed() {
        // In plain ON_FINISHED mode a dismissal reports completion but leaves the action pending
        // for onFinished.
        if (getState() == PendingActionTiming.ON_DISMISSED_OR_FINISHED) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

}
