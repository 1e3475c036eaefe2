package taskrunner;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.p0_2;
import androidx.work.impl.w_2;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import k0.k0_2;

/**
 * run() catches every Throwable from runTask, so nothing escapes to the executing thread, and
 * future is given an outcome either way.
 */
public abstract class WorkTask implements Runnable {

    private final androidx.work.impl.q_2 future = new androidx.work.impl.q_2();

    // region Creation of tasks of specific types
    public static WorkTask cancelWorkByUuid(final UUID id, final p0_2 runner) {
        return new WorkTask() {
            @Override
            void runTask() {
                k0_2 database = runner.q();
                // i() sits in finally so it always follows e(), even when cancelling throws. A()
                // is reached only if every cancel returned normally, and tryDelete is skipped when
                // one threw.
                database.e();
                try {
                    cancelWorkById(runner, id.toString());
                    database.A();
                } finally {
                    database.i();
                }
                tryDelete(runner);
            }
        };
    }

    public static WorkTask cancelWorkByTag(final String tag, final p0_2 runner,
                                           final boolean shouldDelete) {
        return new WorkTask() {
            @Override
            void runTask() {
                WorkDatabase database = runner.q();
                database.e();
                try {
                    List<String> workSpecIds = database.H().m(tag);
                    for (String workSpecId : workSpecIds) {
                        cancelWorkById(runner, workSpecId);
                    }
                    database.A();
                } finally {
                    database.i();
                }
                // Deletion is optional when cancelling by tag but always attempted after
                // cancelling by UUID.
                if (shouldDelete) {
                    tryDelete(runner);
                }
            }
        };
    }

    /**
     * Cancels the work with the given id and all of its dependents, then notifies every scheduler.
     */
    void cancelWorkById(p0_2 runner, String id) {
        WorkDatabase workDatabase = runner.q();
        // The id and its dependents are handled first; only then are runner.n() and every
        // scheduler given the id.
        cancelDependents(workDatabase, id);
        runner.n().t(id, 1);
        for (w_2 scheduler : runner.o()) {
            scheduler.c(id);
        }
    }

    /**
     * Walks the id and everything depending on it, breadth first. SUCCEEDED or FAILED entries are
     * left as they are, but their dependents are still visited. With no visited set, a dependent
     * reachable by two paths is handled twice.
     */
    private void cancelDependents(WorkDatabase workDatabase, String workSpecId) {
        c1.v_2 workSpecDao = workDatabase.H();
        c1.b_2 dependencyDao = workDatabase.C();
        LinkedList<String> idsToProcess = new LinkedList<String>();
        idsToProcess.add(workSpecId);
        while (!idsToProcess.isEmpty()) {
            String id = idsToProcess.remove();
            x0.x_2 state = workSpecDao.p(id);
            if (state != x0.x_2.SUCCEEDED && state != x0.x_2.FAILED) {
                workSpecDao.t(id);
            }
            idsToProcess.addAll(dependencyDao.b(id));
        }
    }

    abstract void runTask();

    public x0.q_2 getFuture() {
        return future;
    }

    @Override
    public void run() {
        try {
            runTask();
            future.a(x0.q_2.a);
        } catch (Throwable exception) {
            future.a(new x0.q_2.b_2.a_2(exception));
        }
    }

    void tryDelete(p0_2 runner) {
        androidx.work.impl.z_2.h(runner.j(), runner.q(),
                runner.o());
    }
}
