/*
 * Drives the settings tab of MainActivity and the AdvancedSettingsActivity screen through
 * Robolectric by clicking views, then checks the shown text, toasts, shared preferences and
 * started intents. Login, pending sales, the server URL and waiting come from AppTestSupport. Each
 * test sets up that state first and then opens the screen with openSettingsTab or openAdvanced.
 * textOf and answerAdminDialog read and act on whichever screen was opened.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.ui.settings.AdvancedSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** Jobs 20 à 22 : l'onglet paramètres et la configuration avancée. */
public class SettingsTest extends AppTestSupport {

    /**
     * Set by openSettingsTab, so openSettingsTab must run before any test reads views or the
     * shadow from it.
     */
    private MainActivity activity;

    /**
     * Builds MainActivity through its full lifecycle and selects the settings item in the bottom
     * navigation. idleFor(300) then lets the main looper advance, so the settings fragment and its
     * status lines exist before assertions read them.
     */
    private void openSettingsTab() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        idleFor(300);
    }

    /**
     * The view is cast to TextView, so this also reads EditText fields such as etApiUrl, since
     * EditText extends TextView. An id missing from the screen gives a NullPointerException.
     */
    private String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void syncNowShowsProgressThenTheResultAndTheLicence() throws Exception {
        login();
        // One PENDING sale is queued before the tab opens, so the sync status line counts it as "1
        // vente(s) en attente d'envoi".
        pendingSale("a", 12, "PENDING", line(1, "Café", 1, 500));
        openSettingsTab();
        // No sync has run yet in this test, so the licence line shows the not-available message.
        assertEquals("Informations non disponibles - synchronisez pour les récupérer.", textOf(activity, R.id.tvLicenseStatus));
        assertEquals("1 vente(s) en attente d'envoi", textOf(activity, R.id.tvSyncStatus));

        // The click disables the button and sets the in-progress text at once, which is checked
        // without waiting. waitFor then polls until the button is enabled again, which marks the
        // end of the sync.
        activity.findViewById(R.id.btnSyncNow).performClick();
        assertFalse(activity.findViewById(R.id.btnSyncNow).isEnabled());
        assertEquals("Synchronisation en cours...", textOf(activity, R.id.tvSyncStatus));
        waitFor(() -> activity.findViewById(R.id.btnSyncNow).isEnabled());
        assertEquals("Dernière synchronisation réussie — 1 vente(s) envoyée(s)", textOf(activity, R.id.tvSyncStatus));
        // The licence text is filled after the sync result, so it is waited for on its own. The
        // expected text has the activation and expiry dates from the server's settings plus the
        // expired-subscription line, matching the server's license_active of false.
        waitFor(() -> textOf(activity, R.id.tvLicenseStatus).startsWith("Activé"));
        assertEquals("Activé le 2025-12-01T00:00:00Z\nExpire le 2026-12-01T00:00:00Z\nAbonnement expiré",
                textOf(activity, R.id.tvLicenseStatus));

        // Repointing to an unreachable URL makes the second sync fail. The status shows the "Pas
        // de connexion" error once the button is enabled again.
        pointAt(DEAD_URL);
        activity.findViewById(R.id.btnSyncNow).performClick();
        waitFor(() -> activity.findViewById(R.id.btnSyncNow).isEnabled());
        assertEquals("Échec de la synchronisation : Pas de connexion", textOf(activity, R.id.tvSyncStatus));
    }

    @Test
    public void quickSaleAndDarkModeSwitchesAreApplied() throws Exception {
        login();
        openSettingsTab();
        // performClick toggles the switch. The preference and the toast are checked right after
        // with no idling, so both happen during the click.
        activity.findViewById(R.id.switchQuickSale).performClick();
        assertTrue(prefs.getBoolean("quick_sale_mode", false));
        assertEquals("Vente rapide activée", ShadowToast.getTextOfLatestToast());

        // Besides writing dark_mode, the switch sets AppCompat's default night mode, which is
        // static for the whole process.
        activity.findViewById(R.id.switchDarkMode).performClick();
        assertTrue(prefs.getBoolean("dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Mode sombre activé", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the password dialog from btnApiSettings and types into its first EditText, found with
     * LoginActivityTest.findEditText. It then presses the positive button and idles the looper, so
     * the resulting toast or started activity can be checked.
     */
    private void answerAdminDialog(String password) {
        activity.findViewById(R.id.btnApiSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LoginActivityTest.findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsAdminDoorUsesItsOwnPassword() throws Exception {
        login();
        openSettingsTab();
        // A wrong password only shows the "Mot de passe incorrect" toast. The accepted settings
        // password starts AdvancedSettingsActivity, read from the next started intent of the
        // shadow activity.
        answerAdminDialog("admin123");
        assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        answerAdminDialog("ADMIN_PASSWORD_PLACEHOLDER");
        assertEquals(AdvancedSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each call builds a new AdvancedSettingsActivity, so its fields load again from the current
     * preferences and database.
     */
    private AdvancedSettingsActivity openAdvanced() {
        return Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
    }

    @Test
    public void apiUrlIsCompletedSavedAndUsedByTheNextCall() throws Exception {
        pointAt(DEAD_URL);
        AdvancedSettingsActivity screen = openAdvanced();
        // The URL field starts with the stored api_base_url.
        assertEquals(DEAD_URL, textOf(screen, R.id.etApiUrl));
        ((EditText) screen.findViewById(R.id.etApiUrl)).setText("  ");
        // Text of only spaces is rejected with a toast, and the stored URL stays as it was.
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowToast.showedToast("L'URL ne peut pas être vide"));
        assertEquals(DEAD_URL, prefs.getString("api_base_url", null));

        String root = server.baseUrl().replace("/api/", "");
        screen = openAdvanced();
        ((EditText) screen.findViewById(R.id.etApiUrl)).setText(root);
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(root + "/api/", prefs.getString("api_base_url", null));
        assertEquals("Paramètres sauvegardés", ShadowToast.getTextOfLatestToast());
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());
        login(); // passe par ApiClient : il lui faut la nouvelle URL
        // A stored token shows that the login reached the server at the newly saved URL.
        assertTrue(prefs.contains("token"));
    }

    @Test
    public void deviceSettingsAreSavedAndShopDetailsShown() throws Exception {
        // The cached shop address and phone are written through the DAO on a background thread
        // before the screen opens. The screen fills those fields later, so the address is waited
        // for and only then is the phone checked.
        CachedSettingsEntity cached = new CachedSettingsEntity();
        cached.shopAddress = "12 rue du Commerce";
        cached.shopPhone = "+228 90 00 00 00";
        bg(() -> db().settingsDao().save(cached));
        prefs.edit().putString("device_label", "Ancien").commit();
        AdvancedSettingsActivity screen = openAdvanced();
        waitFor(() -> textOf(screen, R.id.etShopAddress).equals("12 rue du Commerce"));
        assertEquals("+228 90 00 00 00", textOf(screen, R.id.etShopPhone));

        // The MAC is saved when its field loses focus. Moving focus to etDeviceLabel triggers the
        // save and the toast, with no Save click.
        EditText mac = screen.findViewById(R.id.edtBluetoothMac);
        mac.requestFocus();
        mac.setText("AA:BB:CC:DD:EE:FF");
        screen.findViewById(R.id.etDeviceLabel).requestFocus();
        assertEquals("AA:BB:CC:DD:EE:FF", prefs.getString("printer_mac", null));
        assertEquals("Adresse MAC enregistrée", ShadowToast.getTextOfLatestToast());

        // The control switch writes print_control_stub as soon as it is clicked.
        screen.findViewById(R.id.switchControlStub).performClick();
        assertTrue(prefs.getBoolean("print_control_stub", false));

        ((EditText) screen.findViewById(R.id.etDeviceLabel)).setText("Caisse 2");
        // On Save the label is stored, and an emptied MAC field removes printer_mac instead of
        // storing an empty string.
        mac.setText("");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Caisse 2", prefs.getString("device_label", null));
        assertFalse(prefs.contains("printer_mac"));

        // A label of a single space also removes device_label, so blank input counts as no label.
        AdvancedSettingsActivity again = openAdvanced();
        ((EditText) again.findViewById(R.id.etDeviceLabel)).setText(" ");
        again.findViewById(R.id.btnSave).performClick();
        assertFalse(prefs.contains("device_label"));
    }

    @Test
    public void pairedPrintersAreListedOnceBluetoothIsAllowedAndOn() throws Exception {
        // Without Bluetooth and location permissions the scan text shows a warning when the screen
        // opens. The scan button asks for BLUETOOTH_CONNECT, BLUETOOTH_SCAN and
        // ACCESS_FINE_LOCATION in that order.
        AdvancedSettingsActivity screen = openAdvanced();
        assertTrue(textOf(screen, R.id.tvScan).startsWith("⚠️ Permission Bluetooth/Localisation non accordée"));
        screen.findViewById(R.id.btnScanBluetooth).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        // Grants the permissions in the shadow application, then delivers the result by calling
        // onRequestPermissionsResult directly. With the adapter off, the screen shows the disabled
        // message and starts an ACTION_REQUEST_ENABLE intent.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("⚠️ Bluetooth désactivé. Activez-le dans les paramètres.", textOf(screen, R.id.tvScan));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());

        // With Bluetooth on and one bonded device, the refresh button lists it as "name - MAC"
        // under the header. Each device line ends with a newline.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        shadowOf(printer).setName("Imprimante 58mm");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        screen.findViewById(R.id.btnRefreshBluetooth).performClick();
        assertEquals("📱 Appareils appairés:\n• Imprimante 58mm - " + PRINTER_MAC + "\n", textOf(screen, R.id.tvScan));
    }

    @Test
    public void qrScanAsksForTheCameraThenFillsTheUrl() {
        // Makes the shadow package manager report a camera before the screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AdvancedSettingsActivity screen = openAdvanced();
        screen.findViewById(R.id.btnScanQr).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the screen starts the barcode scanner's CaptureActivity for a result.
        // Returning RESULT_OK with a SCAN_RESULT extra puts that text into the URL field
        // unchanged.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://127.0.0.1:9000/api/"));
        assertEquals("http://127.0.0.1:9000/api/", textOf(screen, R.id.etApiUrl));
    }
}
