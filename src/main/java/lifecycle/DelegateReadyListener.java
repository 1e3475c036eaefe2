/*
 * Receives the delegate that LifecycleFragment requested, stores it, replays every queued
 * lifecycle callback in the order it was queued, then empties the queue and drops the kept bundle.
 */
package lifecycle;

import java.util.Iterator;

final class DelegateReadyListener implements DelegateHandler {
    final LifecycleFragment fragment;

    DelegateReadyListener(LifecycleFragment lifecycleFragment) {
        this.fragment = lifecycleFragment;
    }

    @Override
    public final void onDelegateSet(LifecycleDelegate lifecycleDelegate) {
        // Stored first because each callback's invoke reads the delegate back from the fragment.
        LifecycleFragment.setDelegate(this.fragment, lifecycleDelegate);
        Iterator it = LifecycleFragment.getPendingCallbacks(this.fragment).iterator();
        while (it.hasNext()) {
            ((LifecycleCallback) it.next()).invoke(LifecycleFragment.getDelegateOf(this.fragment));
        }
        // Cleared after the replay so that a later delegate request cannot replay the same events
        // again.
        LifecycleFragment.getPendingCallbacks(this.fragment).clear();
        LifecycleFragment.clearSavedState(this.fragment, null);
    }
}
