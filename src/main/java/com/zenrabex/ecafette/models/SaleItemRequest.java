/*
 * One cart line as sent to the API, as product_id, quantity and is_free. It has no getters, so the
 * fields are only read by Gson serialisation.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

/**
 * Article d'une vente envoyée à l'API
 */
public class SaleItemRequest {

    @SerializedName("product_id")
    private int productId;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("is_free")
    private boolean free;

    public SaleItemRequest(int productId, int quantity, boolean free) {
        this.productId = productId;
        this.quantity = quantity;
        this.free = free;
    }
}
