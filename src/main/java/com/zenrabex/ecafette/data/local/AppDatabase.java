/*
 * Room database stored in the file "ecafette.db" with five tables and one DAO per table.
 * getInstance builds the database once, using double-checked locking, and returns the same object
 * afterwards. Converters lets Room store lists of receipt items as text. The schema is version 1
 * with no migration registered.
 */
package com.zenrabex.ecafette.data.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.zenrabex.ecafette.data.local.dao.PendingSaleDao;
import com.zenrabex.ecafette.data.local.dao.ProductDao;
import com.zenrabex.ecafette.data.local.dao.ProductOfferDao;
import com.zenrabex.ecafette.data.local.dao.SessionDao;
import com.zenrabex.ecafette.data.local.dao.SettingsDao;
import com.zenrabex.ecafette.data.local.entity.CachedProductEntity;
import com.zenrabex.ecafette.data.local.entity.CachedProductOfferEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSessionEntity;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;

/**
 * Base locale : cache du catalogue, de la session, des réglages et des offres, et ventes en
 * attente d'envoi. Une seule instance par processus.
 */
@Database(entities = {
        CachedProductEntity.class,
        CachedSessionEntity.class,
        CachedSettingsEntity.class,
        CachedProductOfferEntity.class,
        PendingSaleEntity.class
}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    // volatile lets a thread that skips the lock still see a fully built instance.
    private static volatile AppDatabase instance;

    public abstract ProductDao productDao();

    public abstract SessionDao sessionDao();

    public abstract SettingsDao settingsDao();

    public abstract ProductOfferDao productOfferDao();

    public abstract PendingSaleDao pendingSaleDao();

    public static AppDatabase getInstance(Context context) {
        // The first check avoids taking the lock once the database exists.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock so two threads that both saw null do not build two
                // databases.
                if (instance == null) {
                    // The application context is used so that the database does not keep an
                    // activity alive. Building the database runs no query.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "ecafette.db").build();
                }
            }
        }
        return instance;
    }
}
