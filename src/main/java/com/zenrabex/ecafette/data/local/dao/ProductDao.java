/*
 * Room DAO for the cached catalog: reads sorted by name or by id, a replace-on-conflict bulk
 * insert, a delete-all, and a local stock decrement applied when a sale is made.
 */
package com.zenrabex.ecafette.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenrabex.ecafette.data.local.entity.CachedProductEntity;

import java.util.List;

@Dao
public interface ProductDao {

    @Query("SELECT * FROM cached_products ORDER BY name")
    List<CachedProductEntity> getAll();

    /**
     * Room returns null when no row has this id.
     */
    @Query("SELECT * FROM cached_products WHERE id = :id")
    CachedProductEntity getById(int id);

    /**
     * Rows with an id that already exists are overwritten, so a fresh pull updates them in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<CachedProductEntity> products);

    @Query("DELETE FROM cached_products")
    void deleteAll();

    // Stock local décrémenté à la vente, avant la synchro
    @Query("UPDATE cached_products SET stock = stock - :quantity WHERE id = :id")
    void decrementStock(int id, int quantity);
}
