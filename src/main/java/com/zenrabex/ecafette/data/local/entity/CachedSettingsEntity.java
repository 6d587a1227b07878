package com.zenrabex.ecafette.data.local.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Entity Room — cache de la configuration globale de l'application côté serveur.
 *
 * <p>Singleton (id = 1) contenant l'état de la licence, la limite des ventes
 * hors-ligne et les informations de la boutique.
 */
@Entity(tableName = "cached_settings")
public class CachedSettingsEntity {

    /**
     * Every field below is a nullable object type that stays null until the first sync. Reading
     * licenseActive or an Integer field as a primitive before then throws NullPointerException.
     */
    public static final int SINGLETON_ID = 1;

    /**
     * Defaults to SINGLETON_ID, so all writes target the one settings row.
     */
    @PrimaryKey
    public int id = SINGLETON_ID;

    // ── Partie Licence ────────────────────────────────────────────────────────

    /** true = licence active. Null si jamais synchronisé. */
    public Boolean licenseActive;

    /** Type de licence. Null si jamais synchronisé. */
    public String licenseType;

    /** Date d'expiration au format ISO string. */
    public String licenseExpiresAt;

    /** Jours restants avant expiration. */
    public Integer licenseRemainingDays;

    /** Date d'activation de la licence (ISO string). */
    public String licenseActivatedAt;

    // ── Partie Offline Guard ──────────────────────────────────────────────────

    /** Heures maximales autorisées en mode hors-ligne. */
    public Integer offlineSaleMaxHours;

    // ── Partie Shop Info ──────────────────────────────────────────────────────

    public String shopName;
    public String shopAddress;
    public String shopPhone;
}
