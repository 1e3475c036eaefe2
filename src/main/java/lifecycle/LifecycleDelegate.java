/*
 * Receives the lifecycle events that LifecycleFragment forwards directly or replays once a
 * delegate exists.
 */
package lifecycle;

import android.os.Bundle;

public interface LifecycleDelegate {
    public void onPause();

    public void onStop();

    public void onCreate(Bundle bundle);

    public void onSaveInstanceState(Bundle bundle);

    public void onStart();

    public void onResume();
}
