package com.brisarex.hunter.Utils;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Runs one hour after it is enqueued, refreshes user info when credentials are stored, then
 * enqueues itself again, an hour ahead, under "WorkManagerMain" to repeat hourly.
 */
public class ProcessingWorker extends Worker {

    private Context context;
    private ServerClient session;

    private void setup(Context context) {
        this.context = context;
        this.session = new ServerClient(context);
    }

    public ProcessingWorker(Context ctx, WorkerParameters workerParameters) {
        super(ctx, workerParameters);
        setup(ctx);
    }

    @Override
    public Result doWork() {
        // The hour is the request's initial delay: a worker may run for about ten minutes only.
        actualizarInfoUsuario();

        return Result.success();
    }

    private void actualizarInfoUsuario() {
        Log.d("PWLOG", "Processing work actualizarInfoUsuario method...");
        if (session.hasPref("numeroCelular") && session.hasPref("userHunter") && session.hasPref("passHunter"))
            session.updateUserInfo(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ProcessingWorker.class).setInitialDelay(1, TimeUnit.HOURS).build();
        // REPLACE keeps a single chain under this name.
        WorkManager
                .getInstance()
                .enqueueUniqueWork(
                        "WorkManagerMain",
                        ExistingWorkPolicy.REPLACE,
                        request);
    }
}
