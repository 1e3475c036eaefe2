/*
 * Queued replay of onResume on the fragment's delegate. Its priority 5 is the highest, so both
 * onPause (threshold 5) and onStop (threshold 4) trim it.
 */
package lifecycle;

final class ResumeCallback implements LifecycleCallback {
    final LifecycleFragment fragment;

    ResumeCallback(LifecycleFragment lifecycleFragment) {
        this.fragment = lifecycleFragment;
    }

    @Override
    public final int getPriority() {
        return 5;
    }

    @Override
    public final void invoke(LifecycleDelegate lifecycleDelegate) {
        LifecycleFragment.getDelegateOf(this.fragment).onResume();
    }
}
