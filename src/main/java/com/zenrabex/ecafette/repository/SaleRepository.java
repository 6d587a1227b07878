/*
 * Runs the sale-related API calls off the main thread, using the token stored in
 * SharedPreferences, and hands each result back on the main thread. Each async method first
 * reports loading synchronously on the caller's thread, then queues its work on one single-thread
 * executor, so calls run one after another in submission order. The worker reads the token, runs
 * the Retrofit call with execute() and posts a success or error ApiResponse through the
 * main-looper Handler. When the product, sale or history call gets a 401, the preferences are
 * cleared except the base URL, printer, install id and device label, and the static
 * session-expired listener is then notified.
 */
package com.zenrabex.ecafette.repository;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.api.ApiService;
import com.zenrabex.ecafette.models.ApiResponse;
import com.zenrabex.ecafette.models.CartItem;
import com.zenrabex.ecafette.models.LoginResponse;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.Sale;
import com.zenrabex.ecafette.models.SaleItemRequest;
import com.zenrabex.ecafette.models.SaleRequest;
import com.zenrabex.ecafette.models.SaleResponse;
import com.zenrabex.ecafette.utils.DeviceIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class SaleRepository {

    /**
     * One worker thread means queued calls, logout included, run strictly in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final SharedPreferences prefs;

    // Permet de réagir à un logout forcé (401)
    public interface SessionExpiredListener {
        void onSessionExpired();
    }

    /**
     * The callback receives a loading response on the caller's thread, then the success or error
     * result on the main thread.
     */
    public interface ApiCallback<T> {
        void onResponse(ApiResponse<T> response);
    }

    /**
     * The field is static so one listener is shared by every instance, and volatile so a value set
     * on the UI thread is seen by the executor thread that reads it.
     */
    private static volatile SessionExpiredListener sessionExpiredListener;

    private ApiService apiService() {
        return ApiClient.getInstance();
    }

    public SaleRepository(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void setSessionExpiredListener(SessionExpiredListener listener) {
        sessionExpiredListener = listener;
    }

    private String getToken() {
        // Returns null when no token is stored, and each authenticated call then reports a 401
        // error without contacting the server; otherwise the token gets the "Bearer " prefix.
        String token = prefs.getString("token", null);
        return token != null ? "Bearer " + token : null;
    }

    /**
     * Logout automatique si le token est expiré
     * À appeler sur response.code() == 401
     */
    private void handleAuthFailure(int code) {
        // Any code other than 401 leaves the stored session untouched.
        if (code != 401) return;

        // On préserve l'URL de base, l'imprimante et l'identité stable de l'appareil.
        String apiUrl    = prefs.getString("api_base_url", null);
        String printer   = prefs.getString("printer_mac",  null);
        String installId = prefs.getString("install_id",   null);
        String deviceLabel = prefs.getString("device_label", null);

        // Android applies clear() before the puts in the same editor, so after apply() only the
        // four preserved keys remain, and only those that had a value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear(); // supprime token, username, role…
        if (apiUrl    != null) editor.putString("api_base_url", apiUrl);
        if (printer   != null) editor.putString("printer_mac",  printer);
        if (installId != null) editor.putString("install_id",   installId);
        if (deviceLabel != null) editor.putString("device_label", deviceLabel);
        editor.apply();

        // The field is copied to a local so a concurrent setSessionExpiredListener(null) cannot
        // null it between the check and the post.
        SessionExpiredListener listener = sessionExpiredListener;
        if (listener != null) {
            // This runs on the executor thread, so the listener is posted to the main thread.
            handler.post(listener::onSessionExpired);
        }
    }

    /**
     * Récupère la liste des produits
     */
    public void getProducts(ApiCallback<List<Product>> callback) {
        // This one is delivered on the calling thread before any work is queued, unlike the later
        // response.
        callback.onResponse(ApiResponse.loading());

        executor.execute(() -> {
            try {
                String token = getToken();
                if (token == null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Non authentifié", 401)));
                    return;
                }

                // execute() blocks until the server answers, which is why it runs on the executor
                // thread.
                Response<List<Product>> response = apiService().getProducts(token).execute();

                // A 2xx response with an empty body falls into the error branch, so a 204 reaches
                // the caller as "Erreur: 204" with code 204.
                if (response.isSuccessful() && response.body() != null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.success(response.body())));
                } else {
                    // Clears the session only for a 401; the error below is posted for every code.
                    handleAuthFailure(response.code());
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Erreur: " + response.code(), response.code())));
                }
            } catch (IOException e) {
                // A network failure has no HTTP code, so this error keeps code -1.
                handler.post(() -> callback.onResponse(
                        ApiResponse.error("Erreur réseau: " + e.getMessage())));
            }
        });
    }

    /**
     * Crée une vente
     */
    public void createSale(List<CartItem> cartItems, Integer cashSessionId,
                           ApiCallback<SaleResponse> callback) {
        callback.onResponse(ApiResponse.loading());

        executor.execute(() -> {
            try {
                String token = getToken();
                if (token == null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Non authentifié", 401)));
                    return;
                }

                List<SaleItemRequest> items = new ArrayList<>();
                // Each cart line becomes one request item made of product id, quantity and free
                // flag; an empty cart still sends an empty items list.
                for (CartItem cartItem : cartItems) {
                    items.add(new SaleItemRequest(
                            cartItem.getProduct().getId(),
                            cartItem.getQuantity(),
                            cartItem.isFree()));
                }

                // A null session id selects the one-argument constructor, leaving cash_session_id
                // out of the body.
                SaleRequest request = (cashSessionId != null)
                        ? new SaleRequest(items, cashSessionId)
                        : new SaleRequest(items);

                Response<SaleResponse> response =
                        apiService().createSale(token, request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.success(response.body())));
                } else {
                    handleAuthFailure(response.code());
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Erreur: " + response.code(), response.code())));
                }
            } catch (IOException e) {
                handler.post(() -> callback.onResponse(
                        ApiResponse.error("Erreur réseau: " + e.getMessage())));
            }
        });
    }

    /**
     * Connexion utilisateur
     */
    public void login(String username, String password,
                      ApiCallback<LoginResponse> callback) {
        callback.onResponse(ApiResponse.loading());

        executor.execute(() -> {
            try {
                // Whatever DeviceIdentity.getOrCreateDeviceLabel returns is sent as the device id
                // together with the credentials.
                String deviceId = DeviceIdentity.getOrCreateDeviceLabel(prefs);
                Response<LoginResponse> response =
                        apiService().login(username, password, deviceId).execute();

                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // Stored before success is posted, so getToken and isLoggedIn already see the
                    // new token when the callback runs.
                    prefs.edit()
                            .putString("token", loginResponse.getToken())
                            .putString("role", loginResponse.getRole())
                            .putString("username", username)
                            .apply();

                    handler.post(() -> callback.onResponse(
                            ApiResponse.success(loginResponse)));
                } else {
                    // Every unsuccessful code, including 5xx, is reported as wrong credentials
                    // with that code, and handleAuthFailure is not called on this path.
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Identifiants incorrects", response.code())));
                }
            } catch (IOException e) {
                handler.post(() -> callback.onResponse(
                        ApiResponse.error("Erreur de connexion: " + e.getMessage())));
            }
        });
    }

    /**
     * Déconnexion
     */
    public void logout() {
        // Keeps the same keys as handleAuthFailure. It is queued on the executor, so isLoggedIn
        // can still be true right after this returns.
        executor.execute(() -> {
            String apiUrl    = prefs.getString("api_base_url", null);
            String printer   = prefs.getString("printer_mac",  null);
            String installId = prefs.getString("install_id",   null);
            String deviceLabel = prefs.getString("device_label", null);
            // clear() still runs before the re-puts when the editor is applied.
            SharedPreferences.Editor editor = prefs.edit().clear();
            if (apiUrl    != null) editor.putString("api_base_url", apiUrl);
            if (printer   != null) editor.putString("printer_mac",  printer);
            if (installId != null) editor.putString("install_id",   installId);
            if (deviceLabel != null) editor.putString("device_label", deviceLabel);
            editor.apply();
        });
    }

    /**
     * Vérifie si l'utilisateur est connecté
     */
    public boolean isLoggedIn() {
        // Only the key's presence is checked, not the token's value.
        return prefs.contains("token");
    }

    /**
     * Récupère l'historique des ventes (avec filtre de date optionnel)
     */
    public void getSalesHistory(String startDate, String endDate,
                                ApiCallback<List<Sale>> callback) {
        callback.onResponse(ApiResponse.loading());

        executor.execute(() -> {
            try {
                String token = getToken();
                if (token == null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Non authentifié", 401)));
                    return;
                }

                // The query is appended to the path string passed to the API, so the dates are
                // sent as given. Both dates must be non-null and non-empty; with only one date,
                // the full history is requested.
                String endpoint = "sales";
                if (startDate != null && endDate != null
                        && !startDate.isEmpty() && !endDate.isEmpty()) {
                    endpoint += "?date_debut=" + startDate + "&date_fin=" + endDate;
                }

                Response<List<Sale>> response =
                        apiService().getSalesHistory(token, endpoint).execute();

                if (response.isSuccessful() && response.body() != null) {
                    handler.post(() -> callback.onResponse(
                            ApiResponse.success(response.body())));
                } else {
                    // Redirige vers login si token expiré
                    handleAuthFailure(response.code());
                    handler.post(() -> callback.onResponse(
                            ApiResponse.error("Erreur: " + response.code(), response.code())));
                }
            } catch (IOException e) {
                handler.post(() -> callback.onResponse(
                        ApiResponse.error("Erreur réseau: " + e.getMessage())));
            }
        });
    }

    /**
     * Surcharge sans dates (historique complet).
     */
    public void getSalesHistory(ApiCallback<List<Sale>> callback) {
        getSalesHistory(null, null, callback);
    }
}
