package com.zenrabex.ecafette.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "cached_session")
public class CachedSessionEntity {

    /**
     * Defaults to SINGLETON_ID, so every instance addresses the same single row of cached_session.
     */
    @PrimaryKey
    public int id = SINGLETON_ID;

    public static final int SINGLETON_ID = 1;

    // -1 signifie "aucune session ouverte connue localement"
    public int sessionId = -1;

    public boolean isClosed = true; // true par défaut car aucune session active

    public double openingAmount = 0.0;

    // Timestamp de démarrage de la session (epoch ms)
    public long openedAtEpochMs = 0;

    /**
     * Both conditions must hold: the session id is known and the session is not closed. The
     * defaults (-1, true) therefore give false.
     */
    public boolean hasActiveSession() {
        return sessionId != -1 && !isClosed;
    }
}
