/*
 * Robolectric tests of the main screen after login. They cover the bottom navigation, where each
 * tab swaps the fragment shown in the NavHostFragment and sets the toolbar title. They also cover
 * two ways of ending the session, the logout menu item and a 401 reply to a stored token. Both
 * remove the session keys from the shared preferences but keep the device settings: API base URL,
 * printer MAC, install id and device label.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrabex.ecafette.ui.LoginActivity;
import com.zenrabex.ecafette.ui.dashboard.DashboardFragment;
import com.zenrabex.ecafette.ui.home.HomeFragment;
import com.zenrabex.ecafette.ui.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestSupport {

    /**
     * The tab on screen is read as the primary navigation fragment of the NavHostFragment's child
     * manager, which Navigation updates on each switch.
     */
    static Fragment currentTab(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_activity_main);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void threeTabsSwitchFragmentsUnderTheToolbar() throws Exception {
        login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // The first tab, HomeFragment, is titled "Historique".
        assertEquals(3, nav.getMenu().size());
        assertTrue(currentTab(activity) instanceof HomeFragment);
        assertEquals("Historique", activity.getSupportActionBar().getTitle().toString());

        nav.setSelectedItemId(R.id.navigation_dashboard);
        // Idling lets the fragment transaction commit before the current tab is read.
        idleFor(100);
        assertTrue(currentTab(activity) instanceof DashboardFragment);

        nav.setSelectedItemId(R.id.navigation_settings);
        idleFor(100);
        assertTrue(currentTab(activity) instanceof SettingsFragment);
        assertEquals("Paramètres", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void logoutItemClearsTheSessionAndShowsLogin() throws Exception {
        login();
        prefs.edit().putString("printer_mac", "00:11:22:33:44:55").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The token may be removed after the switch to login has been recorded, so the test polls
        // for it.
        waitFor(() -> !prefs.contains("token"));
        assertEquals(server.baseUrl(), prefs.getString("api_base_url", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_mac", null));
    }

    @Test
    public void unauthorizedAnswerLogsOutButKeepsDeviceSettings() throws Exception {
        // Jeton d'une exécution précédente du serveur : il n'est plus reconnu (401).
        prefs.edit().putString("token", "jeton-perime").putString("username", "caissier")
                .putString("printer_mac", "00:11:22:33:44:55").putString("install_id", "abc123")
                .putString("device_label", "Caisse 1").commit();
        // The controller is kept so the activity can be destroyed at the end of the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The stale token gets a 401 from a request made during startup, and the activity finishes
        // with no user action.
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("username"));
        assertEquals(server.baseUrl(), prefs.getString("api_base_url", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_mac", null));
        assertEquals("abc123", prefs.getString("install_id", null));
        assertEquals("Caisse 1", prefs.getString("device_label", null));
        // Destroying ends the activity's lifecycle so nothing of it runs on into the next test.
        controller.destroy();
    }
}
