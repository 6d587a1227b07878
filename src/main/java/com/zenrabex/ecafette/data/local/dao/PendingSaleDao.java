/*
 * Room DAO for sales recorded on the device. The queries use four statuses: PENDING, ERROR, SYNCED
 * and DUPLICATE. Reads list all sales, the queue, unsynced sales or one session's sales. Updates
 * find rows by clientUuid and change the status, the server ids, the error text or the retry
 * count.
 */
package com.zenrabex.ecafette.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;

import java.util.List;

/**
 * Ventes enregistrées sur l'appareil. « En file » = PENDING ou ERROR : ce qu'une poussée envoie.
 */
@Dao
public interface PendingSaleDao {

    /**
     * No conflict strategy is set, so Room's default ABORT applies and an insert that clashes on
     * the key fails.
     */
    @Insert
    void insert(PendingSaleEntity sale);

    // Plus récentes d'abord
    @Query("SELECT * FROM pending_sales ORDER BY createdAtDeviceEpochMs DESC")
    List<PendingSaleEntity> getAll();

    // Plus anciennes d'abord, dans l'ordre où elles ont été faites
    @Query("SELECT * FROM pending_sales WHERE status IN ('PENDING', 'ERROR') ORDER BY createdAtDeviceEpochMs ASC")
    List<PendingSaleEntity> getQueued();

    /**
     * Uses the same status filter as getQueued, so the count equals the size of that list.
     */
    @Query("SELECT COUNT(*) FROM pending_sales WHERE status IN ('PENDING', 'ERROR')")
    int countQueued();

    // Ni SYNCED ni DUPLICATE, plus récentes d'abord
    @Query("SELECT * FROM pending_sales WHERE status NOT IN ('SYNCED', 'DUPLICATE') ORDER BY createdAtDeviceEpochMs DESC")
    List<PendingSaleEntity> getUnsynced();

    /**
     * Matches rows by cash session id, in no set order.
     */
    @Query("SELECT * FROM pending_sales WHERE cashSessionId = :sessionId")
    List<PendingSaleEntity> getForSession(int sessionId);

    /**
     * Changes only the status; lastError and retryCount keep their values.
     */
    @Query("UPDATE pending_sales SET status = :status WHERE clientUuid = :clientUuid")
    void updateStatus(String clientUuid, String status);

    /**
     * The status is a parameter, so one call can store either SYNCED or DUPLICATE with the server
     * ids. This also clears any error left by an earlier failure.
     */
    @Query("UPDATE pending_sales SET status = :status, serverSaleId = :serverSaleId, "
            + "serverReceiptNumber = :receiptNumber, lastError = NULL WHERE clientUuid = :clientUuid")
    void markSynced(String clientUuid, String status, Integer serverSaleId, String receiptNumber);

    /**
     * Each call adds one to retryCount, for example from 2 to 3, and replaces lastError with the
     * new message.
     */
    @Query("UPDATE pending_sales SET status = :status, lastError = :message, retryCount = retryCount + 1 "
            + "WHERE clientUuid = :clientUuid")
    void markFailed(String clientUuid, String status, String message);
}
