package com.zenrabex.ecafette.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;

@Dao
public interface SettingsDao {

    // Une seule ligne (id = SINGLETON_ID), remplacée à chaque tirage
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(CachedSettingsEntity settings);

    // null si jamais synchronisé
    @Query("SELECT * FROM cached_settings WHERE id = 1")
    CachedSettingsEntity get();
}
