/*
 * Retrofit interface for six server calls, each path relative to the base URL that ApiClient
 * builds with. login is form-encoded and takes no token. Every other call takes the full
 * Authorization header value as a parameter. Each method returns a Call, so the caller chooses
 * whether to run it synchronously or in the background.
 */
package com.zenrabex.ecafette.api;

import com.zenrabex.ecafette.models.LoginResponse;
import com.zenrabex.ecafette.models.Product;
import com.zenrabex.ecafette.models.PushSalesRequest;
import com.zenrabex.ecafette.models.PushSalesResponse;
import com.zenrabex.ecafette.models.Sale;
import com.zenrabex.ecafette.models.SaleRequest;
import com.zenrabex.ecafette.models.SaleResponse;
import com.zenrabex.ecafette.models.SyncPullResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Appels au serveur de la boutique. Le jeton ("Bearer …") va dans l'en-tête Authorization.
 */
public interface ApiService {

    /**
     * Sends username, password and device_id as form fields rather than a JSON body.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("username") String username,
                              @Field("password") String password,
                              @Field("device_id") String deviceId);

    /**
     * Returns the catalog as a list of Product objects parsed from JSON by the Gson converter.
     */
    @GET("products")
    Call<List<Product>> getProducts(@Header("Authorization") String token);

    /**
     * The SaleRequest is serialized to a JSON body by the Gson converter set in ApiClient.
     */
    @POST("sales")
    Call<SaleResponse> createSale(@Header("Authorization") String token, @Body SaleRequest request);

    // endpoint relatif, p. ex. "sales?date_debut=…&date_fin=…"
    @GET
    Call<List<Sale>> getSalesHistory(@Header("Authorization") String token, @Url String endpoint);

    /**
     * Downloads the server's data in a single response for the local cache.
     */
    @GET("sync/pull")
    Call<SyncPullResponse> syncPull(@Header("Authorization") String token);

    /**
     * Uploads local sales in one request; the response is read into PushSalesResponse.
     */
    @POST("sync/push")
    Call<PushSalesResponse> pushSales(@Header("Authorization") String token, @Body PushSalesRequest request);
}
