/*
 * A product row in the cached_products table, with conversions to and from the Product model used
 * by the rest of the app. The id comes from the Product and is not generated by Room, so inserting
 * a product already cached replaces its row.
 */
package com.zenrabex.ecafette.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenrabex.ecafette.models.Product;

/**
 * Entity Room — produit du catalogue mis en cache lors du tirage (pull).
 */
@Entity(tableName = "cached_products")
public class CachedProductEntity {

    @PrimaryKey
    public int id;

    public String name;
    public double price;
    public int stock;
    public String category;

    /**
     * Copies all five fields from the Product.
     */
    public static CachedProductEntity fromProduct(Product product) {
        CachedProductEntity e = new CachedProductEntity();
        e.id = product.getId();
        e.name = product.getName();
        e.price = product.getPrice();
        e.stock = product.getStock();
        e.category = product.getCategory();
        return e;
    }

    /**
     * Builds a new Product from the stored columns; each call returns a new object.
     */
    public Product toProduct() {
        return new Product(id, name, price, stock, category);
    }
}
