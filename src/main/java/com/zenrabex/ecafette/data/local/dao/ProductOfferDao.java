/*
 * Room DAO for the cached offers table: read all, bulk insert replacing rows on conflict, delete
 * all.
 */
package com.zenrabex.ecafette.data.local.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenrabex.ecafette.data.local.entity.CachedProductOfferEntity;

import java.util.List;

@Dao
public interface ProductOfferDao {

    /**
     * Returns the offers in no set order.
     */
    @Query("SELECT * FROM cached_product_offers")
    List<CachedProductOfferEntity> getAll();

    /**
     * A row that clashes on its primary key is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<CachedProductOfferEntity> offers);

    @Query("DELETE FROM cached_product_offers")
    void deleteAll();
}
