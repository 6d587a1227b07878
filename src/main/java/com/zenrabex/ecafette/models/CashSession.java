package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

/**
 * Session de caisse (depuis l'API)
 */
public class CashSession {

    @SerializedName("id")
    private int id;

    @SerializedName("opening_amount")
    private double openingAmount;

    @SerializedName("is_closed")
    private int isClosed; // 0 ou 1 côté backend

    @SerializedName("opened_at")
    private String openedAt;
}
