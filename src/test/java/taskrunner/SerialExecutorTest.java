/*
 * Checks SerialExecutor against a wrapped executor that only queues what it is handed, so the test
 * runs each handed task itself. This shows that tasks reach the executor one at a time and in
 * order, and that a throwing task does not stop the ones behind it.
 */
package taskrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SerialExecutorTest {
    @Test
    public void runsTasksOneAtATimeInOrderOnItsExecutor() {
        ArrayDeque<Runnable> handed = new ArrayDeque<>();
        SerialExecutor serial = new SerialExecutor(handed::add);
        List<Integer> ran = new ArrayList<>();
        serial.execute(() -> ran.add(1));
        serial.execute(() -> {
            throw new IllegalStateException();
        });
        serial.execute(() -> ran.add(3));
        // Three tasks are queued, yet only the first is handed on until it has run.
        assertEquals(1, handed.size());
        assertTrue(serial.hasPendingTasks());

        handed.poll().run();
        assertEquals(1, handed.size());
        try {
            handed.poll().run();
        } catch (IllegalStateException expected) {
        }
        handed.poll().run();
        assertEquals(List.of(1, 3), ran);
        assertFalse(serial.hasPendingTasks());

        serial.execute(() -> ran.add(4));
        handed.poll().run();
        assertEquals(List.of(1, 3, 4), ran);
        assertTrue(handed.isEmpty());
    }
}
