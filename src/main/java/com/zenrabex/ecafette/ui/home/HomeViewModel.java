package com.zenrabex.ecafette.ui.home;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.ApiResponse;
import com.zenrabex.ecafette.models.Sale;
import com.zenrabex.ecafette.repository.SaleRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the sales history, merges in this device's pending sales, and tracks the synced and
 * unsynced totals of the active session.
 */
public class HomeViewModel extends AndroidViewModel {

    private final SaleRepository repository;
    private final AppDatabase db;
    private final MutableLiveData<ApiResponse<List<Sale>>> salesHistory = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showingLocalOnly = new MutableLiveData<>(false);
    private final MutableLiveData<double[]> sessionSyncSplit = new MutableLiveData<>();
    /**
     * One worker thread runs the Room queries in the order they are submitted.
     */
    private final ExecutorService localExecutor = Executors.newSingleThreadExecutor();

    private String currentStartDate;
    private String currentEndDate;

    public HomeViewModel(@NonNull Application application) {
        super(application);
        SharedPreferences prefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        this.repository = new SaleRepository(prefs);
        this.db = AppDatabase.getInstance(application);
    }

    public LiveData<ApiResponse<List<Sale>>> getSalesHistory() {
        return salesHistory;
    }

    /** True quand l'historique affiché provient uniquement des ventes locales (hors-ligne). */
    public LiveData<Boolean> getShowingLocalOnly() {
        return showingLocalOnly;
    }

    /** [synchronisé, non synchronisé] pour le résumé de session, en continu. */
    public LiveData<double[]> getSessionSyncSplit() {
        return sessionSyncSplit;
    }

    // Charger l'historique des ventes
    public void loadSalesHistory() {
        // Clearing the stored range makes refresh() reload the unfiltered history.
        currentStartDate = null;
        currentEndDate = null;
        repository.getSalesHistory(null, null, new SaleRepository.ApiCallback<List<Sale>>() {
            @Override
            public void onResponse(ApiResponse<List<Sale>> response) {
                handleResponse(response);
            }
        });
    }

    // Charger l'historique avec filtre par date
    public void filterByDate(String startDate, String endDate) {
        currentStartDate = startDate;
        currentEndDate = endDate;
        repository.getSalesHistory(startDate, endDate, new SaleRepository.ApiCallback<List<Sale>>() {
            @Override
            public void onResponse(ApiResponse<List<Sale>> response) {
                handleResponse(response);
            }
        });
    }

    /**
     * Ventes en attente de sync de cet appareil ajoutées à la liste serveur ;
     * jamais d'appel serveur. En ligne : pending + serveur ; si le serveur
     * répond erreur : pending en repli (étiqueté).
     */
    private void handleResponse(ApiResponse<List<Sale>> serverResponse) {
        // LOADING is forwarded as is, so the screen shows progress without waiting for the local
        // database.
        if (serverResponse.getStatus() == ApiResponse.Status.LOADING) {
            salesHistory.postValue(serverResponse);
            return;
        }
        // This is queued on the same single-thread executor ahead of the list merge. The sync
        // split is therefore posted first, and both database reads stay off the main thread.
        refreshSessionSyncSplit();
        boolean online = serverResponse.getStatus() == ApiResponse.Status.SUCCESS;
        // Local sales follow the same date range as the server list.
        String from = currentStartDate;
        String to = currentEndDate;
        localExecutor.execute(() -> {
            if (online) {
                // En ligne : uniquement les ventes de cet appareil pas encore
                // synchronisées s'ajoutent au serveur ; une vente déjà synchronisée
                // est dans la réponse serveur, l'ajouter ici la doublonnerait.
                List<PendingSaleEntity> unsynced = db.pendingSaleDao().getUnsynced();
                unsynced.removeIf(p -> !inRange(p, from, to));
                showingLocalOnly.postValue(false);
                if (unsynced.isEmpty()) {
                    salesHistory.postValue(serverResponse);
                    return;
                }
                // Local unsynced sales come before the server sales in the combined list.
                List<Sale> combined = new ArrayList<>();
                for (PendingSaleEntity p : unsynced) {
                    combined.add(p.toSale());
                }
                if (serverResponse.getData() != null) {
                    combined.addAll(serverResponse.getData());
                }
                salesHistory.postValue(ApiResponse.success(combined));
            } else {
                // Hors-ligne : AUCUN appel serveur, uniquement les ventes de cet appareil.
                List<PendingSaleEntity> pending = db.pendingSaleDao().getAll();
                pending.removeIf(p -> !inRange(p, from, to));
                // With no local sales in the range, the original error response is posted so the
                // screen shows its message.
                if (pending.isEmpty()) {
                    showingLocalOnly.postValue(false);
                    salesHistory.postValue(serverResponse);
                    return;
                }
                List<Sale> pendingSales = new ArrayList<>();
                for (PendingSaleEntity p : pending) {
                    pendingSales.add(p.toSale());
                }
                showingLocalOnly.postValue(true);
                salesHistory.postValue(ApiResponse.success(pendingSales));
            }
        });
    }

    /** Jour local de la vente dans [from, to] (AAAA-MM-JJ, bornes incluses) ; vrai sans filtre. */
    private static boolean inRange(PendingSaleEntity p, String from, String to) {
        if (from == null || to == null) return true;
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(p.createdAtDeviceEpochMs));
        return day.compareTo(from) >= 0 && day.compareTo(to) <= 0;
    }

    /** montant synchronisé / non synchronisé de la session active. */
    private void refreshSessionSyncSplit() {
        localExecutor.execute(() -> {
            CachedSessionEntity session =
                    db.sessionDao().get();
            // Without an active session both amounts are posted as zero, which replaces any
            // earlier figures.
            if (session == null || !session.hasActiveSession()) {
                sessionSyncSplit.postValue(new double[]{0d, 0d});
                return;
            }
            double synced = 0d;
            double unsynced = 0d;
            for (PendingSaleEntity p : db.pendingSaleDao().getForSession(session.sessionId)) {
                // DUPLICATE counts as synced. Sales of 3000 SYNCED, 500 DUPLICATE and 1500 pending
                // give {3500, 1500}.
                if (PendingSaleEntity.STATUS_SYNCED.equals(p.status)
                        || PendingSaleEntity.STATUS_DUPLICATE.equals(p.status)) {
                    synced += p.totalAmount;
                } else {
                    unsynced += p.totalAmount;
                }
            }
            sessionSyncSplit.postValue(new double[]{synced, unsynced});
        });
    }

    // Rafraîchir les ventes
    public void refresh() {
        if (currentStartDate != null && currentEndDate != null) {
            filterByDate(currentStartDate, currentEndDate);
        } else {
            loadSalesHistory();
        }
    }
}
