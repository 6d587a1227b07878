/*
 * Login screen. On start it checks for a stored session and jumps to the main screen when one
 * exists. Otherwise it validates the username and password, hands them to SaleRepository.login and
 * reacts to the callback on the UI thread. A separate button opens the advanced settings only
 * after the entered text matches the admin password string resource. It reads the app_prefs
 * preferences, the same file the background sync reads its token from.
 */
package com.zenrabex.ecafette.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrabex.ecafette.MainActivity;
import com.zenrabex.ecafette.R;
import com.zenrabex.ecafette.databinding.ActivityLoginBinding;
import com.zenrabex.ecafette.models.ApiResponse;
import com.zenrabex.ecafette.models.LoginResponse;
import com.zenrabex.ecafette.repository.SaleRepository;
import com.zenrabex.ecafette.ui.settings.AdvancedSettingsActivity;

/**
 * Écran de connexion de l'application
 */
public class LoginActivity extends AppCompatActivity {

    private ActivityLoginBinding binding;
    private SaleRepository repository;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        repository = new SaleRepository(sharedPreferences);

        // Vérifier si déjà connecté
        if (repository.isLoggedIn()) {
            // Returning before setupListeners means a logged-in user never sees the form;
            // navigateToMain also finishes this activity.
            navigateToMain();
            return;
        }

        setupListeners();
    }

    private void setupListeners() {
        binding.btnLogin.setOnClickListener(v -> {
            // Both fields are trimmed, so surrounding spaces in the password are not sent.
            String username = binding.etUsername.getText().toString().trim();
            String password = binding.etPassword.getText().toString().trim();

            if (validateInputs(username, password)) {
                performLogin(username, password);
            }
        });

        binding.btnApiSettings.setOnClickListener(v -> {
            showAdminPasswordDialog();
        });

        // The keyboard's Done action reuses the button's click path, so validation and the loading
        // state apply the same way.
        binding.etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.btnLogin.performClick();
                return true;
            }
            return false;
        });
    }

    private void showAdminPasswordDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        EditText input = new EditText(this);
        input.setHint("Mot de passe administrateur");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Accès paramètres");
        builder.setMessage("Veuillez entrer le mot de passe administrateur");
        builder.setView(layout);
        builder.setPositiveButton("Valider", (dialog, which) -> {
            // The text is compared untrimmed and case-sensitively; the dialog closes on Valider
            // whether or not it matched.
            String password = input.getText().toString();
            if (validateAdminPassword(password)) {
                openSettings();
            } else {
                Toast.makeText(this, "Mot de passe incorrect", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Annuler", null);
        builder.show();
    }

    private boolean validateAdminPassword(String password) {
        // Mot de passe administrateur, réglé dans res/values/config.xml
        return getString(R.string.admin_password).equals(password);
    }

    private void openSettings() {
        Intent intent = new Intent(this, AdvancedSettingsActivity.class);
        startActivity(intent);
    }

    private boolean validateInputs(String username, String password) {
        // Fields are checked in order, and only the first empty one gets the error and the focus.
        if (TextUtils.isEmpty(username)) {
            binding.etUsername.setError("Nom d'utilisateur requis");
            binding.etUsername.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            binding.etPassword.setError("Mot de passe requis");
            binding.etPassword.requestFocus();
            return false;
        }

        return true;
    }

    private void performLogin(String username, String password) {
        // Disabling the button while loading stops a second login request from being sent before
        // the first one answers.
        showLoading(true);
        hideError();

        repository.login(username, password, new SaleRepository.ApiCallback<LoginResponse>() {
            @Override
            public void onResponse(ApiResponse<LoginResponse> response) {
                // The callback's thread is not assumed, so UI updates are posted to the main
                // thread.
                runOnUiThread(() -> {
                    switch (response.getStatus()) {
                        case SUCCESS:
                            showLoading(false);
                            Toast.makeText(LoginActivity.this, "Connexion réussie", Toast.LENGTH_SHORT).show();
                            navigateToMain();
                            break;

                        case ERROR:
                            showLoading(false);
                            showError(response.getMessage());
                            break;

                        // Any other status is ignored, leaving the spinner shown and the button
                        // disabled.
                        default:
                            break;
                    }
                });
            }
        });
    }

    private void showLoading(boolean isLoading) {
        if (isLoading) {
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.btnLogin.setEnabled(false);
            binding.btnLogin.setText("");
        } else {
            binding.progressBar.setVisibility(View.GONE);
            binding.btnLogin.setEnabled(true);
            binding.btnLogin.setText("Se connecter");
        }
    }

    private void showError(String message) {
        binding.textInputError.setText(message);
        binding.textInputError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        binding.textInputError.setVisibility(View.GONE);
    }

    private void navigateToMain() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Clearing the task removes this screen from the back stack, so Back from the main screen
        // cannot return to the login form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * super is not called, so Back never closes the screen directly; only the Oui button finishes
     * it.
     */
    @Override
    public void onBackPressed() {
        // Empêcher le retour arrière mais permettre de quitter l'app
        new AlertDialog.Builder(this)
                .setTitle("Quitter")
                .setMessage("Voulez-vous vraiment quitter l'application ?")
                .setPositiveButton("Oui", (dialog, which) -> finish())
                .setNegativeButton("Non", null)
                .show();
    }
}
