/*
 * Base for the Robolectric tests. Before each test it starts a ShopServer on a free port, seeded
 * from stubs/seed.json, and points the app's api_base_url preference at it. After each test it
 * stops the server and clears the static database and ViewModel factory singletons, so the next
 * test starts without them. The helpers drive the main looper, run Room calls off the main thread,
 * simulate pull-to-refresh, store local sales, and capture the bytes written to a paired Bluetooth
 * printer.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Le serveur de remplacement démarré sur un port libre, "api_base_url" pointé dessus. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * The address stored under printer_mac by printer(), which is also the device whose socket
     * output is captured.
     */
    protected static final String PRINTER_MAC = "00:11:22:33:44:55";
    /**
     * Used as an address where nothing answers. Tests that point the API here expect every call to
     * fail, so the app falls back to cached data.
     */
    protected static final String DEAD_URL = "http://127.0.0.1:1/api/";

    protected Application app;
    protected SharedPreferences prefs;
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Port 0 lets the server pick any free port. baseUrl() then reports the one in use.
        server = ShopServer.start(0, Paths.get("stubs/seed.json"));
        pointAt(server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Runs after each test, even a failing one, so no server outlives its test.
        server.stop();
        // Un processus par test : la base et la fabrique de ViewModel (qui garde l'Application)
        // du test précédent sont oubliées.
        AppDatabase db = (AppDatabase) forget(AppDatabase.class, "instance");
        // Closing the old database before the next test opens a new one through getInstance.
        if (db != null) db.close();
        // Clearing this static field means the next test gets a fresh factory built for its own
        // Application.
        forget(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
    }

    /**
     * Reads a private static field, sets it to null and returns the old value, which may be null
     * if the singleton was never created.
     */
    private static Object forget(Class<?> owner, String staticField) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    protected void pointAt(String baseUrl) {
        // commit, unlike apply, writes synchronously, so the new URL is stored before
        // ApiClient.refresh() runs.
        prefs.edit().putString("api_base_url", baseUrl).commit();
        ApiClient.refresh();
    }

    /** Connexion auprès du serveur de remplacement, jeton rangé comme le fait SaleRepository. */
    protected void login() throws Exception {
        // The call runs synchronously on the test thread. If the server rejects it, body() is null
        // and the next line throws.
        LoginResponse r = ApiClient.getInstance().login("caissier", "caisse123", "test").execute().body();
        prefs.edit().putString("token", r.getToken()).putString("role", r.getRole())
                .putString("username", "caissier").commit();
    }

    protected AppDatabase db() {
        // The same singleton the app uses. stopServer clears and closes it after the test.
        return AppDatabase.getInstance(app);
    }

    /** Room refuse le thread principal : les appels directs des tests passent par un autre. */
    protected <T> T bg(Callable<T> work) throws Exception {
        // FutureTask.get blocks until the worker thread finishes and rethrows any failure wrapped
        // in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    protected void bg(Runnable work) throws Exception {
        // Adapts a Runnable to the Callable form so void Room calls share the same path.
        bg(() -> {
            work.run();
            return null;
        });
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds. Each pass drains queued main-thread work before checking, and
        // the 20 ms sleep lets background threads move on.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Reached only when the condition never held within the timeout.
        fail("Condition non atteinte");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) throws InterruptedException {
        // Unlike waitFor, this keeps draining for the whole period with no stop condition. Tests
        // use it to let delayed work run before asserting that something did not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last drain catches anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mesure et place la liste, pour que ses lignes existent comme à l'écran. */
    protected static void layOut(RecyclerView list) {
        // Exact sizes of 1080 by 5000 pixels force a layout pass, so a RecyclerView only ever
        // built in a test gets child rows to search and click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** Le geste « tirer pour rafraîchir » : l'écouteur que l'écran a posé. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private, so it is read by reflection. This only works after the screen
        // has set a listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Sets the refreshing flag first, as the gesture does, so tests can wait for the screen to
        // clear it when its reload ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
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
        // For example, uuid "ab12cd34" gives "OFF-AB12CD34".
        sale.provisionalReceiptNumber = "OFF-" + uuid.toUpperCase();
        sale.items = Arrays.asList(items);
        // The total is the sum of the line subtotals. line(1, "Café", 2, 500) and line(2, "Thé",
        // 1, 400) give 1000 + 400 = 1400.
        for (SaleResponse.ReceiptItem item : items) sale.totalAmount += item.getSubtotal();
        // The insert goes through bg because Room refuses the main thread.
        bg(() -> db().pendingSaleDao().insert(sale));
        return sale;
    }

    /**
     * Imprimante appairée (ombres Bluetooth de Robolectric) : ce qui est écrit sur sa socket SPP
     * est lu à côté, sur un autre fil, pour que l'écriture ne bloque pas.
     */
    protected ByteArrayOutputStream printer() throws Exception {
        // Grants the permissions the printing code checks before it opens a Bluetooth connection.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putString("printer_mac", PRINTER_MAC).commit();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The pipe end from which the bytes the app writes to the socket can be read.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // Stops when read reports end of stream or the pipe fails.
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    // Locks on the buffer because text() reads it from the test thread while this
                    // thread appends.
                    synchronized (written) {
                        written.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon thread, a reader still blocked when the test ends does not keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        return written;
    }

    protected static String text(ByteArrayOutputStream written) {
        synchronized (written) {
            // ISO-8859-1 maps each byte to exactly one character, so any printer byte stream
            // decodes without loss.
            return new String(written.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Les montants français groupent avec une espace insécable : ramenée à une espace simple. */
    protected static String plain(CharSequence text) {
        return text.toString().replace('\u202F', ' ').replace('\u00A0', ' ');
    }

    protected static SaleResponse.ReceiptItem line(int productId, String name, int quantity, double price) {
        // Builds a non-free line whose subtotal is quantity × price, for example 2 × 500 = 1000.
        return new SaleResponse.ReceiptItem(productId, name, quantity, price, quantity * price, false);
    }
}
