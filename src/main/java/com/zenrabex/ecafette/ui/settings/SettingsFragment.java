/*
 * Builds the main settings screen: dark-mode and quick-sale switches kept in the shared
 * "app_prefs" preferences, a password-protected entry to AdvancedSettingsActivity, a manual sync
 * button, and read-only sync and license status. Status text is read from the local database on
 * worker threads and posted back to the UI thread, with getActivity and binding null checks
 * because the view may be gone by then. Manual sync is delegated to the activity-scoped
 * DashboardViewModel, which reports progress and a final SyncOutcome through callbacks; the
 * outcome chooses the status text and triggers a license refresh.
 */
package com.zenrabex.ecafette.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.data.local.AppDatabase;
import com.zenrabex.ecafette.data.local.entity.CachedSettingsEntity;
import com.zenrabex.ecafette.databinding.FragmentSettingsBinding;
import com.zenrabex.ecafette.repository.SyncOutcome;
import com.zenrabex.ecafette.ui.dashboard.DashboardViewModel;

import java.util.concurrent.Executors;

public class SettingsFragment extends Fragment {
    
    /**
     * Non-null only between onCreateView and onDestroyView; every late callback checks it before
     * touching views.
     */
    private FragmentSettingsBinding binding;
    private SettingsViewModel viewModel;
    private SharedPreferences sharedPreferences;
    
    // Vues
    private SwitchCompat switchDarkMode;
    private SwitchCompat switchQuickSale;

    private DashboardViewModel dashboardViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        // Scoped to the host activity, so this is the same instance any other fragment of that
        // activity gets.
        dashboardViewModel = new ViewModelProvider(requireActivity()).get(DashboardViewModel.class);
        
        // Initialisation des SharedPreferences
        sharedPreferences = requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        
        // Initialisation des vues
        switchDarkMode = binding.switchDarkMode;
        switchQuickSale = binding.switchQuickSale;
        
        setupObservers();
        // Saved states are applied before the listeners are attached, so restoring them neither
        // writes them back nor shows a toast.
        loadDarkModeSetting();
        loadQuickSaleSetting();
        setupListeners();
        // Both status reads run asynchronously and may finish in either order.
        refreshSyncStatus();
        refreshLicenseStatus();

        return binding.getRoot();
    }

    private static final String TAG = "SettingsFragment";

    private void refreshLicenseStatus() {
        // Taken here: the fragment may be detached when the worker thread runs.
        Context appContext = requireContext().getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            CachedSettingsEntity s =
                AppDatabase.getInstance(appContext)
                    .settingsDao().get();
            // The activity is checked before posting, and binding again on the UI thread, since
            // the view can be destroyed between the two.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (binding == null) return;
                // License details are shown only when an expiry date is cached. Example: trial,
                // activated A, expires B, active, 1 day gives "Période d'essai\nActivé le
                // A\nExpire le B\n1 jour restant"; 0 or fewer days also take the singular form.
                if (s != null && s.licenseExpiresAt != null) {
                    StringBuilder info = new StringBuilder();
                    boolean isTrial = "trial".equals(s.licenseType);
                    if (isTrial) info.append("Période d'essai\n");
                    if (s.licenseActivatedAt != null) {
                        info.append("Activé le ").append(s.licenseActivatedAt).append("\n");
                    }
                    info.append("Expire le ").append(s.licenseExpiresAt);
                    Integer days = s.licenseRemainingDays;
                    // Boolean.FALSE.equals treats a null licenseActive as not expired without
                    // unboxing it, and an expired license shows its message instead of the day
                    // count.
                    if (Boolean.FALSE.equals(s.licenseActive)) {
                        info.append(isTrial ? "\nEssai terminé" : "\nAbonnement expiré");
                    } else if (days != null) {
                        info.append("\n").append(days).append(days > 1 ? " jours restants" : " jour restant");
                    }
                    binding.tvLicenseStatus.setText(info.toString());
                } else {
                    binding.tvLicenseStatus.setText("Informations non disponibles - synchronisez pour les récupérer.");
                }
            });
        });
    }

    private void setupListeners() {
        // Bouton API settings avec mot de passe
        binding.btnApiSettings.setOnClickListener(v ->
            showAdminPasswordDialog()
        );
        
        // Mode sombre
        switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Fires only on user toggles, because the saved state was set before this listener was
            // attached.
            saveDarkModeSetting(isChecked);
            applyDarkMode(isChecked);
        });
        
        // Mode vente rapide
        switchQuickSale.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveQuickSaleSetting(isChecked);
            Toast.makeText(getContext(), 
                "Vente rapide " + (isChecked ? "activée" : "désactivée"), 
                Toast.LENGTH_SHORT).show();
        });

        // Manual sync button
        binding.btnSyncNow.setOnClickListener(v -> {
            // The button stays disabled until onSyncFinished re-enables it, so this button cannot
            // start a second sync while one runs.
            binding.btnSyncNow.setEnabled(false);
            binding.tvSyncStatus.setText("Synchronisation en cours...");
            binding.progressBarSync.setProgress(0);
            binding.progressBarSync.setVisibility(View.VISIBLE);
            // The method references capture this fragment, so they can arrive after the view is
            // destroyed; both callbacks return early when binding is null.
            dashboardViewModel.triggerManualSync(this::onSyncProgress, this::onSyncFinished);
        });
    }

    private void onSyncProgress(int percent) {
        if (binding == null) return;
        binding.progressBarSync.setProgress(percent);
    }

    private void onSyncFinished(SyncOutcome outcome) {
        if (binding == null) return;
        binding.btnSyncNow.setEnabled(true);
        binding.progressBarSync.setVisibility(View.GONE);
        // The license text is reloaded after every outcome, success or failure.
        refreshLicenseStatus();
        // Example outcomes: a failed pull shows the error, or "pas de connexion" when there is
        // none; 3 pushed and 1 failed gives "Dernière synchronisation réussie — 3 vente(s)
        // envoyée(s), 1 échec(s)"; 0 pushed and 2 failed gives "Dernière synchronisation réussie,
        // 2 échec(s)"; nothing pushed falls back to the queued-sales count.
        if (!outcome.pullSucceeded) {
            binding.tvSyncStatus.setText("Échec de la synchronisation : " +
                (outcome.errorMessage != null ? outcome.errorMessage : "pas de connexion"));
        } else if (outcome.pushedCount > 0 || outcome.failedPushCount > 0) {
            StringBuilder msg = new StringBuilder();
            if (outcome.pushedCount > 0) {
                msg.append("Dernière synchronisation réussie — ")
                   .append(outcome.pushedCount).append(" vente(s) envoyée(s)");
            } else {
                msg.append("Dernière synchronisation réussie");
            }
            if (outcome.failedPushCount > 0) {
                msg.append(", ").append(outcome.failedPushCount).append(" échec(s)");
            }
            binding.tvSyncStatus.setText(msg.toString());
        } else {
            refreshSyncStatus();
        }
    }

    private void refreshSyncStatus() {
        // Taken here: the fragment may be detached when the worker thread runs.
        Context appContext = requireContext().getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            // The queued pending-sale count drives the text: 0 shows that all sales are
            // synchronised, otherwise the count waiting to be sent.
            int count = AppDatabase.getInstance(appContext)
                    .pendingSaleDao().countQueued();
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (binding == null) return;
                binding.tvSyncStatus.setText(
                    count > 0 ? count + " vente(s) en attente d'envoi" : "Toutes les ventes sont synchronisées"
                );
            });
        });
    }

    private void loadQuickSaleSetting() {
        boolean quickSaleEnabled = sharedPreferences.getBoolean("quick_sale_mode", false);
        switchQuickSale.setChecked(quickSaleEnabled);
    }

    private void saveQuickSaleSetting(boolean enabled) {
        sharedPreferences.edit().putBoolean("quick_sale_mode", enabled).apply();
    }
    
    private void showAdminPasswordDialog() {
        // Créer un EditText pour saisir le mot de passe
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not density-independent units.
        linearLayout.setPadding(50, 20, 50, 20);
        
        final EditText passwordInput = new EditText(getContext());
        passwordInput.setHint("Mot de passe administrateur");
        // The password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | 
                                   InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(passwordInput);
        
        // Créer le dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Accès paramètres avancés");
        builder.setMessage("Veuillez entrer le mot de passe administrateur pour accéder aux paramètres avancés");
        builder.setView(linearLayout);
        
        // Bouton Valider
        builder.setPositiveButton("Valider", (dialog, which) -> {
            String password = passwordInput.getText().toString();
            if (validateAdminPassword(password)) {
                // Mot de passe correct, ouvrir les paramètres avancés
                openAdvancedSettings();
            } else {
                Toast.makeText(getContext(), "Mot de passe incorrect", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Bouton Annuler
        builder.setNegativeButton("Annuler", null);
        
        builder.show();
    }
    
    /**
     * Exact, case-sensitive comparison with no trimming, so a stray trailing space fails.
     */
    private boolean validateAdminPassword(String password) {
        // Mot de passe réglé dans res/values/config.xml
        return getString(R.string.settings_admin_password).equals(password);
    }
    
    private void openAdvancedSettings() {
        Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
        startActivity(intent);
    }
    
    private void loadDarkModeSetting() {
        boolean darkModeEnabled = sharedPreferences.getBoolean("dark_mode", false);
        switchDarkMode.setChecked(darkModeEnabled);
    }
    
    private void saveDarkModeSetting(boolean isDarkMode) {
        sharedPreferences.edit().putBoolean("dark_mode", isDarkMode).apply();
    }
    
    private void applyDarkMode(boolean isDarkMode) {
        saveDarkModeSetting(isDarkMode);

        if (isDarkMode) {
            // AppCompat applies the new default night mode to its running activities, recreating
            // them, so this view is rebuilt and restores the switch before the listener is
            // attached.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The decor view and every attached fragment view are invalidated so they redraw.
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().invalidate();
            if (getActivity() instanceof AppCompatActivity) {
                for (Fragment fragment : ((AppCompatActivity) getActivity()).getSupportFragmentManager().getFragments()) {
                    if (fragment != null && fragment.getView() != null) {
                        fragment.getView().invalidate();
                        fragment.getView().refreshDrawableState();
                    }
                }
            }
        }

        Toast.makeText(getContext(),
            "Mode " + (isDarkMode ? "sombre" : "clair") + " activé",
            Toast.LENGTH_SHORT).show();
    }

    private void setupObservers() {
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing binding releases the view hierarchy; database and sync callbacks arriving later
        // see null and do nothing.
        binding = null;
    }
}
