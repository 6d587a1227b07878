/*
 * Keeps the local database and the server in step. A pull downloads products, the cash session,
 * shop settings and product offers, and overwrites the local copies with them. A push then sends
 * every queued offline sale in one batch and records the server's verdict for each one.
 * runSyncBlocking does both, in that order, on the calling thread, and reports progress and the
 * final outcome through a main-thread handler; runSync wraps it on a private single-thread
 * executor. The bearer token is read from the shared preferences on each run, and the time of the
 * last successful pull is written back there.
 */
package com.zenrabex.ecafette.repository;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.api.ApiService;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedProductEntity;
import com.zenrabex.ecafette.data.local.entity.CachedProductOfferEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.PushSalesRequest;
import com.zenrabex.ecafette.models.PushSalesResponse;
import com.zenrabex.ecafette.models.SyncPullResponse;
import com.zenrabex.ecafette.utils.Iso8601;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

/**
 * Pull + Push de synchronisation avec le serveur.
 */
public class SyncRepository {

    /**
     * Preference key holding the wall-clock time, in epoch milliseconds, of the last pull that
     * stored data; only pull writes it.
     */
    private static final String KEY_LAST_SUCCESSFUL_SYNC = "last_successful_sync_epoch_ms";

    /** Dernière synchro serveur réussie (pull OK). */
    public static long getLastSuccessfulSyncEpochMs(SharedPreferences prefs) {
        // Returns 0 until a first pull has succeeded, so callers can read 0 as never synced.
        return prefs.getLong(KEY_LAST_SUCCESSFUL_SYNC, 0L);
    }

    /**
     * Static, so one listener receives the outcome of every run from any instance, including runs
     * started by the background worker; volatile, so a listener set on the main thread is seen by
     * the sync thread.
     */
    private static volatile SyncCompletedListener syncCompletedListener;

    public static void setSyncCompletedListener(SyncCompletedListener listener) {
        syncCompletedListener = listener;
    }

    private final SharedPreferences prefs;
    private final AppDatabase db;
    /**
     * One thread per repository instance, so overlapping runSync calls on the same instance run
     * one after another instead of pulling and pushing at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts progress, completion and callback results onto the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ApiCallback<T> {
        void onResponse(T result);
    }

    public interface SyncCompletedListener {
        void onSyncCompleted(SyncOutcome outcome);
    }

    public interface SyncProgressListener {
        /** Progression 0–100 (rendu principal uniquement). */
        void onProgress(int percent);
    }

    public SyncRepository(SharedPreferences prefs, AppDatabase db) {
        this.prefs = prefs;
        this.db = db;
    }

    private ApiService apiService() {
        return ApiClient.getInstance();
    }

    /**
     * Returns null when no token is stored, which runSyncBlocking treats as not logged in;
     * otherwise returns the stored value prefixed for the Authorization header.
     */
    private String getToken() {
        String token = prefs.getString("token", null);
        return token != null ? "Bearer " + token : null;
    }

    /**
     * Synchronisation bloquante (Pull + Push) à appeler depuis un thread en arrière-plan (WorkManager).
     */
    public SyncOutcome runSyncBlocking() {
        return runSyncBlocking(null);
    }

    /**
     * Variante avec rappel de progression.
     * @param progressListener peut être null ; appelé sur le thread main.
     */
    public SyncOutcome runSyncBlocking(@Nullable SyncProgressListener progressListener) {
        // Progress moves in three fixed steps: 10 before the token check, 50 after the pull, 100
        // after the push. The steps are posted asynchronously, so the listener may receive them
        // after this method has returned.
        postProgress(progressListener, 10);
        String bearerToken = getToken();
        // Without a token nothing is sent, and the progress goes straight to 100.
        if (bearerToken == null) {
            postProgress(progressListener, 100);
            return SyncOutcome.offline("Non authentifié");
        }

        boolean pullOk = pull(bearerToken);
        postProgress(progressListener, 50);

        // The push runs even when the pull failed, so queued sales still get sent. The outcome
        // then carries the synced and error counts from push, with the message set only by a pull
        // failure.
        int[] pushed = push(bearerToken);
        postProgress(progressListener, 100);

        SyncOutcome outcome = new SyncOutcome(pullOk, pushed[0], pushed[1], pullOk ? null : "Pas de connexion");
        // Reads the static field once, so a listener cleared on another thread between the check
        // and the post cannot become null inside the lambda.
        SyncCompletedListener cb = syncCompletedListener;
        if (cb != null) {
            handler.post(() -> cb.onSyncCompleted(outcome));
        }
        return outcome;
    }

    private void postProgress(@Nullable SyncProgressListener listener, int percent) {
        if (listener == null) return;
        handler.post(() -> listener.onProgress(percent));
    }

    public void runSync(ApiCallback<SyncOutcome> callback) {
        runSync(null, callback);
    }

    public void runSync(@Nullable SyncProgressListener progressListener, ApiCallback<SyncOutcome> callback) {
        // The blocking run happens on the executor and only the final callback moves to the main
        // thread; callback must be non-null because it is always invoked.
        executor.execute(() -> {
            SyncOutcome outcome = runSyncBlocking(progressListener);
            handler.post(() -> callback.onResponse(outcome));
        });
    }

    private boolean pull(String token) {
        try {
            // Synchronous Retrofit call, so pull must never run on the main thread.
            Response<SyncPullResponse> resp = apiService().syncPull(token).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                SyncPullResponse body = resp.body();

                List<CachedProductEntity> products = new ArrayList<>();
                if (body.getProducts() != null) {
                    for (Product p : body.getProducts()) {
                        products.add(CachedProductEntity.fromProduct(p));
                    }
                }
                // Products are replaced wholesale, not merged: a null or empty product list from
                // the server leaves the local product table empty.
                db.productDao().deleteAll();
                db.productDao().insertAll(products);

                CachedSessionEntity session = new CachedSessionEntity();
                if (body.getCashSession() != null) {
                    SyncPullResponse.SessionInfo si = body.getCashSession();
                    session.sessionId = si.getId();
                    session.openingAmount = si.getOpeningAmount();
                    session.isClosed = si.isClosed();
                    session.openedAtEpochMs = Iso8601.toEpochMillis(si.getOpenedAt(), System.currentTimeMillis());
                } else {
                    // When the server has no cash session, it is cached as id -1 and marked
                    // closed, overwriting any previously cached session.
                    session.sessionId = -1;
                    session.isClosed = true;
                }
                db.sessionDao().save(session);

                // A settings row is saved even when the response has no settings, so missing
                // settings reset the cached values to the entity's defaults.
                CachedSettingsEntity settings = new CachedSettingsEntity();
                if (body.getSettings() != null) {
                    settings.shopAddress = body.getSettings().getShopAddress();
                    settings.shopPhone = body.getSettings().getShopPhone();
                    settings.shopName = body.getSettings().getShopName();
                    settings.offlineSaleMaxHours = body.getSettings().getOfflineSaleMaxHours();
                    settings.licenseType = body.getSettings().getLicenseType();
                    settings.licenseActivatedAt = body.getSettings().getLicenseActivatedAt();
                    settings.licenseExpiresAt = body.getSettings().getLicenseExpiresAt();
                    settings.licenseRemainingDays = body.getSettings().getLicenseRemainingDays();
                    settings.licenseActive = body.getSettings().getLicenseActive();
                }
                db.settingsDao().save(settings);

                List<CachedProductOfferEntity> offers = new ArrayList<>();
                if (body.getProductOffers() != null) {
                    for (SyncPullResponse.ProductOfferInfo offer : body.getProductOffers()) {
                        CachedProductOfferEntity localOffer = new CachedProductOfferEntity();
                        localOffer.id = offer.getId();
                        localOffer.triggerProductId = offer.getTriggerProductId();
                        localOffer.offeredProductId = offer.getOfferedProductId();
                        offers.add(localOffer);
                    }
                }
                db.productOfferDao().deleteAll();
                db.productOfferDao().insertAll(offers);

                // Reached only after all four tables were written, so the timestamp marks data
                // that is actually cached.
                prefs.edit()
                        .putLong(KEY_LAST_SUCCESSFUL_SYNC, System.currentTimeMillis())
                        .apply();

                return true;
            }
        } catch (IOException ignored) {
        }
        // Reached on a non-2xx status, an empty body or an IOException from the call; the cache
        // keeps whatever it held before.
        return false;
    }

    private int[] push(String token) {
        // Returns {synced, errors}; when nothing is queued, no request is made.
        List<PendingSaleEntity> pending = db.pendingSaleDao().getQueued();
        if (pending.isEmpty()) return new int[]{0, 0};

        List<PushSalesRequest.SaleToPush> batch = new ArrayList<>();
        for (PendingSaleEntity s : pending) {
            // Each sale is flagged SYNCING before the request so its status shows it is in flight;
            // the catch below undoes this if the network call fails.
            db.pendingSaleDao().updateStatus(s.clientUuid, PendingSaleEntity.STATUS_SYNCING);
            batch.add(new PushSalesRequest.SaleToPush(
                    s.clientUuid,
                    s.cashSessionId,
                    s.toSaleItemRequests()));
        }

        try {
            Response<PushSalesResponse> resp =
                    apiService().pushSales(token, new PushSalesRequest(batch)).execute();

            if (resp.isSuccessful() && resp.body() != null) {
                int synced = 0, errors = 0;
                // The counts come from the per-sale results the server returns, matched by
                // clientUuid, not from the size of the batch that was sent.
                for (PushSalesResponse.Result r : resp.body().getResults()) {
                    switch (r.getStatus()) {
                        case "created":
                        case "duplicate":
                            String rn = r.getReceipt() != null
                                    ? r.getReceipt().getReceiptNumber() : null;
                            // created and duplicate both count as synced; only the stored status
                            // differs. The sale id and receipt number are saved when the result
                            // has a receipt, and null otherwise.
                            String status = "created".equals(r.getStatus())
                                    ? PendingSaleEntity.STATUS_SYNCED : PendingSaleEntity.STATUS_DUPLICATE;
                            db.pendingSaleDao().markSynced(r.getClientUuid(), status,
                                    r.getReceipt() != null ? Integer.valueOf(r.getReceipt().getSaleId()) : null, rn);
                            synced++;
                            break;
                        // Any other status string marks that sale STATUS_ERROR with the server's
                        // message.
                        default:
                            db.pendingSaleDao().markFailed(r.getClientUuid(), PendingSaleEntity.STATUS_ERROR, r.getMessage());
                            errors++;
                            break;
                    }
                }
                return new int[]{synced, errors};
            }

            // A non-2xx reply or an empty body fails the whole batch. For example, three queued
            // sales and HTTP 500 each get the message "Erreur serveur 500", and the method returns
            // {0, 3}.
            for (PendingSaleEntity s : pending) {
                db.pendingSaleDao().markFailed(s.clientUuid, PendingSaleEntity.STATUS_ERROR,
                        "Erreur serveur " + resp.code());
            }
            return new int[]{0, pending.size()};

        } catch (IOException e) {
            // On a network failure the sales go back to STATUS_PENDING and are counted neither as
            // synced nor as errors, so the method returns {0, 0}.
            for (PendingSaleEntity s : pending) {
                db.pendingSaleDao().updateStatus(s.clientUuid, PendingSaleEntity.STATUS_PENDING);
            }
            return new int[]{0, 0};
        }
    }
}
