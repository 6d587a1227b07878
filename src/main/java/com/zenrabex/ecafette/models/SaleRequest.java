/*
 * Builds the JSON body for creating a sale, which holds the item list and an optional cash session
 * id.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * DTO pour l'envoi d'une vente à l'API
 */
public class SaleRequest {

    @SerializedName("items")
    private List<SaleItemRequest> items;

    @SerializedName("cash_session_id")
    private Integer cashSessionId; // Optionnel

    /**
     * Leaves cashSessionId null, and Gson omits null fields by default, so the body then carries
     * only the items.
     */
    public SaleRequest(List<SaleItemRequest> items) {
        this.items = items;
        this.cashSessionId = null;
    }

    public SaleRequest(List<SaleItemRequest> items, Integer cashSessionId) {
        this.items = items;
        this.cashSessionId = cashSessionId;
    }

    public List<SaleItemRequest> getItems() {
        return items;
    }

    public void setItems(List<SaleItemRequest> items) {
        this.items = items;
    }

    public Integer getCashSessionId() {
        return cashSessionId;
    }

    public void setCashSessionId(Integer cashSessionId) {
        this.cashSessionId = cashSessionId;
    }
}
