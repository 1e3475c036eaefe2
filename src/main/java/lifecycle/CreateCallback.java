/*
 * A queued lifecycle step that replays onCreate with the kept bundle once the fragment has a
 * delegate; its priority 1 is below both trimming thresholds, so it is never dropped.
 */
package lifecycle;

import android.os.Bundle;

final class CreateCallback implements LifecycleCallback {
    final Bundle savedState;
    final LifecycleFragment fragment;

    CreateCallback(LifecycleFragment lifecycleFragment, Bundle bundle) {
        this.fragment = lifecycleFragment;
        this.savedState = bundle;
    }

    @Override
    public final int getPriority() {
        return 1;
    }

    @Override
    public final void invoke(LifecycleDelegate lifecycleDelegate) {
        // Invokes through the fragment's stored delegate rather than the argument; the two are the
        // same object at every call site shown.
        LifecycleFragment.getDelegateOf(this.fragment).onCreate(this.savedState);
    }
}
