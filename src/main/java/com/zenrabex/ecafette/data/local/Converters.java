/*
 * Lets Room store a list of receipt items as one JSON text column and read it back with Gson. Room
 * uses fromItems on write and toItems on read.
 */
package com.zenrabex.ecafette.data.local;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrabex.ecafette.models.SaleResponse;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Lignes d'une vente locale stockées en JSON (Gson).
 */
public class Converters {

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic element type, so toItems returns ReceiptItem objects instead
     * of generic maps.
     */
    private static final Type ITEMS_TYPE = new TypeToken<List<SaleResponse.ReceiptItem>>() {}.getType();

    @TypeConverter
    public static String fromItems(List<SaleResponse.ReceiptItem> items) {
        // Gson writes a null list as the text "null", and toItems turns that text back into null.
        return GSON.toJson(items);
    }

    @TypeConverter
    public static List<SaleResponse.ReceiptItem> toItems(String json) {
        return GSON.fromJson(json, ITEMS_TYPE);
    }
}
