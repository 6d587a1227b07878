/*
 * Hosts the three bottom-navigation tabs under a toolbar and wires two static callbacks that
 * SaleRepository and SyncRepository call back into. onCreate registers both listeners before
 * inflating the layout, then links the toolbar and bottom bar to the nav host's controller.
 * onDestroy clears both listeners. Logging out from the options menu and the session-expired
 * callback both end in navigateToLogin, which starts LoginActivity in a new task and finishes this
 * activity.
 */
package com.zenrabex.ecafette;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zenrabex.ecafette.databinding.ActivityMainBinding;
import com.zenrabex.ecafette.repository.SaleRepository;
import com.zenrabex.ecafette.repository.SyncRepository;
import com.zenrabex.ecafette.ui.LoginActivity;
import com.zenrabex.ecafette.ui.dashboard.DashboardViewModel;

/**
 * Écran principal : trois onglets (historique, vente, paramètres) sous la barre d'outils.
 */
public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enregistrés avant que les onglets ne lancent leurs appels.
        // Jeton refusé (401) : retour à l'écran de connexion
        SaleRepository.setSessionExpiredListener(this::navigateToLogin);
        // Après chaque synchro, le blocage hors-ligne de l'écran de vente est réévalué
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        SyncRepository.setSyncCompletedListener(outcome -> dashboardViewModel.refreshOfflineBlockedState());

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        NavController navController = navHostFragment.getNavController();
        // These three destinations are top-level, so the toolbar shows no Up arrow on any of them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_settings).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            // A short-lived SaleRepository is built on the same "app_prefs" file that the
            // application gives to ApiClient, only to run logout before leaving.
            new SaleRepository(getSharedPreferences("app_prefs", Context.MODE_PRIVATE)).logout();
            navigateToLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so Back from the login screen cannot
        // return to this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are static, so they are nulled here to drop this activity. A recreated
        // activity registers them again in its own onCreate.
        SaleRepository.setSessionExpiredListener(null);
        SyncRepository.setSyncCompletedListener(null);
    }
}
