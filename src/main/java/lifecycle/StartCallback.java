package lifecycle;

final class StartCallback implements LifecycleCallback {
    final LifecycleFragment fragment;

    StartCallback(LifecycleFragment lifecycleFragment) {
        this.fragment = lifecycleFragment;
    }

    @Override
    public final int getPriority() {
        // Dropped from the queue by onStop, not by onPause, while no delegate exists.
        return 4;
    }

    @Override
    public final void invoke(LifecycleDelegate lifecycleDelegate) {
        LifecycleFragment.getDelegateOf(this.fragment).onStart();
    }
}
