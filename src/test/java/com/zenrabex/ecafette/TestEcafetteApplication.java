package com.zenrabex.ecafette;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * L'application elle-même, avec le WorkManager de test : la synchro périodique est planifiée
 * mais ne tourne pas d'elle-même pendant un test.
 */
public class TestEcafetteApplication extends EcafetteApplication {

    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }
}
