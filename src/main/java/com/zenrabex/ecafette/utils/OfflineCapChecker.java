package com.zenrabex.ecafette.utils;

import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;

import java.util.concurrent.TimeUnit;

/**
 * Application côté caisse du plafond de vente déconnectée (offline_sale_max_hours).
 */
public final class OfflineCapChecker {

    private OfflineCapChecker() {}

    /**
     * Retourne true si une vente ne doit PAS encore être enregistrée.
     *
     * @param session      Session POS courante.
     * @param settings     Réglages en cache (plafond offline_sale_max_hours), null = pas encore téléchargés.
     * @param lastSuccessfulSyncEpochMs Date, en ms epoch, de la dernière synchro réussie (0 = jamais).
     * @return true = vente bloquée.
     */
    public static boolean isSaleBlocked(CachedSessionEntity session, CachedSettingsEntity settings, long lastSuccessfulSyncEpochMs) {
        // Sans session active, la vente est bloquée.
        if (session == null || !session.hasActiveSession()) return true;

        // Pas de plafond (réglages absents ou plafond non défini).
        if (settings == null || settings.offlineSaleMaxHours == null) return false;

        // Dernière synchro réussie inconnue, impossible de mesurer le délai : on bloque
        // jusqu'au premier rafraîchissement réussi qui initialisera la mesure.
        if (lastSuccessfulSyncEpochMs <= 0) return true;

        long maxMs = TimeUnit.HOURS.toMillis(settings.offlineSaleMaxHours);
        return System.currentTimeMillis() - lastSuccessfulSyncEpochMs > maxMs;
    }
}
