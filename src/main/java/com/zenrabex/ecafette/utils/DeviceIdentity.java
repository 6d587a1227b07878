/*
 * Builds a device label from the custom name stored in preferences, or the device model when none
 * is set, followed by a six-character random suffix created on the first call and reused
 * afterwards.
 */
package com.zenrabex.ecafette.utils;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Identité de l'appareil : libellé personnalisé (ou modèle) + suffixe stable
 * généré une fois et mémorisé dans les préférences.
 */
public class DeviceIdentity {

    private static final String PREF_INSTALL_ID = "install_id";
    private static final String PREF_DEVICE_LABEL = "device_label";

    public static String getOrCreateDeviceLabel(SharedPreferences prefs) {
        String installId = prefs.getString(PREF_INSTALL_ID, null);
        if (installId == null) {
            // A random UUID starts with hex digits, so the suffix looks like "3f2a9c" and the
            // label ends with " (#3f2a9c)".
            installId = UUID.randomUUID().toString().substring(0, 6);
            prefs.edit().putString(PREF_INSTALL_ID, installId).apply();
        }
        String customLabel = prefs.getString(PREF_DEVICE_LABEL, null);
        // An empty custom label counts as unset.
        String base = (customLabel != null && !customLabel.isEmpty()) ? customLabel : Build.MODEL;
        return base + " (#" + installId + ")";
    }
}
