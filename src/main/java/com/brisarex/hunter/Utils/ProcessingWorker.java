package com.brisarex.hunter.Utils;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Waits one hour, refreshes user info when credentials are stored, then enqueues itself again
 * under "WorkManagerMain" to repeat hourly.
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

        try {
            // This blocks the worker thread for 3,600,000 ms, which is one hour. If interrupted,
            // the refresh and the re-enqueue are skipped, so the cycle ends.
            Thread.sleep(3600000);
            actualizarInfoUsuario();
        } catch (InterruptedException e) {
            Log.d("PWLOG", "Thread sleep failed...");
            e.printStackTrace();
        }

        return Result.success();
    }

    private void actualizarInfoUsuario() {
        Log.d("PWLOG", "Processing work actualizarInfoUsuario method...");
        if (session.hasPref("numeroCelular") && session.hasPref("userHunter") && session.hasPref("passHunter"))
            session.updateUserInfo(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ProcessingWorker.class).build();
        // REPLACE keeps a single chain under this name.
        WorkManager
                .getInstance()
                .enqueueUniqueWork(
                        "WorkManagerMain",
                        ExistingWorkPolicy.REPLACE,
                        request);
    }
}
