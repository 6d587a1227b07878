package com.zenrabex.ecafette.models;

/**
 * Session de caisse (depuis l'API) : mêmes champs que la session reçue au tirage.
 */
public class CashSession extends SyncPullResponse.SessionInfo {
}
