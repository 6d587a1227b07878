package com.zenrabex.ecafette.models;

/**
 * Ligne du panier : un produit, sa quantité et son statut gratuit.
 */
public class CartItem {

    private final Product product;
    private int quantity;
    private boolean free;

    // Produit déclencheur d'une offre, null sauf si la ligne a été ajoutée par l'offre
    private Integer offeredByProductId;

    public CartItem(Product product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public Integer getOfferedByProductId() {
        return offeredByProductId;
    }

    public void setOfferedByProductId(Integer offeredByProductId) {
        this.offeredByProductId = offeredByProductId;
    }

    /** Total de la ligne : 0 si gratuite, sinon prix × quantité. */
    public double getTotal() {
        return free ? 0 : product.getPrice() * quantity;
    }
}
