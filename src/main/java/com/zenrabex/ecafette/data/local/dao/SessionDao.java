package com.zenrabex.ecafette.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;

@Dao
public interface SessionDao {

    // Une seule ligne (id = SINGLETON_ID), remplacée à chaque tirage
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(CachedSessionEntity session);

    // null si jamais synchronisé
    @Query("SELECT * FROM cached_session WHERE id = 1")
    CachedSessionEntity get();
}
