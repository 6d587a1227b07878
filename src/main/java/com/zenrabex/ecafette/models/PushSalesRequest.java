package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Enveloppe d'une liste de ventes à envoyer au serveur, chacune identifiée
 * par son UUID client (client_uuid).
 */
public class PushSalesRequest {

    @SerializedName("sales")
    private List<SaleToPush> sales;

    public PushSalesRequest(List<SaleToPush> sales) {
        this.sales = sales;
    }

    /**
     * Une vente à envoyer : UUID client, session de caisse et articles.
     */
    public static class SaleToPush {

        /**
         * Each Result in PushSalesResponse carries the same client_uuid, which ties it back to the
         * sale sent.
         */
        @SerializedName("client_uuid")
        private String clientUuid;

        /**
         * Primitive int, so it is always serialized; 0 goes out when no session id was given.
         */
        @SerializedName("cash_session_id")
        private int cashSessionId;

        @SerializedName("items")
        private List<SaleItemRequest> items;

        public SaleToPush(String clientUuid, int cashSessionId, List<SaleItemRequest> items) {
            this.clientUuid = clientUuid;
            this.cashSessionId = cashSessionId;
            this.items = items;
        }
    }
}
