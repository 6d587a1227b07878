package com.zenrabex.ecafette.api;

import android.content.SharedPreferences;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client Retrofit unique, construit sur l'URL de base gardée sous "api_base_url" dans
 * "app_prefs" (éditée dans AdvancedSettingsActivity).
 */
public class ApiClient {

    private static final String DEFAULT_BASE_URL = "http://0.0.0.0:8000/api/";

    private static SharedPreferences prefs;
    private static ApiService instance;

    /** Appelé au démarrage de l'application avec ses préférences "app_prefs". */
    public static synchronized void init(SharedPreferences appPrefs) {
        prefs = appPrefs;
        instance = null;
    }

    public static synchronized ApiService getInstance() {
        if (instance == null) {
            String baseUrl = prefs != null
                    ? prefs.getString("api_base_url", DEFAULT_BASE_URL) : DEFAULT_BASE_URL;
            instance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return instance;
    }

    /** L'URL a changé : le prochain appel reconstruit le client. */
    public static synchronized void refresh() {
        instance = null;
    }
}
