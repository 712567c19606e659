/*
 * Checks the app's launch on a clean install with native graphics at a 480x800 dp screen, so views
 * really draw. The launcher intent must name the home screen, which then starts the sign-in
 * screen, and the regular sign-in button must bring up the username form. save() renders the
 * window into a bitmap and writes a PNG of each of the two states.
 */
package com.torlario.apps.android.torlario;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torlario.apps.android.torlario.authenticator.AuthenticatorActivity;
import com.torlario.apps.android.torlario.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as its host does it: the launcher activity on a clean install. Also the
 * README's start command, which saves the screens it shows under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsTheSignInScreenOnACleanInstall() throws Exception {
        // The package manager resolves the manifest's launcher entry, as the host's launcher
        // would.
        Intent launch = app_.getPackageManager().getLaunchIntentForPackage(app_.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The home screen starts the sign-in screen by itself on a clean install, and this reads
        // the intent it started.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());

        Activity signIn = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.button_regular_signin).getVisibility());
        save(signIn, "target/start-screen.png");

        signIn.findViewById(R.id.button_regular_signin).performClick();
        // Idles the main looper for one second so that posted work and animations up to that time
        // run before the form is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(signIn.findViewById(R.id.authentication_username).isShown());
        save(signIn, "target/sign-in-form.png");
    }

    private static void save(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; only with the native graphics mode
        // does draw() give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot be opened.
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is saved in " + file.getAbsolutePath());
    }
}
