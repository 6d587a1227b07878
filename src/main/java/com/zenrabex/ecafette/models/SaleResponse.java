/*
 * Gson target for the API's answer to a sale: a success flag plus the receipt to print.
 * ReceiptData carries the header fields, the ReceiptItem lines and the totals. The setters and
 * constructors also let the app build the same shape itself; the tests build ReceiptItem lines
 * this way for locally stored sales.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Réponse à la création d'une vente : statut et reçu
 */
public class SaleResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Stays null when the JSON has no receipt key, so callers must check it before reading lines
     * or totals.
     */
    @SerializedName("receipt")
    private ReceiptData receipt;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ReceiptData getReceipt() {
        return receipt;
    }

    public void setReceipt(ReceiptData receipt) {
        this.receipt = receipt;
    }

    /**
     * Une ligne du reçu.
     */
    public static class ReceiptItem {

        @SerializedName("product_id")
        private int productId;

        @SerializedName("name")
        private String name;

        @SerializedName("quantity")
        private int quantity;

        @SerializedName("unit_price")
        private double unitPrice;

        /**
         * Taken as sent and not recomputed from quantity and unitPrice. The test helper line()
         * fills it with quantity × price, for example 2 × 500 = 1000.
         */
        @SerializedName("subtotal")
        private double subtotal;

        /**
         * Marks a line given away. The subtotal keeps whatever value was supplied; this class does
         * not zero it.
         */
        @SerializedName("is_free")
        private boolean free;

        public ReceiptItem(int productId, String name, int quantity, double unitPrice,
                           double subtotal, boolean free) {
            this.productId = productId;
            this.name = name;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.subtotal = subtotal;
            this.free = free;
        }

        public int getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public boolean isFree() {
            return free;
        }
    }

    /**
     * Données du reçu à imprimer.
     */
    public static class ReceiptData {

        @SerializedName("sale_id")
        private int saleId;

        @SerializedName("receipt_number")
        private String receiptNumber;

        @SerializedName("date")
        private String date;

        @SerializedName("cashier")
        private String cashier;

        /**
         * The list is stored as received or as passed in, not copied. It is null if the JSON omits
         * items.
         */
        @SerializedName("items")
        private List<ReceiptItem> items;

        /**
         * Has no getter. Callers read only the already-formatted total below.
         */
        @SerializedName("total_amount")
        private double totalAmount;

        /**
         * Text ready to print as it came from the server. This class does not format it.
         */
        @SerializedName("total_amount_formatted")
        private String totalAmountFormatted;

        public ReceiptData(int saleId, String receiptNumber, String date, String cashier,
                           List<ReceiptItem> items, double totalAmount, String totalAmountFormatted) {
            this.saleId = saleId;
            this.receiptNumber = receiptNumber;
            this.date = date;
            this.cashier = cashier;
            this.items = items;
            this.totalAmount = totalAmount;
            this.totalAmountFormatted = totalAmountFormatted;
        }

        public int getSaleId() {
            return saleId;
        }

        public String getReceiptNumber() {
            return receiptNumber;
        }

        public String getDate() {
            return date;
        }

        public String getCashier() {
            return cashier;
        }

        public List<ReceiptItem> getItems() {
            return items;
        }

        public String getTotalAmountFormatted() {
            return totalAmountFormatted;
        }
    }
}
