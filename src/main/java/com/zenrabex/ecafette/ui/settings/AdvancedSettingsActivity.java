/*
 * Lets an administrator edit this device's connection and printing settings: the server API base
 * URL (typed, or filled in from a scanned QR code), a device label, the printer's Bluetooth MAC
 * address and a control-stub print switch, all kept in the "app_prefs" shared preferences. Shop
 * address and phone are read from the local database's cached settings on a background thread and
 * displayed. The QR and Bluetooth buttons first check runtime permissions; when a request is
 * needed, onRequestPermissionsResult resumes the same action by matching its request code. Saving
 * checks the URL before anything else is written, then closes the screen.
 */
package com.zenrabex.ecafette.ui.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.api.ApiClient;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class AdvancedSettingsActivity extends AppCompatActivity {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
     * decide which action to resume, so the two must stay distinct.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2001;
    private static final int REQUEST_CAMERA                = 2002;

    private EditText etApiUrl;
    private EditText etDeviceLabel;
    private EditText etShopAddress;
    private EditText etShopPhone;
    private EditText edtBluetoothMac;
    private Button btnSave;
    private Button btnScanQr;
    private Button btnScanBluetooth;
    private Button btnRefreshBluetooth;
    private SwitchCompat switchControlStub;
    private TextView tvScan;
    /**
     * Opened in onCreate before loadSettings reads it; SettingsFragment opens the same "app_prefs"
     * file, so both screens share these keys.
     */
    private SharedPreferences sharedPreferences;

    // Returns the Bluetooth/Location permissions that are not yet granted.
    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are only checked on Android 12+,
    // ACCESS_FINE_LOCATION on every version.
    private static String[] missingBluetoothPermissions(Context ctx) {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED){
                needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // An empty array means everything needed is granted; callers only test its length.
        return needed.toArray(new String[0]);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. A cancelled scan returns null contents and leaves the URL field as it
     * was; scanned text is only stored when Save runs saveApiUrl.
     */
    private final ActivityResultLauncher<ScanOptions> qrScanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() != null) {
                    etApiUrl.setText(result.getContents());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_advanced_settings);

        // Initialisation des vues
        etApiUrl = findViewById(R.id.etApiUrl);
        etDeviceLabel = findViewById(R.id.etDeviceLabel);
        etShopAddress = findViewById(R.id.etShopAddress);
        etShopPhone = findViewById(R.id.etShopPhone);
        edtBluetoothMac = findViewById(R.id.edtBluetoothMac);
        switchControlStub = findViewById(R.id.switchControlStub);
        tvScan = findViewById(R.id.tvScan);
        btnSave = findViewById(R.id.btnSave);
        btnScanQr = findViewById(R.id.btnScanQr);
        btnScanBluetooth = findViewById(R.id.btnScanBluetooth);
        btnRefreshBluetooth = findViewById(R.id.btnRefreshBluetooth);

        // Initialisation des SharedPreferences
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // Chargement des paramètres existants
        loadSettings();

        // Configuration du bouton retour
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Configuration avancée");
        }

        // Désactiver le scan QR si aucune caméra n'est disponible
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Only disabled when the device has no camera at all; when one exists, the camera
            // permission is still checked at click time.
            btnScanQr.setEnabled(false);
        }

        // Configuration des listeners
        btnSave.setOnClickListener(v -> saveSettings());

        btnScanQr.setOnClickListener(v -> checkCameraPermissionAndScan());
        btnScanBluetooth.setOnClickListener(v -> checkBluetoothPermissionsAndScan());
        // Refresh does not request permissions; if any are missing, scanBluetoothDevices only
        // shows a hint that points to the Scan button.
        btnRefreshBluetooth.setOnClickListener(v -> scanBluetoothDevices());

        // Sauvegarder la MAC Bluetooth dès que le champ perd le focus
        edtBluetoothMac.setOnFocusChangeListener((v, hasFocus) -> {
            // Leaving the field stores the MAC at once, so it is kept even if Save is never
            // pressed.
            if (!hasFocus) {
                saveBluetoothMac();
            }
        });

        // The saved state is set before the listener is attached so that restoring it does not
        // write it back; each later toggle is stored immediately, without the Save button.
        switchControlStub.setChecked(sharedPreferences.getBoolean("print_control_stub", false));
        switchControlStub.setOnCheckedChangeListener((btn, checked) ->
                sharedPreferences.edit().putBoolean("print_control_stub", checked).apply()
        );
    }

    private void loadSettings() {
        // This default is shown only until saveApiUrl stores a URL under "api_base_url".
        String apiUrl = sharedPreferences.getString("api_base_url", "http://0.0.0.0:8000/api/");
        etApiUrl.setText(apiUrl);
        String deviceLabel = sharedPreferences.getString("device_label", "");
        etDeviceLabel.setText(deviceLabel);
        // The database is read off the main thread and the text views are set back on the UI
        // thread; when nothing is cached (null), both fields keep their layout content.
        Executors.newSingleThreadExecutor().execute(() -> {
            CachedSettingsEntity s =
                AppDatabase.getInstance(getApplicationContext())
                    .settingsDao().get();
            runOnUiThread(() -> {
                if (s != null) {
                    etShopAddress.setText(s.shopAddress);
                    etShopPhone.setText(s.shopPhone);
                }
            });
        });

        // Charger l'adresse MAC Bluetooth sauvegardée
        String savedMac = sharedPreferences.getString("printer_mac", "");
        edtBluetoothMac.setText(savedMac);

        // Scanner les périphériques Bluetooth appairés
        scanBluetoothDevices();
    }

    private void saveSettings() {
        // A rejected URL keeps the screen open so that it can be corrected.
        if (!saveApiUrl()) return;
        // The label and MAC are only written once the URL is accepted; apply() stores them
        // asynchronously, so finish() does not wait for the disk write.
        saveDeviceLabel();
        saveBluetoothMac();
        Toast.makeText(this, "Paramètres sauvegardés", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void saveDeviceLabel() {
        String label = etDeviceLabel.getText().toString().trim();
        // Blank is allowed: it clears a previously saved label.
        if (!label.isEmpty()) {
            sharedPreferences.edit().putString("device_label", label).apply();
        } else {
            sharedPreferences.edit().remove("device_label").apply();
        }
    }

    private void checkCameraPermissionAndScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The scan resumes in onRequestPermissionsResult under REQUEST_CAMERA once the user
            // grants access.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            launchQrScan();
        }
    }

    private void launchQrScan() {
        ScanOptions options = new ScanOptions();
        // Only QR codes are decoded; the result arrives in qrScanLauncher.
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scannez le QR code affiché sur le poste caisse");
        options.setBeepEnabled(false);
        qrScanLauncher.launch(options);
    }

    /**
     * An empty URL is rejected without being stored, so the previously saved URL remains in
     * effect, and false is returned.
     */
    private boolean saveApiUrl() {
        // Trimming first makes a whitespace-only entry count as empty.
        String apiUrl = etApiUrl.getText().toString().trim();
        
        if (apiUrl.isEmpty()) {
            Toast.makeText(this, "L'URL ne peut pas être vide", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // Compléter l'URL par "/" ou "/api/" si elle ne se termine pas par "/"
        if (!apiUrl.endsWith("/api/") && !apiUrl.endsWith("/")) {
            if (apiUrl.contains("/api")) {
                apiUrl += "/";
            } else {
                apiUrl += "/api/";
            }
        }
        
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in this process sees the new URL.
        sharedPreferences.edit().putString("api_base_url", apiUrl).apply();
        
        // Notifier ApiClient que l'URL a changé
        ApiClient.refresh();
        return true;
    }

    private void saveBluetoothMac() {
        String mac = edtBluetoothMac.getText().toString().trim();
        // Any non-empty trimmed text is stored, with no format check; the toast appears on each
        // such save, including every focus loss and again on Save.
        if (!mac.isEmpty()) {
            sharedPreferences.edit().putString("printer_mac", mac).apply();
            Toast.makeText(this, "Adresse MAC enregistrée", Toast.LENGTH_SHORT).show();
        } else {
            sharedPreferences.edit().remove("printer_mac").apply();
        }
    }

    private void checkBluetoothPermissionsAndScan() {
        // All missing permissions are requested together in one dialog sequence.
        String[] missing = missingBluetoothPermissions(this);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, REQUEST_BLUETOOTH_PERMISSIONS);
        } else {
            scanBluetoothDevices();
        }
    }

    private void scanBluetoothDevices() {
        // A null adapter means the device has no Bluetooth hardware.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            tvScan.setText("❌ Bluetooth non disponible sur cet appareil");
            return;
        }

        // Checked before isEnabled and getBondedDevices, which on Android 12+ need
        // BLUETOOTH_CONNECT.
        if (missingBluetoothPermissions(this).length > 0) {
            tvScan.setText("⚠️ Permission Bluetooth/Localisation non accordée. Appuyez sur 'Scanner'.");
            return;
        }

        if (!adapter.isEnabled()) {
            tvScan.setText("⚠️ Bluetooth désactivé. Activez-le dans les paramètres.");
            Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Opens the system prompt to turn Bluetooth on; its result is not observed, so the
            // list only updates on Refresh or Scan.
            startActivity(enableBt);
            return;
        }

        Set<BluetoothDevice> devices = adapter.getBondedDevices();

        // Empty and null are both treated as no paired device.
        if (devices == null || devices.isEmpty()) {
            tvScan.setText("📭 Aucun appareil Bluetooth appairé trouvé.\n\n" +
                    "Pour appairer une imprimante:\n" +
                    "1. Activez le Bluetooth de l'imprimante\n" +
                    "2. Allez dans Paramètres > Bluetooth\n" +
                    "3. Appairez l'imprimante\n" +
                    "4. Revenez et cliquez sur Actualiser");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("📱 Appareils appairés:\n");

            for (BluetoothDevice device : devices) {
                // Each device is listed as "• name - MAC", with "Inconnu" when no name is
                // reported; the list is display-only and the MAC must still be typed into the
                // field.
                String name = device.getName() != null ? device.getName() : "Inconnu";
                String mac = device.getAddress();
                sb.append("• ").append(name).append(" - ").append(mac).append("\n");
            }

            tvScan.setText(sb.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // Starts true only for a non-empty array, since an interrupted request returns empty
            // results, and one denied entry turns it false.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                scanBluetoothDevices();
            } else {
                Toast.makeText(this, "Permissions Bluetooth/Localisation nécessaires pour scanner les imprimantes", Toast.LENGTH_SHORT).show();
                tvScan.setText("⚠️ Permission Bluetooth/Localisation refusée");
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // Only CAMERA was requested, so the first result is the only one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchQrScan();
            } else {
                Toast.makeText(this, "Permission caméra nécessaire pour scanner le QR code", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes without saving, so URL and label edits not yet saved are dropped.
        finish();
        return true;
    }
}
