/*
 * One line of a sale as Gson reads it from the API, with its own id, its sale id, the product id,
 * a quantity and a unit price.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

/**
 * Ligne d'une vente (depuis l'API)
 */
public class SaleItem {

    @SerializedName("id")
    private int id;

    @SerializedName("sale_id")
    private int saleId;

    @SerializedName("product_id")
    private int productId;

    @SerializedName("quantity")
    private int quantity;

    @SerializedName("price")
    private double price;

    /**
     * Not set by the constructor. It is null until Gson finds a product object or setProduct is
     * called.
     */
    @SerializedName("product")
    private Product product;

    public SaleItem(int id, int saleId, int productId, int quantity, double price) {
        this.id = id;
        this.saleId = saleId;
        this.productId = productId;
        this.quantity = quantity;
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /** Total de la ligne : prix × quantité. */
    public double getTotal() {
        // There is no free flag here, so every line counts. For example, price 500 with quantity 3
        // gives 1500.
        return price * quantity;
    }
}
