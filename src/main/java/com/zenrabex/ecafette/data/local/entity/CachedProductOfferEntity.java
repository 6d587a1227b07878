/*
 * Caches product offers in Room: each row links a trigger product to an offered product, both
 * foreign keys to CachedProductEntity ids, so deleting either product also deletes the row.
 */
package com.zenrabex.ecafette.data.local.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

@Entity(
    tableName = "cached_product_offers",
    primaryKeys = {"id"},
    foreignKeys = {
        @ForeignKey(
            entity = CachedProductEntity.class,
            parentColumns = "id",
            childColumns = "triggerProductId",
            onDelete = ForeignKey.CASCADE
        ),
        @ForeignKey(
            entity = CachedProductEntity.class,
            parentColumns = "id",
            childColumns = "offeredProductId",
            onDelete = ForeignKey.CASCADE
        )
    },
    indices = {@Index(value = "triggerProductId")}
)
public class CachedProductOfferEntity {

    public int id;
    public int triggerProductId;
    public int offeredProductId;
}
