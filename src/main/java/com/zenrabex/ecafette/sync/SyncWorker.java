/*
 * Runs one blocking pull and push from WorkManager. It reads the same app_prefs file the login
 * screen uses, so it sees the same token.
 */
package com.zenrabex.ecafette.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.repository.SyncOutcome;
import com.zenrabex.ecafette.repository.SyncRepository;

/**
 * Tâche en arrière-plan : synchro même si l'appli est fermée.
 */
public class SyncWorker extends Worker {

    public static final String UNIQUE_WORK_NAME = "kaistock_sync";

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // With no stored token there is nothing to sync; returning success stops WorkManager from
        // retrying.
        if (!prefs.contains("token")) {
            return Result.success();
        }
        AppDatabase db = AppDatabase.getInstance(ctx);
        SyncRepository repo = new SyncRepository(prefs, db);
        SyncOutcome outcome = repo.runSyncBlocking();
        // Only the pull decides the result: a failed pull asks for a retry, while push errors
        // alone still count as success.
        return outcome.pullSucceeded ? Result.success() : Result.retry();
    }
}
