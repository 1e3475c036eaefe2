package lifecycle;

final class StartCallback implements LifecycleCallback {
    final LifecycleFragment fragment;

    StartCallback(LifecycleFragment lifecycleFragment) {
        this.fragment = lifecycleFragment;
    }

    @Override
    public final int getPriority() {
        // The highest priority in use: onStop and onPause both drop it before a delegate exists.
        return 5;
    }

    @Override
    public final void invoke(LifecycleDelegate lifecycleDelegate) {
        LifecycleFragment.getDelegateOf(this.fragment).onStart();
    }
}
