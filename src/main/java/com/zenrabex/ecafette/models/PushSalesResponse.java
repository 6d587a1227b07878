/*
 * Carries the server's answer to a batch of pushed sales as one result per sale, matched back to
 * its sale by client_uuid. Each result keeps its status as a raw string, along with an optional
 * receipt and message.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Réponse à l'envoi de ventes : un résultat par vente envoyée, chacun avec
 * son propre statut côté serveur.
 */
public class PushSalesResponse {

    @SerializedName("results")
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public static class Result {

        @SerializedName("client_uuid")
        private String clientUuid;

        @SerializedName("status")
        private String status;

        /**
         * Reuses the receipt shape nested in SaleResponse rather than a full SaleResponse.
         */
        @SerializedName("receipt")
        private SaleResponse.ReceiptData receipt;

        @SerializedName("message")
        private String message;

        public String getClientUuid() {
            return clientUuid;
        }

        public String getStatus() {
            return status;
        }

        public SaleResponse.ReceiptData getReceipt() {
            return receipt;
        }

        public String getMessage() {
            return message;
        }
    }
}
