package taskrunner;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * An {@link androidx.work.impl.utils.taskexecutor.SerialExecutor} that runs all tasks in serial order on the given {@link Executor}.
 */
public class SerialExecutor implements androidx.work.impl.utils.taskexecutor.SerialExecutor {
    private final Executor executor;
    private final ArrayDeque<SerialTask> tasks;
    /**
     * Guards tasks and active. scheduleNext relies on its callers already holding it.
     */
    final Object lock;

    /**
     * Non-null while a task is handed to executor or running, so execute starts a task only when
     * none is in flight.
     */
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        tasks = new ArrayDeque<>();
        lock = new Object();
    }

    /**
     * Returns whether there are tasks waiting to run
     */
    @Override
    public boolean hasPendingTasks() {
        synchronized (lock) {
            return !tasks.isEmpty();
        }
    }

    /**
     * Schedules the next task if there is one available
     */
    void scheduleNext() {
        // When the queue is empty, active becomes null, which lets the next execute start at once.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }

    /**
     * Queues the task and starts it if no task is running
     */
    @Override
    public void execute(Runnable runnable) {
        synchronized (lock) {
            tasks.add(new SerialTask(this, runnable));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    /**
     * A serial task
     */
    static class SerialTask implements Runnable {
        final SerialExecutor serialExecutor;
        final Runnable runnable;

        SerialTask(SerialExecutor serialExecutor, Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } finally {
                // Because this runs in finally, the next task starts even if runnable throws, so
                // one failure does not stall the queue.
                synchronized (serialExecutor.lock) {
                    serialExecutor.scheduleNext();
                }
            }
        }
    }
}
