package com.zenrabex.ecafette;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.PendingSaleEntity;
import com.zenrabex.ecafette.models.LoginResponse;
import com.zenrabex.ecafette.models.SaleResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Le serveur de remplacement démarré sur un port libre, "api_base_url" pointé dessus. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String DEAD_URL = "http://127.0.0.1:1/api/";

    protected Application app;
    protected SharedPreferences prefs;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        server = ShopServer.start(0, Paths.get("stubs/seed.json"));
        pointAt(server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Un processus par test : la base et la fabrique de ViewModel (qui garde l'Application)
        // du test précédent sont oubliées.
        AppDatabase db = (AppDatabase) forget(AppDatabase.class, "instance");
        if (db != null) db.close();
        forget(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
    }

    private static Object forget(Class<?> owner, String staticField) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    protected void pointAt(String baseUrl) {
        prefs.edit().putString("api_base_url", baseUrl).commit();
        ApiClient.refresh();
    }

    /** Connexion auprès du serveur de remplacement, jeton rangé comme le fait SaleRepository. */
    protected void login() throws Exception {
        LoginResponse r = ApiClient.getInstance().login("caissier", "caisse123", "test").execute().body();
        prefs.edit().putString("token", r.getToken()).putString("role", r.getRole())
                .putString("username", "caissier").commit();
    }

    protected AppDatabase db() {
        return AppDatabase.getInstance(app);
    }

    /** Room refuse le thread principal : les appels directs des tests passent par un autre. */
    protected <T> T bg(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    protected void bg(Runnable work) throws Exception {
        bg(() -> {
            work.run();
            return null;
        });
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Condition non atteinte");
    }

    protected void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Vente locale rangée comme le fait DashboardViewModel.checkout. */
    protected PendingSaleEntity pendingSale(String uuid, int sessionId, String status,
                                            SaleResponse.ReceiptItem... items) throws Exception {
        PendingSaleEntity sale = new PendingSaleEntity();
        sale.clientUuid = uuid;
        sale.cashSessionId = sessionId;
        sale.status = status;
        sale.cashierName = "caissier";
        sale.createdAtDeviceEpochMs = System.currentTimeMillis();
        sale.provisionalReceiptNumber = "OFF-" + uuid.toUpperCase();
        sale.items = Arrays.asList(items);
        for (SaleResponse.ReceiptItem item : items) sale.totalAmount += item.getSubtotal();
        bg(() -> db().pendingSaleDao().insert(sale));
        return sale;
    }

    protected static SaleResponse.ReceiptItem line(int productId, String name, int quantity, double price) {
        return new SaleResponse.ReceiptItem(productId, name, quantity, price, quantity * price, false);
    }
}
