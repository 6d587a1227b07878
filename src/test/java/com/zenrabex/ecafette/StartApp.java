/*
 * Starts the local shop server from stubs/seed.json and commits its base URL as api_base_url in
 * app_prefs. It then calls ApiClient.refresh and launches the manifest's launcher activity under
 * Robolectric. The URL is committed before ApiClient.refresh and before the activity is built.
 * After the looper idles, the window is drawn into a bitmap and written to target/screen.png.
 */
package com.zenrabex.ecafette;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenrabex.ecafette.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import shopstub.ShopServer;

/**
 * Commande de démarrage (README) : Robolectric, l'hôte ici, fait la part d'Android. Le serveur de
 * remplacement démarre sur 127.0.0.1, "api_base_url" pointe dessus, l'application est créée,
 * l'activité de lancement du manifeste démarre et l'écran est enregistré dans target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EcafetteApplication.class, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port comes from the stub.port system property, or 8000 when it is unset.
        ShopServer server = ShopServer.start(Integer.getInteger("stub.port", 8000), Paths.get("stubs/seed.json"));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("api_base_url", server.baseUrl()).commit();
        ApiClient.refresh();

        // The activity class is taken from the package's launch intent rather than named in code,
        // and the same intent is passed to buildActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work queued on the main looper during setup before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which follows the qualifiers in
        // @Config (411dp by 891dp at xhdpi). NATIVE graphics mode makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(launcher.getSimpleName() + " démarrée sur " + server.baseUrl()
                + " ; écran : " + out.getAbsolutePath());
        server.stop();
    }
}
