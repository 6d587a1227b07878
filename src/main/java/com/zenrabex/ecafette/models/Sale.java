/*
 * Models one sale as Gson reads it from the API: header fields, line items and the linked cash
 * session. A local sync status is never serialized because the field is transient. Helpers turn
 * the amount and creation date into display strings, and isSynced checks the sync status against
 * the PendingSaleEntity constants.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Modèle représentant une vente
 */
public class Sale {

    @SerializedName("id")
    private int id;

    @SerializedName("receipt_number")
    private String receiptNumber;

    @SerializedName("total_amount")
    private double totalAmount;

    @SerializedName("cash_session_id")
    private int cashSessionId;

    @SerializedName("cashier")
    private String cashier; // Nom du caissier

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("items")
    private List<SaleItem> items; // Produits de la vente (depuis l'API)

    @SerializedName("cash_session")
    private CashSession cashSession;

    // Champ local uniquement (non sérialisé), p. ex. "SYNCED" ou "DUPLICATE".
    // Indique où en est la synchronisation de la vente.
    private transient String syncStatus;

    // Constructeur vide requis pour Gson
    public Sale() {}

    /**
     * Leaves cashier, updatedAt, items, cashSession and syncStatus null, so isSynced() returns
     * true and getItemCount() returns 0 for such an instance.
     */
    public Sale(int id, String receiptNumber, double totalAmount, int cashSessionId, Date createdAt) {
        this.id = id;
        this.receiptNumber = receiptNumber;
        this.totalAmount = totalAmount;
        this.cashSessionId = cashSessionId;
        this.createdAt = createdAt;
    }

    // Getters
    public int getId() {
        return id;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public int getCashSessionId() {
        return cashSessionId;
    }

    public String getCashier() {
        return cashier;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List<SaleItem> getItems() {
        return items;
    }

    public CashSession getCashSession() {
        return cashSession;
    }

    // Setters
    public void setId(int id) {
        this.id = id;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setCashSessionId(int cashSessionId) {
        this.cashSessionId = cashSessionId;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setItems(List<SaleItem> items) {
        this.items = items;
    }

    public void setCashSession(CashSession cashSession) {
        this.cashSession = cashSession;
    }

    /**
     * Retourne le montant formaté en FCFA
     */
    public String getFormattedTotal() {
        // The %,.0f pattern rounds to whole units and adds the default locale's grouping
        // separator, so 12500.4 becomes "12,500 FCFA" in an English locale.
        return String.format("%,.0f FCFA", totalAmount);
    }

    /**
     * Retourne le nombre d'articles de cette vente
     */
    public int getItemCount() {
        // A null item list counts as zero instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public String toString() {
        // Only the header fields are printed; cashier, updatedAt, items, the cash session and the
        // sync status are left out.
        return "Sale{" +
                "id=" + id +
                ", receiptNumber='" + receiptNumber + '\'' +
                ", totalAmount=" + totalAmount +
                ", cashSessionId=" + cashSessionId +
                ", createdAt=" + createdAt +
                '}';
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    /** true si la vente est synchronisée (ou n'a pas de statut de synchronisation). */
    public boolean isSynced() {
        // A null status counts as synced, and so do SYNCED and DUPLICATE; any other value makes
        // this false.
        return syncStatus == null || PendingSaleEntity.STATUS_SYNCED.equals(syncStatus)
                || PendingSaleEntity.STATUS_DUPLICATE.equals(syncStatus);
    }

    public String getFormattedDate() {
        if (createdAt != null) {
            // The formatter is built on each call so it is never shared, because SimpleDateFormat
            // is not thread-safe; the output is day/month/year followed by 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
            return sdf.format(createdAt);
        }
        // A missing date gives an empty string rather than null, so callers can display the result
        // directly.
        return "";
    }
}
