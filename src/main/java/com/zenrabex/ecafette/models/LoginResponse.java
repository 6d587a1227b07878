package com.zenrabex.ecafette.models;

import com.google.gson.annotations.SerializedName;

/**
 * Réponse de connexion : jeton et rôle de l'utilisateur
 */
public class LoginResponse {

    @SerializedName("token")
    private String token;

    @SerializedName("role")
    private String role;

    public String getToken() {
        return token;
    }

    public String getRole() {
        return role;
    }
}
