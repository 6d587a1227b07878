/*
 * Receives the payload of a sync pull: the server time, the product catalogue, one cash session,
 * the shop settings and the product offers. Three nested classes map the session, the settings and
 * each offer; Gson fills them and they expose getters only. Times and dates stay as raw strings.
 * Several settings use boxed types so that an absent key stays null instead of becoming 0 or
 * false.
 */
package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Données tirées du serveur : catalogue produits, session de caisse,
 * paramètres de la boutique et offres produits.
 */
public class SyncPullResponse {

    /**
     * Kept as the raw string the server sends; nothing here parses it.
     */
    @SerializedName("server_time")
    private String serverTime;

    @SerializedName("products")
    private List<Product> products;

    /**
     * This is a single session object, not a list, and it is null when the key is absent.
     */
    @SerializedName("cash_session")
    private SessionInfo cashSession;

    @SerializedName("settings")
    private SettingsInfo settings;

    @SerializedName("product_offers")
    private List<ProductOfferInfo> productOffers;

    public String getServerTime() {
        return serverTime;
    }

    public List<Product> getProducts() {
        return products;
    }

    public SessionInfo getCashSession() {
        return cashSession;
    }

    public SettingsInfo getSettings() {
        return settings;
    }

    public List<ProductOfferInfo> getProductOffers() {
        return productOffers;
    }

    public static class SessionInfo {

        @SerializedName("id")
        private int id;

        @SerializedName("opening_amount")
        private double openingAmount;

        @SerializedName("is_closed")
        private int isClosed; // 0 ou 1 côté backend

        @SerializedName("opened_at")
        private String openedAt;

        public int getId() {
            return id;
        }

        public double getOpeningAmount() {
            return openingAmount;
        }

        /**
         * Any non-zero value counts as closed, so 1 gives true and 0 gives false.
         */
        public boolean isClosed() {
            return isClosed != 0;
        }

        public String getOpenedAt() {
            return openedAt;
        }
    }

    public static class SettingsInfo {

        @SerializedName("shop_name")
        private String shopName;

        @SerializedName("shop_address")
        private String shopAddress;

        @SerializedName("shop_phone")
        private String shopPhone;

        @SerializedName("offline_sale_max_hours")
        private Integer offlineSaleMaxHours;

        @SerializedName("license_type")
        private String licenseType;

        @SerializedName("license_activated_at")
        private String licenseActivatedAt;

        @SerializedName("license_expires_at")
        private String licenseExpiresAt;

        /**
         * This is boxed like offlineSaleMaxHours, so a caller must check for null before unboxing
         * to an int.
         */
        @SerializedName("license_remaining_days")
        private Integer licenseRemainingDays;

        /**
         * This is a Boolean rather than a boolean, so a missing key reads as null, not false, and
         * unboxing it without a check throws a NullPointerException.
         */
        @SerializedName("license_active")
        private Boolean licenseActive;

        public String getShopAddress() {
            return shopAddress;
        }

        public String getShopPhone() {
            return shopPhone;
        }

        public String getShopName() {
            return shopName;
        }

        // @return null si la réponse ne contient pas ce champ.
        public Integer getOfflineSaleMaxHours() {
            return offlineSaleMaxHours;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public String getLicenseActivatedAt() {
            return licenseActivatedAt;
        }

        public String getLicenseExpiresAt() {
            return licenseExpiresAt;
        }

        public Integer getLicenseRemainingDays() {
            return licenseRemainingDays;
        }

        public Boolean getLicenseActive() {
            return licenseActive;
        }
    }

    /**
     * Pairs a trigger product id and an offered product id under the offer's own id; any id
     * missing from the JSON reads as 0.
     */
    public static class ProductOfferInfo {

        @SerializedName("id")
        private int id;

        @SerializedName("trigger_product_id")
        private int triggerProductId;

        @SerializedName("offered_product_id")
        private int offeredProductId;

        public int getId() {
            return id;
        }

        public int getTriggerProductId() {
            return triggerProductId;
        }

        public int getOfferedProductId() {
            return offeredProductId;
        }
    }
}
