/*
 * Forwards host lifecycle events to a delegate that is created lazily. Until the delegate exists,
 * onCreate, onStart and onResume are queued as prioritized callbacks, and each of them asks the
 * subclass's initializeDelegate for one. DelegateReadyListener then stores the delegate and
 * replays the queue. While no delegate exists, onStop and onPause trim the tail of the queue, and
 * onSaveInstanceState returns the bundle kept from onCreate. The static accessors let the callback
 * classes in this package reach the private state.
 */
package lifecycle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import w2.d_2;
import z2.e0_2;

public abstract class LifecycleFragment<T extends LifecycleDelegate> {
    /**
     * A single listener is reused for every delegate request, so every replay targets this
     * fragment.
     */
    private final DelegateHandler stateListener = new DelegateReadyListener(this);
    private LifecycleDelegate delegate;
    private Bundle savedState;
    /**
     * Created on the first queued event and null until then; it holds callbacks in arrival order,
     * with priorities 1, 4 and 5.
     */
    private LinkedList pendingCallbacks;

    /**
     * Adds a vertical container to the given layout. The container holds a text view and, only
     * when a non-null intent comes back, a button that fires that intent through
     * IntentClickListener. The message, the button label and the intent are all derived from the
     * same integer status obtained for the layout's context.
     */
    public static void createErrorView(FrameLayout logo) {
        d_2 googleApiAvailability = d_2.o();
        Context context = logo.getContext();
        int isGooglePlayServicesAvailable = googleApiAvailability.h(context);
        String errorMessage = e0_2.c(context, isGooglePlayServicesAvailable);
        String buttonText = e0_2.b(context, isGooglePlayServicesAvailable);
        LinearLayout container = new LinearLayout(logo.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // A value of -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the container sizes to its
        // content in both dimensions.
        container.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        logo.addView(container);
        TextView textView = new TextView(logo.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        textView.setText(errorMessage);
        container.addView(textView);
        Intent availabilityErrorResolutionIntent = googleApiAvailability.c(context, isGooglePlayServicesAvailable, null);
        if (availabilityErrorResolutionIntent != null) {
            Button button = new Button(context);
            button.setId(16908313);
            button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            button.setText(buttonText);
            container.addView(button);
            button.setOnClickListener(new IntentClickListener(context, availabilityErrorResolutionIntent));
        }
    }

    static LifecycleDelegate getDelegateOf(LifecycleFragment lifecycleFragment) {
        return lifecycleFragment.delegate;
    }

    static LinkedList getPendingCallbacks(LifecycleFragment lifecycleFragment) {
        return lifecycleFragment.pendingCallbacks;
    }

    static void setDelegate(LifecycleFragment lifecycleFragment, LifecycleDelegate lifecycleDelegate) {
        lifecycleFragment.delegate = lifecycleDelegate;
    }

    static void clearSavedState(LifecycleFragment lifecycleFragment, Bundle bundle) {
        // The bundle argument is ignored, and the kept state is reset to null.
        lifecycleFragment.savedState = null;
    }

    /**
     * Trims from the tail only, stopping at the first callback below the threshold. Example: with
     * the queue [Create(1), Start(4), Resume(5)], a threshold of 4 removes Resume and then Start,
     * leaving Create.
     */
    private final void removeCallbacksAbove(int i) {
        while (!this.pendingCallbacks.isEmpty() && ((LifecycleCallback) this.pendingCallbacks.getLast()).getPriority() >= i) {
            this.pendingCallbacks.removeLast();
        }
    }

    /**
     * Runs the callback at once when a delegate exists. Otherwise it queues the callback, merges
     * any bundle into savedState and requests a delegate. Every queued event calls
     * initializeDelegate, so a subclass may be asked several times before it delivers.
     */
    private final void dispatchCallback(Bundle bundle, LifecycleCallback lifecycleCallback) {
        if (this.delegate != null) {
            lifecycleCallback.invoke(this.delegate);
            return;
        }
        if (this.pendingCallbacks == null) {
            this.pendingCallbacks = new LinkedList();
        }
        this.pendingCallbacks.add(lifecycleCallback);
        if (bundle != null) {
            if (this.savedState == null) {
                // The first bundle is cloned, and later ones are merged with putAll, so a repeated
                // key takes the newest value.
                this.savedState = (Bundle) bundle.clone();
            } else {
                this.savedState.putAll(bundle);
            }
        }
        // Called after queuing, so that a delegate delivered synchronously still finds this
        // callback in the queue and replays it.
        initializeDelegate(this.stateListener);
    }

    /**
     * The subclass creates the delegate and must pass it to the handler's onDelegateSet; until it
     * does, events stay queued.
     */
    protected abstract void initializeDelegate(DelegateHandler<T> delegateHandler);

    /**
     * Unchecked cast of the stored delegate; the result is null until a delegate has been
     * delivered.
     */
    public T getDelegate() {
        return (T) this.delegate;
    }

    public void onStop() {
        if (this.delegate != null) {
            this.delegate.onStop();
        } else {
            // A threshold of 4 drops queued Start and Resume callbacks, so they are not replayed
            // after the stop, and keeps Create.
            removeCallbacksAbove(4);
        }
    }

    public void onCreate(Bundle bundle) {
        dispatchCallback(bundle, new CreateCallback(this, bundle));
    }

    public void onPause() {
        if (this.delegate != null) {
            this.delegate.onPause();
        } else {
            // Threshold 5 drops a queued Resume callback but keeps Create and Start.
            removeCallbacksAbove(5);
        }
    }

    public void onStart() {
        dispatchCallback(null, new StartCallback(this));
    }

    /**
     * Before a delegate exists, it copies the bundle kept from onCreate into the outgoing one so
     * that the state survives another save. If nothing is kept, the bundle is left unchanged.
     */
    public void onSaveInstanceState(Bundle bundle) {
        if (this.delegate != null) {
            this.delegate.onSaveInstanceState(bundle);
        } else if (this.savedState != null) {
            bundle.putAll(this.savedState);
        }
    }

    public void onResume() {
        dispatchCallback(null, new ResumeCallback(this));
    }
}
