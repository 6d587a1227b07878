/*
 * Catalogue product mapped by Gson from the JSON keys id, name, price, stock and category, or
 * built directly through the constructor. It has no setters, so a product's stock and price never
 * change after it is built.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

/**
 * Modèle représentant un produit du catalogue
 */
public class Product {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /**
     * A plain double. Line totals such as CartItem.getTotal multiply it by a quantity.
     */
    @SerializedName("price")
    private double price;

    @SerializedName("stock")
    private int stock;

    @SerializedName("category")
    private String category; // Catégorie, null si inconnue

    public Product(int id, String name, double price, int stock, String category) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.stock = stock;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getStock() {
        return stock;
    }

    public String getCategory() {
        return category;
    }
}
