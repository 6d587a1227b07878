/*
 * Keeps a sale made on the device in Room, keyed by a client-chosen UUID string, with its receipt
 * lines, total, cashier and sync state toward the server. The server receipt number and sale id
 * stay null until known, and a provisional receipt number stands in for display meanwhile. Three
 * conversions read the same items list: one builds the API request lines, one builds a Sale for
 * lists, and one builds the printable receipt data.
 */
package com.zenrabex.ecafette.data.local.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.Sale;
import com.zenrabex.ecafette.models.SaleItem;
import com.zenrabex.ecafette.models.SaleItemRequest;
import com.zenrabex.ecafette.models.SaleResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Entity(tableName = "pending_sales")
public class PendingSaleEntity {

    /**
     * Status values are stored as plain text in the status column, and a new row starts as
     * PENDING.
     */
    public static final String STATUS_PENDING   = "PENDING";
    public static final String STATUS_SYNCING   = "SYNCING";
    public static final String STATUS_SYNCED    = "SYNCED";
    public static final String STATUS_ERROR     = "ERROR";
    public static final String STATUS_DUPLICATE = "DUPLICATE";

    /**
     * Primary key: the default is the same for every new instance, so each row must be given a
     * distinct value before insert or rows would share one key.
     */
    @PrimaryKey
    @NonNull
    public String clientUuid = "";

    public int cashSessionId;
    public double totalAmount;
    public String cashierName;

    // Timestamp de création de la vente sur l'appareil (epoch ms)
    public long createdAtDeviceEpochMs;

    @NonNull
    public List<SaleResponse.ReceiptItem> items = new ArrayList<>();

    // null tant que non synchronisé
    public String serverReceiptNumber;
    // Numéro de reçu provisoire, utilisé tant que le numéro serveur est absent
    @NonNull
    public String provisionalReceiptNumber = "";
    // Identifiant de la vente côté serveur, null si inconnu
    public Integer serverSaleId;

    @NonNull
    public String status = STATUS_PENDING;

    public int retryCount;

    public String lastError;

    // ── Conversions ──────────────────────────────────────────────────────────

    public List<SaleItemRequest> toSaleItemRequests() {
        List<SaleItemRequest> out = new ArrayList<>();
        for (SaleResponse.ReceiptItem i : items) {
            // Only product id, quantity and the free flag are sent. Name and unit price stay on
            // the device, and item order is kept.
            out.add(new SaleItemRequest(i.getProductId(), i.getQuantity(), i.isFree()));
        }
        return out;
    }

    /** Convertit l'entité en modèle de liste (Sale). */
    public Sale toSale() {
        Sale sale = new Sale();
        sale.setId(serverSaleId != null ? serverSaleId : 0);
        sale.setReceiptNumber(serverReceiptNumber != null ? serverReceiptNumber : provisionalReceiptNumber);
        sale.setTotalAmount(totalAmount);
        sale.setCashSessionId(cashSessionId);
        sale.setCreatedAt(new Date(createdAtDeviceEpochMs));
        sale.setSyncStatus(status);

        List<SaleItem> saleItems = new ArrayList<>();
        for (SaleResponse.ReceiptItem i : items) {
            SaleItem si = new SaleItem(0, 0, i.getProductId(), i.getQuantity(), i.getUnitPrice());
            si.setProduct(new Product(i.getProductId(), i.getName(), i.getUnitPrice(), 0, null));
            saleItems.add(si);
        }
        sale.setItems(saleItems);
        return sale;
    }

    /** Convertit l'entité en données de reçu. */
    public SaleResponse.ReceiptData toReceiptData() {
        String number = serverReceiptNumber != null ? serverReceiptNumber : provisionalReceiptNumber;
        // Rounds to whole units with French grouping and turns any comma into a space, so 12500.6
        // gives 12 501 FCFA.
        String formatted = String.format(Locale.FRANCE, "%,.0f FCFA", totalAmount)
                .replace(',', ' ');
        // A formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
        // the device's default time zone.
        SimpleDateFormat sdf =
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
        return new SaleResponse.ReceiptData(
                serverSaleId != null ? serverSaleId : 0,
                number,
                sdf.format(new Date(createdAtDeviceEpochMs)),
                cashierName,
                items,
                totalAmount,
                formatted
        );
    }
}
