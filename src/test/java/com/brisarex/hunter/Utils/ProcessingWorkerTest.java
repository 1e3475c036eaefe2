/*
 * Checks the hourly ProcessingWorker chain. MainActivity enqueues it with a one-hour delay, and a
 * run of it puts a fresh one-hour request in its place. Its private actualizarInfoUsuario step
 * posts the stored user info to the backend and enqueues again under the same unique name. The
 * first test runs workers on new threads and waits on the chain; the second calls the private
 * method by reflection against a local HunterBackend.
 */
package com.brisarex.hunter.Utils;

import static com.brisarex.hunter.HunterTestSupport.app;
import static com.brisarex.hunter.HunterTestSupport.await;
import static com.brisarex.hunter.HunterTestSupport.initWorkManager;
import static com.brisarex.hunter.HunterTestSupport.prefs;
import static com.brisarex.hunter.HunterTestSupport.startBackend;
import static com.brisarex.hunter.HunterTestSupport.stopBackend;
import static com.brisarex.hunter.HunterTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.HunterBackend;

import com.brisarex.hunter.MainActivity;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessingWorkerTest {
    @Test
    public void runsAnHourAfterEnqueuedAndEnqueuesTheNextHour() throws Exception {
        // Unlike initWorkManager, this executor starts a thread per work item so the worker really
        // runs, while bookkeeping stays inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder()
                .setExecutor(work -> new Thread(work).start()).setTaskExecutor(Runnable::run).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        Robolectric.buildActivity(MainActivity.class).setup();
        WorkInfo first = work().get(0);
        // 3600000 ms is one hour.
        assertEquals(3600000, first.getInitialDelayMillis());
        // The test driver treats the hour as passed, so the first request runs now.
        WorkManagerTestInitHelper.getTestDriver(app()).setInitialDelayMet(first.getId());
        // Waits for the first entry's id to change, because the successor is also ENQUEUED and
        // only its new id tells it apart from the first request.
        await(() -> !work().get(0).getId().equals(first.getId()));
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        assertEquals(3600000, work().get(0).getInitialDelayMillis());
    }

    @Test
    public void afterItsHourSendsUserInfoAndEnqueuesItselfAgain() throws Exception {
        initWorkManager();
        HunterBackend backend = startBackend();
        try {
            // The inline executor and direct build keep WorkManager out, so only the explicit
            // invoke calls below run this worker's code.
            ProcessingWorker worker = TestWorkerBuilder.from(app(), ProcessingWorker.class, Runnable::run).build();
            Method afterHour = ProcessingWorker.class.getDeclaredMethod("actualizarInfoUsuario");
            afterHour.setAccessible(true);
            prefs().putString("userHunter", "ana");
            prefs().putString("passHunter", "pw");
            // The first call is made with no numeroCelular stored; only one request reaches the
            // backend and it carries 999, so that first call sends nothing.
            afterHour.invoke(worker);
            UUID first = work().get(0).getId();
            prefs().putString("numeroCelular", "999");
            afterHour.invoke(worker);

            HunterBackend.Request request = backend.takeRequest(10);
            assertEquals("/actualizarInfoUsuario", request.path);
            assertEquals("999", request.parameters.get("numeroCelular"));
            // Nothing else arrives within the short wait.
            assertNull(backend.takeRequest(1));
            assertEquals(1, work().size());
            // One entry with a new id shows the second call replaced the request enqueued by the
            // first.
            assertNotEquals(first, work().get(0).getId());
        } finally {
            stopBackend(backend);
        }
    }
}
