/*
 * Robolectric tests of the launcher screen: field checks, login against the test server, skipping
 * the form when a token is already stored, the admin password dialog, and confirmation before
 * quitting on back. start() builds the activity from the manifest's launch intent, and submit()
 * fills both fields and clicks the login button. Each test then reads the outcome from the shared
 * preferences, the field errors, the latest toast or dialog, or the next activity recorded by the
 * Robolectric shadow.
 */
package com.zenrabex.ecafette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenrabex.ecafette.ui.LoginActivity;
import com.zenrabex.ecafette.ui.settings.AdvancedSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestSupport {

    /** L'activité de lancement du manifeste. */
    private LoginActivity start() {
        // The intent comes from the package manager, so the test also proves that the manifest's
        // launcher entry is LoginActivity, not only that the class can be built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist before any submit.
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * Both fields are always overwritten, so each call starts from the given values and not from
     * what an earlier call left behind.
     */
    private void submit(LoginActivity activity, String user, String password) {
        EditText etUser = activity.findViewById(R.id.etUsername);
        EditText etPassword = activity.findViewById(R.id.etPassword);
        etUser.setText(user);
        etPassword.setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void emptyFieldsAreRefusedWithTheirFieldError() {
        LoginActivity activity = start();
        // A blank username next to a valid password isolates the username check. On the next call
        // a password of three spaces counts as empty, so blanks are not accepted as a password.
        submit(activity, "", "secret");
        assertEquals("Nom d'utilisateur requis", ((EditText) activity.findViewById(R.id.etUsername)).getError().toString());
        submit(activity, "caissier", "   ");
        assertEquals("Mot de passe requis", ((EditText) activity.findViewById(R.id.etPassword)).getError().toString());
        // Neither refusal may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        LoginActivity activity = start();
        submit(activity, "caissier", "faux");
        View error = activity.findViewById(R.id.textInputError);
        // The error comes back from the server after the click, so the test polls until the view
        // becomes visible.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Identifiants incorrects", ((android.widget.TextView) error).getText().toString());
        // After a failure the button is enabled again so the user can retry, and no token is
        // saved.
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensMain() throws Exception {
        LoginActivity activity = start();
        // The spaces around the password do not stop the login, which succeeds with the same value
        // trimmed.
        submit(activity, "caissier", " caisse123 ");
        // On success the activity finishes once the request completes, so the test waits for that
        // before checking what it saved.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getString("token", "").length() > 10);
        assertEquals("cashier", prefs.getString("role", null));
        assertEquals("caissier", prefs.getString("username", null));
        assertTrue(prefs.contains("install_id"));
    }

    @Test
    public void alreadyLoggedInGoesToMainAtOnce() {
        // Any stored token, even a one-letter one, is enough. The redirect is checked with no
        // wait, so it happens during setup and not after a network answer.
        prefs.edit().putString("token", "t").commit();
        LoginActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void answerAdminDialog(LoginActivity activity, String password) {
        activity.findViewById(R.id.btnApiSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password input is reached by searching the dialog's view tree rather than by an id.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the button's handler run, including its toast or activity
        // start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null when the
     * tree has none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void adminDoorOpensAdvancedSettingsOnlyWithItsPassword() {
        LoginActivity activity = start();
        // A wrong password shows a toast and starts nothing. The same activity then accepts the
        // right one.
        answerAdminDialog(activity, "mauvais");
        assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        answerAdminDialog(activity, "admin123");
        assertEquals(AdvancedSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeQuitting() {
        LoginActivity activity = start();
        // Back alone only opens the dialog. The activity finishes only after its positive button.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
