package com.zenrabex.ecafette;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.sync.SyncWorker;

import java.util.concurrent.TimeUnit;

/**
 * Application : donne ses préférences à ApiClient et planifie la synchro en arrière-plan.
 * WorkManager s'initialise à la demande (Configuration.Provider).
 */
public class EcafetteApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        ApiClient.init(prefs);

        // Mode sombre mémorisé dans les paramètres
        AppCompatDelegate.setDefaultNightMode(prefs.getBoolean("dark_mode", false)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // Synchro périodique ; une tâche déjà planifiée est conservée
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                SyncWorker.UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
