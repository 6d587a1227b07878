/*
 * Exercises SyncRepository, SyncWorker, SaleRepository and Iso8601 against the local shop server
 * through inherited helpers. Each test logs in or plants a token and queues pending sales. It then
 * runs a sync, the worker or a repository call off the test thread with bg or callbacks, and reads
 * back Room DAOs and preferences. sync() builds a new SyncRepository each time over the shared
 * prefs and database, so anything carried between two syncs lives only there and on the server.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.ApiResponse;
import com.zenrabex.ecafette.models.CartItem;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.SaleResponse;
import com.zenrabex.ecafette.repository.SaleRepository;
import com.zenrabex.ecafette.repository.SyncOutcome;
import com.zenrabex.ecafette.repository.SyncRepository;
import com.zenrabex.ecafette.sync.SyncWorker;
import com.zenrabex.ecafette.utils.Iso8601;

import org.junit.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 12, 13 et 23 : moteur de synchro, synchro en arrière-plan, appels directs au serveur. */
public class SyncTest extends AppTestSupport {

    /**
     * runSyncBlocking blocks until the sync ends and is run through bg, not on the test thread.
     */
    private SyncOutcome sync() throws Exception {
        return bg(() -> new SyncRepository(prefs, db()).runSyncBlocking());
    }

    /**
     * Scans every stored pending sale for the given client UUID and returns null when none
     * matches.
     */
    private PendingSaleEntity stored(String uuid) throws Exception {
        for (PendingSaleEntity s : bg(() -> db().pendingSaleDao().getAll())) {
            if (s.clientUuid.equals(uuid)) return s;
        }
        return null;
    }

    @Test
    public void pullFillsTheLocalCaches() throws Exception {
        login();
        long before = System.currentTimeMillis();
        assertTrue(sync().pullSucceeded);

        // The counts and values checked here come from the server's seed data, copied into the
        // local caches by the pull.
        assertEquals(7, bg(() -> db().productDao().getAll()).size());
        assertEquals(2, bg(() -> db().productDao().getById(7)).stock);
        CachedSessionEntity session = bg(() -> db().sessionDao().get());
        assertEquals(12, session.sessionId);
        assertTrue(session.hasActiveSession());
        assertEquals(Instant.parse("2026-12-17T07:30:00Z").toEpochMilli(), session.openedAtEpochMs);
        CachedSettingsEntity settings = bg(() -> db().settingsDao().get());
        // The server always sends license_active false, so the cached licence is Boolean.FALSE.
        assertEquals(Boolean.FALSE, settings.licenseActive);
        assertEquals("Cafétéria du Centre", settings.shopName);
        assertEquals(Integer.valueOf(24), settings.offlineSaleMaxHours);
        assertEquals(1, bg(() -> db().productOfferDao().getAll()).size());
        // The last-success time is written during this sync, so it is not earlier than the time
        // taken just before it.
        assertTrue(SyncRepository.getLastSuccessfulSyncEpochMs(prefs) >= before);
    }

    @Test
    public void pushMarksEachSaleFromTheServerAnswer() throws Exception {
        login();
        // Sale "a" uses session 12, which the server accepts. Sale "b" uses 99 and is refused with
        // a cash-session error, giving one pushed and one failed.
        pendingSale("a", 12, "PENDING", line(1, "Café", 2, 500));
        pendingSale("b", 99, "PENDING", line(1, "Café", 1, 500));
        SyncOutcome first = sync();
        assertEquals(1, first.pushedCount);
        assertEquals(1, first.failedPushCount);

        // The accepted sale stores SYNCED with the receipt number and sale id from the server's
        // answer. The first sale on a new server gets id 1 and "V000001".
        PendingSaleEntity a = stored("a");
        assertEquals("SYNCED", a.status);
        assertEquals("V000001", a.serverReceiptNumber);
        assertEquals(Integer.valueOf(1), a.serverSaleId);
        // The refused sale becomes ERROR, its retryCount goes to 1, and the server's message is
        // kept in lastError.
        PendingSaleEntity b = stored("b");
        assertEquals("ERROR", b.status);
        assertEquals(1, b.retryCount);
        assertTrue(b.lastError.contains("Session de caisse"));

        // Déjà reçue par le serveur : DUPLICATE avec le reçu d'origine ; l'erreur est renvoyée.
        bg(() -> db().pendingSaleDao().updateStatus("a", "PENDING"));
        // Resetting "a" to PENDING resends the same client UUID. The server answers duplicate with
        // the first receipt, which counts as pushed and is stored as DUPLICATE. "b" is sent again,
        // so its retryCount rises to 2.
        SyncOutcome second = sync();
        assertEquals(1, second.pushedCount);
        assertEquals("DUPLICATE", stored("a").status);
        assertEquals("V000001", stored("a").serverReceiptNumber);
        assertEquals(2, stored("b").retryCount);
        // Only one sale is still counted as queued after this second run.
        assertEquals(1, (int) bg(() -> db().pendingSaleDao().countQueued()));
    }

    @Test
    public void unreachableServerLeavesSalesPending() throws Exception {
        login();
        pendingSale("a", 12, "PENDING", line(1, "Café", 1, 500));
        // With the URL dead the pull fails with "Pas de connexion". The sale stays PENDING with
        // retryCount 0, so an unreachable server is not counted as a failed attempt, and the
        // last-success time stays 0.
        pointAt(DEAD_URL);
        SyncOutcome outcome = sync();
        assertFalse(outcome.pullSucceeded);
        assertEquals("Pas de connexion", outcome.errorMessage);
        assertEquals("PENDING", stored("a").status);
        assertEquals(0, stored("a").retryCount);
        assertEquals(0, SyncRepository.getLastSuccessfulSyncEpochMs(prefs));
    }

    @Test
    public void refusedBatchIsMarkedAsServerError() throws Exception {
        // An unknown token makes the server answer 401. Each sale in the batch is then marked
        // ERROR with "Erreur serveur 401".
        prefs.edit().putString("token", "jeton-perime").commit();
        pendingSale("a", 12, "PENDING", line(1, "Café", 1, 500));
        SyncOutcome outcome = sync();
        assertEquals(1, outcome.failedPushCount);
        assertEquals("ERROR", stored("a").status);
        assertEquals("Erreur serveur 401", stored("a").lastError);
    }

    @Test
    public void isoDatesFallBackWhenMissingOrUnreadable() {
        // With an offset of +01:00, 07:30 local time is 06:30 UTC. Both null and a non-ISO string
        // return the given fallback of -1.
        assertEquals(Instant.parse("2026-12-17T06:30:00Z").toEpochMilli(),
                Iso8601.toEpochMillis("2026-12-17T07:30:00+01:00", -1));
        assertEquals(-1, Iso8601.toEpochMillis(null, -1));
        assertEquals(-1, Iso8601.toEpochMillis("17/12/2026", -1));
    }

    /**
     * Builds the worker with a single-thread executor and calls doWork directly on bg's thread,
     * because the test WorkManager does not run work by itself.
     */
    private ListenableWorker.Result runWorker() throws Exception {
        return bg(() -> TestWorkerBuilder.from(app, SyncWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork());
    }

    @Test
    public void backgroundSyncIsScheduledAndRetriesOnlyAFailedPull() throws Exception {
        // Application start has already enqueued exactly one work item under UNIQUE_WORK_NAME.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.UNIQUE_WORK_NAME).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // Without a login the worker still returns success but caches no session. After login it
        // caches session 12, and only a failed pull against the dead URL returns retry.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(bg(() -> db().sessionDao().get()));

        login();
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(12, bg(() -> db().sessionDao().get()).sessionId);

        pointAt(DEAD_URL);
        assertEquals(ListenableWorker.Result.retry(), runWorker());
    }

    @Test
    public void saleRepositoryReadsTheCatalogueAndSellsOnline() throws Exception {
        login();
        SaleRepository repository = new SaleRepository(prefs);
        AtomicReference<ApiResponse<SaleResponse>> sale = new AtomicReference<>();
        Product coffee = new Product(1, "Café", 500, 40, null);
        Product croissant = new Product(3, "Croissant", 600, 20, null);
        // The free croissant adds 0 to the server's total, so the expected "1 500 FCFA" comes from
        // the three coffees alone. The server formats totals with French digit grouping and
        // replaces its special spaces with plain ones.
        CartItem free = new CartItem(croissant, 1);
        free.setFree(true);
        repository.createSale(Arrays.asList(new CartItem(coffee, 3), free), 12, r -> {
            // LOADING updates are skipped so that only the final response is kept and waited for.
            if (r.getStatus() != ApiResponse.Status.LOADING) sale.set(r);
        });
        waitFor(() -> sale.get() != null);
        assertTrue(sale.get().getData().isSuccess());
        assertEquals("1 500 FCFA", sale.get().getData().getReceipt().getTotalAmountFormatted());
        assertEquals("caissier", sale.get().getData().getReceipt().getCashier());

        AtomicReference<ApiResponse<List<Product>>> products = new AtomicReference<>();
        repository.getProducts(r -> {
            if (r.getStatus() != ApiResponse.Status.LOADING) products.set(r);
        });
        waitFor(() -> products.get() != null);
        assertEquals(7, products.get().getData().size());
        // The product list is fetched after the sale, so its stocks already include the server's
        // decrements for the three coffees and for the croissant, because free lines still take
        // stock.
        assertEquals(37, products.get().getData().get(0).getStock());
        assertEquals(19, products.get().getData().get(2).getStock());
    }
}
